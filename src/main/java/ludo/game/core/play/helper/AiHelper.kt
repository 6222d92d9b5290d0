package ludo.game.core.play.helper

import ludo.game.core.model.GameBox
import ludo.game.core.model.StoneMoveInfo
import ludo.game.core.types.MoveType
import ludo.game.core.util.AnimationHelper

/** The computer's choice of move. */
@Suppress("UNUSED_PARAMETER")
class AiHelper(gameBoxList: List<GameBox>) {

    /** A kill or win first, else a safe move, else a random one; returns the stone number. */
    fun chooseMove(moves: List<Pair<Int, StoneMoveInfo>>): Int {
        // Kills and wins share the top rank; whichever comes first in moves is taken.
        val best = moves.firstOrNull {
            it.second.moveType == MoveType.KILL_MOVE || it.second.moveType == MoveType.WIN_MOVE
        } ?: moves.firstOrNull { it.second.moveType == MoveType.SAFE_MOVE }
        // moves must not be empty, because randomInt(0) throws.
        return (best ?: moves[AnimationHelper.randomizer.randomInt(moves.size)]).first
    }
}
