package ludo.game.core.util

import android.animation.ObjectAnimator
import android.animation.PropertyValuesHolder
import android.animation.ValueAnimator
import android.graphics.Point
import android.util.Log
import android.view.View
import ludo.game.core.model.GameBox
import ludo.game.core.model.GameCell
import ludo.game.core.model.GameStone
import ludo.game.core.model.StoneMoveInfo
import ludo.game.core.types.MoveType

/** Logging, randomness, animations and the board rules of the 5x5 game. */
object AnimationHelper {
    val instance: AnimationHelper get() = this
    /**
     * A var so a test can swap in a seeded Randomizer. Dice faces and the computer's random moves
     * both draw from it.
     */
    var randomizer = Randomizer()

    /** Box numbers (row * 5 + col + 1) of path positions 1..25 for the bottom seat. */
    private val PATH = intArrayOf(
        23, 24, 25, 20, 15, 10, 5, 4, 3, 2, 1, 6, 11, 16, 21, 22, 17, 12, 7, 8, 9, 14, 19, 18, 13
    )
    /**
     * These are the middle of each edge plus the centre. The set looks the same after a quarter
     * turn, so it holds for every seat. On these boxes nothing is killed and one side's stones may
     * stack.
     */
    private val SAFE_BOXES = setOf(3, 11, 15, 23, 13)

    fun log(msg: String) {
        Log.i("Ludo", msg)
    }

    fun logDebug(msg: String) {
        Log.d("Ludo", msg)
    }

    fun logError(e: Throwable) {
        Log.e("Ludo", e.toString(), e)
    }

    /** A repeating scale pulse from [fromX]/[fromY] to full size. */
    fun scale(view: View, duration: Long, fromX: Float, fromY: Float) {
        // Scales from the given size up to 1 and back, with no end.
        pulse(view, duration, ValueAnimator.INFINITE,
            PropertyValuesHolder.ofFloat(View.SCALE_X, fromX, 1f),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, fromY, 1f))
    }

    /** A repeating vertical translate pulse between [from] and [to]. */
    fun startPulse(view: View, duration: Long, from: Float, to: Float) {
        pulse(view, duration, ValueAnimator.INFINITE,
            PropertyValuesHolder.ofFloat(View.TRANSLATION_Y, from, to))
    }

    /** Scales the view up to [x]/[y] and back once. */
    fun scaleStone(view: View, duration: Long, x: Float, y: Float) {
        // A repeatCount of 1 with REVERSE plays forward once and back once, so the whole pulse
        // takes twice the duration.
        pulse(view, duration, 1,
            PropertyValuesHolder.ofFloat(View.SCALE_X, 1f, x),
            PropertyValuesHolder.ofFloat(View.SCALE_Y, 1f, y))
    }

    private fun pulse(view: View, duration: Long, repeat: Int, vararg values: PropertyValuesHolder) {
        ObjectAnimator.ofPropertyValuesHolder(view, *values).apply {
            this.duration = duration
            repeatCount = repeat
            repeatMode = ValueAnimator.REVERSE
            start()
        }
    }

    /**
     * Follows the system animator scale: 300 ms becomes 150 at scale 0.5, and 0 at scale 0.
     */
    fun scaleDuration(ms: Long): Long = (ms * ValueAnimator.getDurationScale()).toLong()

    /** The view's centre on screen. */
    fun getCenter(view: View): Point {
        val loc = IntArray(2)
        view.getLocationOnScreen(loc)
        // Uses integer halves: a view 101 pixels wide has its centre 50 pixels from its left edge.
        return Point(loc[0] + view.width / 2, loc[1] + view.height / 2)
    }

    /**
     * Marks the stones clickable or not. Touch selection stays possible (the caller re-enables
     * only from a selection), the caller's own flags decide whose turn it is.
     */
    fun setStonesEnabled(self: List<GameStone>, opponent: List<GameStone>, enabled: Boolean) {
        (self + opponent).forEach { it.view.isClickable = enabled }
    }

    /** The 25 boxes of [mapView]; points are top-left positions for a view of stoneView's size. */
    fun createGameBoxes(mapView: View, stoneView: View): List<GameBox> {
        // Each box is a fifth of the map. Every point is shifted back by half the stone's size, so
        // a stone view placed there sits centred.
        val w = mapView.width / 5f
        val h = mapView.height / 5f
        fun cell(x: Float, y: Float) =
            GameCell(Point((x - stoneView.width / 2f).toInt(), (y - stoneView.height / 2f).toInt()))
        return (0 until 25).map { i ->
            val x = mapView.x + i % 5 * w
            // i % 5 is the column and i / 5 the row, matching box number i + 1. For example, box 7
            // (i = 6) is row 1, column 1.
            val y = mapView.y + i / 5 * h
            // The four quarter cells sit at the centres of the box's quadrants.
            GameBox(
                cell(x + w / 2, y + h / 2),
                listOf(
                    cell(x + w / 4, y + h / 4), cell(x + 3 * w / 4, y + h / 4),
                    cell(x + w / 4, y + 3 * h / 4), cell(x + 3 * w / 4, y + 3 * h / 4)
                )
            )
        }
    }

    /**
     * Box number of path [position] for the seat [seat] quarter turns clockwise from the bottom
     * (0 self, 2 opponent at the top); 26 (killed) is the start box.
     */
    fun seatBox(position: Int, seat: Int): Int {
        // 26 reads as position 1. Position 1 is box 23 (bottom middle) and 25 is box 13 (the
        // centre). The outer ring runs anticlockwise, then the inner ring runs clockwise into the
        // centre.
        var i = PATH[(if (position > 25) 1 else position) - 1] - 1
        // Each seat step is one quarter turn clockwise: (row r, col c) becomes (c, 4 - r). Box 23
        // (r 4, c 2) becomes box 11 for seat 1 and box 3 for seat 2.
        repeat(seat) { i = i % 5 * 5 + 4 - i / 5 }
        return i + 1
    }

    fun boxNumber(position: Int, isSelf: Boolean): Int = seatBox(position, if (isSelf) 0 else 2)

    /** Every legal move of the side [isSelf] for the roll diceResult[0], keyed by stone number. */
    fun calculateMoves(
        selfStones: List<GameStone>,
        opponentStones: List<GameStone>,
        gameBoxList: List<GameBox>,
        diceResult: IntArray,
        isSelf: Boolean
    ): Map<Int, StoneMoveInfo> = if (isSelf) calculateMoves(selfStones, opponentStones, gameBoxList, diceResult[0])
    else calculateMoves(opponentStones, selfStones, gameBoxList, diceResult[0])

    /**
     * Every legal move of the stones [own] (one seat) for [roll] against the stones [others] of the
     * other seats. Stones sharing a place give one move (the lowest number).
     */
    fun calculateMoves(own: List<GameStone>, others: List<GameStone>, gameBoxList: List<GameBox>, roll: Int): Map<Int, StoneMoveInfo> {
        // A killed stone (26) moves as if it stood on 1.
        fun from(stone: GameStone) = if (stone.position > 25) 1 else stone.position
        fun box(stone: GameStone) = seatBox(stone.position, stone.seat)
        val moves = LinkedHashMap<Int, StoneMoveInfo>()
        for (stone in own) {
            val from = from(stone)
            val to = from + roll
            // Overshooting home gives no move: 21 + 8 = 29. Of stones sharing a position, only the
            // lowest-numbered one gets a move.
            if (to > 25 || own.any { it.number < stone.number && from(it) == from }) continue
            val boxNo = seatBox(to, stone.seat)
            val box = gameBoxList[boxNo - 1]
            val safe = boxNo in SAFE_BOXES
            // Off the safe boxes, a side may not land on its own stone.
            if (!safe && own.any { it !== stone && box(it) == boxNo }) continue
            // Safe boxes never give a victim.
            val victim = if (safe) null else others.firstOrNull { box(it) == boxNo }
            val target: GameCell = when {
                // The mover takes the victim's cell, or the box centre when the victim has none.
                victim != null -> victim.cell ?: box.cell
                // On a safe box the mover takes the first free quarter cell, or the centre when
                // all four are taken.
                safe -> box.cells.firstOrNull { it.stone == null } ?: box.cell
                else -> box.cell
            }
            // WIN_MOVE is checked first, so reaching home never reports another type.
            val type = when {
                to == 25 -> MoveType.WIN_MOVE
                victim != null -> MoveType.KILL_MOVE
                safe -> MoveType.SAFE_MOVE
                else -> MoveType.NORMAL_MOVE
            }
            // These are the centres of every position strictly between from and to, then the
            // target's own point. A roll of 3 from 1 gives the centres of 2 and 3, then the cell
            // of 4.
            val path = (from + 1 until to).mapTo(ArrayList()) {
                gameBoxList[seatBox(it, stone.seat) - 1].cell.point
            }
            path.add(target.point)
            // LinkedHashMap keeps the order of own.
            moves[stone.number] = StoneMoveInfo(stone, path, type, target, to)
        }
        return moves
    }

    /** True when every stone of the side named by [selfWon] is home (position 25). */
    fun isGameOver(selfStones: List<GameStone>, opponentStones: List<GameStone>, selfWon: Boolean) =
        (if (selfWon) selfStones else opponentStones).all { it.position == 25 }
}
