package app.ludo.common.data.model

/** One leaderboard question: [column] ("COINS", "SCORE", "PN_1", "PN_2"), days back (-1 = all time), page. */
data class ScoreQuery(val column: String, val periodDays: Int, val offset: Int, val limit: Int)

/**
 * The same request shape asks for a page of rows and for a rank.
 */
data class LeaderboardRequest(val query: ScoreQuery, val filters: List<String>)

/** A leaderboard row: [score] is the asked column's value. */
data class PlayerScoreInfo(
    val userId: String = "",
    val name: String = "",
    val photoUrl: String? = null,
    val score: Long = 0
)
