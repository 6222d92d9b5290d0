/*
 * Checks the core board logic on a 25-box board built in memory: each seat's route, the legal
 * moves for a roll, kills, the end of the game and the computer's choice of move. The boxes
 * fixture and the stones helper feed AnimationHelper.calculateMoves through moves(). The returned
 * map is keyed by stone number, and both the assertions and AiHelper read it. The last test swaps
 * the shared AnimationHelper.randomizer for a fixed one and puts a fresh Randomizer back at its
 * end, because later tests read the same field.
 */
package com.rr.ludoclassical

import android.graphics.Point
import android.widget.ImageView
import ludo.game.core.model.GameBox
import ludo.game.core.model.GameCell
import ludo.game.core.model.GameStone
import ludo.game.core.play.helper.AiHelper
import ludo.game.core.play.helper.DiceHelper2
import ludo.game.core.types.MoveType
import ludo.game.core.util.AnimationHelper
import ludo.game.core.util.AnimationHelper.boxNumber
import ludo.game.core.util.AnimationHelper.seatBox
import ludo.game.core.util.Randomizer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.util.Random

/** The board rules: routes, legal moves, the end of the game, the computer's choice. */
@RunWith(RobolectricTestRunner::class)
class GameRulesTest {
    /** Box n's centre is the point (n, 0). */
    private val boxes = List(25) { GameBox(GameCell(Point(it + 1, 0)), List(4) { GameCell(Point(it + 1, 1)) }) }

    /**
     * Numbers the stones from 1 in argument order, and each position is a route step, not a box.
     * Only seat 0 gets true as the fourth argument, and step 1 of that stone is box 23, as
     * boxNumber(1, true) shows. The ImageView needs a Context, which the Robolectric application
     * supplies.
     */
    private fun stones(seat: Int, vararg positions: Int) = positions.mapIndexed { i, p ->
        GameStone(i + 1, ImageView(RuntimeEnvironment.getApplication()), p, seat == 0, seat)
    }

    /**
     * Every path point's x is a box number, because of how the boxes fixture is built.
     */
    private fun moves(own: List<GameStone>, others: List<GameStone>, roll: Int) =
        AnimationHelper.calculateMoves(own, others, boxes, roll)

    @Test
    fun eachSeatFollowsItsRouteFromItsStartBoxToTheCentre() {
        // Route true starts on box 23 and route false starts on box 3, each turning toward the
        // centre after three boxes.
        assertEquals(listOf(23, 24, 25, 20, 15), (1..5).map { boxNumber(it, true) })
        assertEquals(listOf(3, 2, 1, 6, 11), (1..5).map { boxNumber(it, false) })
        // The 25 steps of route true visit every one of the 25 boxes exactly once.
        assertEquals(25, (1..25).map { boxNumber(it, true) }.toSet().size)
        // Step 25 is the centre box 13 on both routes, and step 26 is each route's start box again
        // (23 or 3).
        assertEquals(listOf(13, 13, 23, 3), listOf(boxNumber(25, true), boxNumber(25, false), boxNumber(26, true), boxNumber(26, false)))
        // seatBox takes a step and a seat index, so step 1 of seat 1 is box 11 and step 1 of seat
        // 3 is box 15.
        assertEquals(listOf(11, 15), listOf(seatBox(1, 1), seatBox(1, 3)))
        assertEquals(8, DiceHelper2(emptyList(), emptyList()).rollDice(false, 5)[0]) // 8 travels as 5
    }

    @Test
    fun movesFollowThePathStopAtHomeAndBlockOwnStonesOnPlainBoxes() {
        // stones sharing the start (26 is back at it) give one move; 23 + 3 would pass home
        val m = moves(stones(0, 1, 1, 26, 23), emptyList(), 3)
        assertEquals(setOf(1), m.keys)
        // Trace for stone 1 at step 1 (box 23) with a roll of 3: steps 2, 3 and 4 give boxes 24,
        // 25 and 20. The path lists the boxes entered, not the box the stone starts on.
        assertEquals(listOf(24, 25, 20), m.getValue(1).path.map { it.x })
        assertEquals(MoveType.NORMAL_MOVE, m.getValue(1).moveType)

        // 23 + 2 lands exactly on step 25, the centre.
        val home = moves(stones(0, 23), emptyList(), 2).getValue(1)
        // The position is read after markDone, and it then reads 25, so markDone moves the stone.
        home.markDone()
        assertEquals(MoveType.WIN_MOVE, home.moveType)
        assertEquals(25, home.stone.position)

        // an own stone blocks a plain box (box 25) but shares a safe one (box 15)
        assertEquals(setOf(2), moves(stones(0, 1, 3), emptyList(), 2).keys)
        val safe = moves(stones(0, 1, 5), emptyList(), 4)
        // Stone 1 reaches step 5 (box 15, seat 3's start box), which it shares with stone 2. Stone
        // 2 goes on to step 9.
        assertEquals(listOf(MoveType.SAFE_MOVE, MoveType.SAFE_MOVE), safe.values.map { it.moveType })
    }

    @Test
    fun killsHappenOnPlainBoxesOnlyBetweenAnySeats() {
        // The kill depends on seat 0's step 12 and seat 2's step 4 being the same plain box.
        assertEquals(MoveType.KILL_MOVE, moves(stones(0, 10), stones(2, 4), 2).getValue(1).moveType)
        // Seat 2's step 5 is box 11, which is seat 1's start box (seatBox(1, 1)), so the landing
        // counts as safe, not as a kill.
        assertEquals(MoveType.SAFE_MOVE, moves(stones(0, 10), stones(2, 5), 3).getValue(1).moveType)
        // The other stones come from two seats in one list, so a stone of any seat can be killed.
        assertEquals(MoveType.KILL_MOVE, moves(stones(1, 8), stones(0, 1) + stones(3, 2), 2).getValue(1).moveType)
    }

    @Test
    fun theGameIsOverWhenOneSideHasAllStonesHome() {
        val home = stones(0, 25, 25, 25, 25)
        // The same stones give opposite answers depending on the third argument.
        assertTrue(AnimationHelper.isGameOver(home, stones(2, 1), true))
        assertFalse(AnimationHelper.isGameOver(home, stones(2, 1), false))
        // One stone stands one step short of home, so the game is not over.
        assertFalse(AnimationHelper.isGameOver(stones(0, 25, 25, 25, 24), stones(2, 1), true))
    }

    @Test
    fun theComputerTakesAKillOrAWinFirstThenASafeBoxElseARandomMove() {
        val ai = AiHelper(boxes)
        // chooseMove receives the map as (stone number, move) pairs and returns a stone number.
        fun choice(own: List<GameStone>, others: List<GameStone>, roll: Int) = ai.chooseMove(moves(own, others, roll).toList())
        // Stone 2 makes the same kill as in the kill test, and it is preferred over stone 1's
        // plain move.
        assertEquals(2, choice(stones(0, 1, 10), stones(2, 4), 2))
        // Stone 2 at step 21 with a 4 reaches 25, home.
        assertEquals(2, choice(stones(0, 1, 21), emptyList(), 4))
        // Stone 2 here starts at step 1 and moves to step 5 (box 15), the safe landing already
        // seen in the move test.
        assertEquals(2, choice(stones(0, 2, 1), emptyList(), 4))
        // nextInt always returns the highest index, so any random pick takes the last candidate.
        AnimationHelper.randomizer = Randomizer(object : Random() {
            override fun nextInt(bound: Int) = bound - 1
        })
        assertEquals(2, choice(stones(0, 2, 6), emptyList(), 1))
        AnimationHelper.randomizer = Randomizer()
    }
}
