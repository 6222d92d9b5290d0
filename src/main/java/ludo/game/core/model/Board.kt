package ludo.game.core.model

import android.graphics.Point
import android.widget.ImageView
import ludo.game.core.types.MoveType
import ludo.game.core.types.StoneState

/** A place for one stone view; [point] is the view's top-left position. */
class GameCell(val point: Point) {
    var stone: GameStone? = null
}

/** One of the 25 boxes: its centre [cell] and four quarter [cells]. */
class GameBox(val cell: GameCell, val cells: List<GameCell>)

/**
 * [position] is the path position of the stone's side: 1..25, 26 = killed (back at the start);
 * [seat] counts quarter turns clockwise from the bottom (self 0, opponent 2).
 */
class GameStone(
    val number: Int, val view: ImageView, var position: Int, val isSelf: Boolean,
    val seat: Int = if (isSelf) 0 else 2
) {
    var cell: GameCell? = null
    var state: StoneState = StoneState.ALIVE
}

/** A legal move of [stone] to path [position]; [path] holds the points to hop through. */
class StoneMoveInfo(
    val stone: GameStone,
    val path: MutableList<Point>,
    val moveType: MoveType,
    val target: GameCell,
    val position: Int
) {
    fun markDone() {
        // The old cell is cleared only while it still points at this stone, since another stone
        // may have taken it.
        stone.cell?.let { if (it.stone === stone) it.stone = null }
        target.stone = stone
        stone.cell = target
        stone.position = position
        // Position 25 is home. Any other target leaves the stone ALIVE, even a stone coming back
        // from 26.
        stone.state = if (position == 25) StoneState.HOME else StoneState.ALIVE
    }
}
