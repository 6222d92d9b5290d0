package ludo.game.core.model

/**
 * Every field has a default, so a record can be built from a user id alone.
 */
data class PlayerInfo(
    var userId: String = "",
    var name: String = "",
    var photoUrl: String? = null,
    var coins: Long = 0,
    var score: Long = 0,   // column "SCORE"
    var kills: Long = 0,   // column "PN_1" (raised by viewModel.addKills)
    var wins: Long = 0,    // column "PN_2"
    var lastActive: Long = 0 // epoch millis, set by the server on each save
)
