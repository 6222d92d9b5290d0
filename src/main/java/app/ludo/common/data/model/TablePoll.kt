package app.ludo.common.data.model

import game.core.app.model.match.MatchInfo
import ludo.game.core.model.GameMessage

/**
 * What one poll of a table returns: the match ([match] null when the table is gone), the messages
 * the other player sent since the last poll, and whether that player left or stopped polling.
 */
class TablePoll(
    val match: MatchInfo? = null,
    val messages: List<GameMessage> = emptyList(),
    val opponentGone: Boolean = false
)
