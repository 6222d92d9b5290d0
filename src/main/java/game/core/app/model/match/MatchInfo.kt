package game.core.app.model.match

/** A two-seat match or table as the game server reports it: seat A waits, seat B joins. */
class MatchInfo {
    var matchId: String? = null
    /**
     * Defaults to 0 until a room number is set.
     */
    var roomId: Int = 0
    var playerAuid: String? = null
    var playerAName: String? = null
    var playerAPhotoUrl: String? = null
    /**
     * Seat B's fields stay null until they are set.
     */
    var playerBuid: String? = null
    var playerBName: String? = null
    var playerBPhotoUrl: String? = null
}
