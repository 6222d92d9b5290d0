/*
 * Plays single-player games on the real game screen with the dice scripted, so each test queues
 * both sides' rolls in order. The helper roll queues the player's value and any computer values,
 * clicks the bottom dice and taps a stone when asked. It then advances time until the player's
 * turn returns or a dialog opens. Assertions read stone positions (1 start, 25 home, 26 killed),
 * view coordinates against board cells, and the record's coins, score, kills and wins.
 */
package com.rr.ludoclassical

import android.app.AlertDialog
import android.graphics.Point
import android.view.View
import android.widget.TextView
import androidx.core.view.isVisible
import com.rr.ludoclassical.arch.frag.OnlineGameFragment
import ludo.game.core.types.StoneState
import ludo.game.core.util.AnimationHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Single player from Home: the real game screen against the computer, dice rolls scripted. */
@RunWith(RobolectricTestRunner::class)
class ComGameTest {
    private val app = TestSupport()
    /**
     * Scripted rolls, queued in the order the two sides throw.
     */
    private val rolls = ArrayDeque<Int>()
    private val game get() = app.fragment as OnlineGameFragment
    private val info get() = app.activity.viewModel.playerInfo.value!!
    private val myTurn get() = app.view<View>(R.id.id_bottom_dice_turn_arrow).isVisible
    private val dialog get() = app.dialog

    @Before
    fun setUp() {
        app.scriptDice(rolls)
        app.signIn()
        app.launch()
        app.waitUntil { info.coins == 1000L }
        app.click(R.id.singlePlayerB)
        app.advance(1100)
    }

    @After
    fun tearDown() = app.close()

    /** Rolls [value] with the bottom dice, taps stone [tap] when asked, lets the computer roll [then]. */
    private fun roll(value: Int, tap: Int = 0, vararg then: Int) {
        rolls += value
        rolls += then.toList()
        app.click(R.id.id_bottom_dice)
        app.advance(2100)
        if (tap > 0) app.tap(game.getSelfStones()[tap - 1].view)
        // Up to 80 steps of 500 ms, 40 seconds in all, stopping early once the player may roll
        // again or a dialog is up.
        repeat(80) { if (myTurn || dialog != null) return else app.advance(500) }
    }

    private fun positions(self: Boolean) = (if (self) game.getSelfStones() else game.getOpponentStones()).map { it.position }

    /**
     * The four quarter cells of the side's start box, where the stones sit at position 1.
     */
    private fun startCells(self: Boolean) = game.getGameBoxList()[AnimationHelper.boxNumber(1, self) - 1].cells.map { it.point }

    @Test
    fun singlePlayerBuildsTheBoardChatsAndLeavesOnConfirm() {
        assertEquals(R.id.comGameFragment, app.currentDestination)
        for (self in listOf(true, false)) {
            val stones = if (self) game.getSelfStones() else game.getOpponentStones()
            assertEquals(listOf(1, 1, 1, 1), positions(self))
            assertEquals(startCells(self), stones.map { Point(it.view.x.toInt(), it.view.y.toInt()) })
        }
        assertEquals(true, app.activity.viewModel.coinsUpdated.value) // the bet (0 here) is taken
        assertTrue(myTurn)

        app.click(R.id.id_message_button)
        // Item 11 is m12 because the chat list follows the map's insertion order.
        shadowOf(dialog!!).clickOnItem(11) // "m12"
        app.advance(100)
        assertEquals("Well played!", app.view<TextView>(R.id.bottom_chat_msg).text.toString())
        assertTrue(app.view<View>(R.id.bottom_chat_layout).isVisible)

        // Back opens a confirm dialog; its positive button leads home.
        app.activity.onBackPressedDispatcher.onBackPressed()
        app.advance(100)
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.advance(100)
        assertEquals(R.id.homeFragment, app.currentDestination)
    }

    @Test
    fun theDiceMovesTheOnlyMovableStoneThenTheComputerRollsAndMoves() {
        // All four stones share position 1, so only stone 1 can move and it moves without a tap: 1
        // + 2 = 3. The computer's 3 then takes its stone 1 from 1 to 4.
        rolls += listOf(2, 3)
        app.click(R.id.id_bottom_dice)
        app.advance(3000)
        val stone = game.getSelfStones()[0]
        assertEquals(listOf(3, 1, 1, 1), positions(true))
        val box = game.getGameBoxList()[AnimationHelper.boxNumber(3, true) - 1].cell
        assertEquals(box.point.x.toFloat(), stone.view.x)
        assertEquals(box.point.y.toFloat(), stone.view.y)
        assertTrue(box.stone === stone)
        assertFalse(myTurn)
        assertTrue(app.view<View>(R.id.id_opponent_player_progress_bar).isVisible)

        app.advance(13000)
        assertEquals(listOf(4, 1, 1, 1), positions(false))
        assertTrue(myTurn)
    }

    @Test
    fun eightKeepsTheTurnAndAKillSendsTheVictimBackAndKeepsTheTurn() {
        // 1 + 8 = 9 for the only movable stone, and the turn stays.
        roll(8)
        assertTrue(myTurn)
        assertEquals(listOf(9, 1, 1, 1), positions(true))
        assertEquals(listOf(1, 1, 1, 1), positions(false))

        roll(1, tap = 1, 3) // stone 1 to 10, the computer's stone 1 to 4: the same box
        assertEquals(listOf(10, 1, 1, 1), positions(true))
        assertEquals(listOf(4, 1, 1, 1), positions(false))

        // Position 12 is box 6 for the bottom seat, and the computer's 4 is box 6 from the top.
        // Box 6 is not safe, so this is a kill: the victim goes to 26 and the player keeps the
        // turn.
        roll(2, tap = 1)
        assertTrue(myTurn)
        assertEquals(listOf(12, 1, 1, 1), positions(true))
        val victim = game.getOpponentStones()[0]
        assertEquals(26, victim.position)
        assertEquals(StoneState.DEAD, victim.state)
        val start = game.getGameBoxList()[AnimationHelper.boxNumber(26, false) - 1].cell.point
        assertEquals(start.x.toFloat(), victim.view.x)
        // Expected record after the kill: 50 more coins, score 5, one kill.
        assertEquals(listOf(1050L, 5L, 1L), listOf(info.coins, info.score, info.kills))
    }

    @Test
    fun theLastStoneHomeWinsAndPlayAgainBuildsANewBoard() {
        // Three 8s take each of stones 1 to 3 from 1 through 9 and 17 to 25. The first roll needs
        // no tap because all stones share the start.
        for (stone in 1..3) {
            roll(8, if (stone == 1) 0 else stone)
            roll(8, stone)
            roll(8, stone)
        }
        // Stone 4 alone can move: 1 to 9 to 17, then 4 to 21, after which the computer rolls 1.
        roll(8)
        roll(8)
        roll(4, 0, 1)
        assertEquals(listOf(25, 25, 25, 21), positions(true))
        roll(8, 0, 1) // 21 + 8 is past home: no move, the turn passes
        assertEquals(21, positions(true)[3])
        assertTrue(dialog == null)

        roll(4)
        assertEquals(listOf(25, 25, 25, 25), positions(true))
        assertEquals("You won!", shadowOf(dialog!!).message.toString())
        assertEquals(listOf(1000L, 25L, 1L), listOf(info.coins, info.score, info.wins))

        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Play again resets every stone to 1 on its start cell and gives the player the first
        // turn.
        app.advance(600)
        assertTrue(dialog == null)
        assertEquals(listOf(1, 1, 1, 1), positions(true))
        assertEquals(startCells(true), game.getSelfStones().map { Point(it.view.x.toInt(), it.view.y.toInt()) })
        assertTrue(myTurn)
    }

    @Test
    fun theOwnTimerRunningOutLosesAndHomeLeaves() {
        // No dialog at 36 s but one at 37.5 s: the player's turn timer runs out in between and
        // loses the game.
        app.advance(36000)
        assertTrue(dialog == null)
        app.advance(1500)
        assertEquals("You lost.", shadowOf(dialog!!).message.toString())
        assertEquals(listOf(0L, 0L), listOf(info.score, info.wins))
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.advance(100)
        assertEquals(R.id.homeFragment, app.currentDestination)
    }
}
