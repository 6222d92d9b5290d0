/*
 * Plays local multiplayer games from Home with dice values taken from the rolls queue, which is
 * handed to app.scriptDice before launch. Each roll() adds a value to the queue, taps the seat's
 * dice, waits out the roll, taps a stone if asked, and waits out the move. Stone positions are
 * read back from the stone views' coordinates as box numbers and compared with seatBox along each
 * seat's route.
 */
package com.rr.ludoclassical

import android.app.AlertDialog
import android.view.View
import android.widget.TextView
import androidx.core.view.isInvisible
import ludo.game.core.util.AnimationHelper.seatBox
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Multiplayer on one phone from Home: seats P1..P4 each with their own dice, rolls scripted. */
@RunWith(RobolectricTestRunner::class)
class OfflineGameTest {
    private val app = TestSupport()
    private val rolls = ArrayDeque<Int>()
    private val dice = intArrayOf(R.id.id_dice_p1, R.id.id_dice_p2, R.id.id_dice_p3, R.id.id_dice_p4)

    @After
    fun tearDown() = app.close()

    private fun start(players: Int) {
        app.scriptDice(rolls)
        app.launch()
        app.click(R.id.mutiplayerB)
        // The dialog lists player counts from 2 upward, so 2 players is item 0 and 3 is item 1.
        shadowOf(app.dialog!!).clickOnItem(players - 2)
        app.advance(1100)
    }

    /**
     * Stones are tagged "P<seat>-<number>", and a seat not in play has no such view.
     */
    private fun stone(seat: Int, number: Int): View? = app.fragment.requireView().findViewWithTag("P$seat-$number")

    /** The box (1..25) under the stone on the 300 px board. */
    private fun box(seat: Int, number: Int) = stone(seat, number)!!.let { (it.y.toInt() + 14) / 60 * 5 + (it.x.toInt() + 14) / 60 + 1 }

    private val turn get() = app.view<TextView>(R.id.id_turn_label).text.toString()

    /** Seat [seat] rolls [value] with its dice and taps its stone [tap] when asked. */
    private fun roll(seat: Int, value: Int, tap: Int = 0) {
        rolls += value
        app.click(dice[seat - 1])
        app.advance(2100)
        // With tap = 0 no stone is tapped, and the test relies on there being only one possible
        // move or none.
        if (tap > 0) stone(seat, tap)!!.performClick()
        app.advance(4500)
    }

    @Test
    fun threePlayersTakeTurnsRoundTheBoardAndOneSeatKillsAnother() {
        start(3)
        assertEquals(R.id.offlineGameFragment, app.currentDestination)
        for (seat in 1..3) for (n in 1..4) assertEquals(seatBox(1, seat - 1), box(seat, n))
        assertNull(stone(4, 1))
        assertTrue(app.view<View>(R.id.id_dice_p4).isInvisible)
        assertEquals("Player 1's turn", turn)

        app.click(R.id.id_dice_p2) // not P2's turn: nothing happens
        roll(1, 1)
        // All stones start together, so a 1 moves stone 1 alone from step 1 to step 2.
        assertEquals(seatBox(2, 0), box(1, 1))
        assertEquals("Player 2's turn", turn)
        roll(2, 1)
        assertEquals("Player 3's turn", turn)
        roll(3, 1)
        assertEquals("Player 1's turn", turn)

        roll(1, 4, tap = 2)
        assertEquals(seatBox(5, 0), box(1, 2))
        roll(2, 4, tap = 1) // P2's stone 1 lands on P1's stone 1
        assertEquals(seatBox(6, 1), box(2, 1))
        // The killed stone is back at step 26, which is its start box.
        assertEquals(seatBox(26, 0), box(1, 1))
        // After the kill, P2 keeps the turn.
        assertEquals("Player 2's turn", turn)
        // Every queued roll was used.
        assertTrue(rolls.isEmpty())
    }

    @Test
    fun theSecondOfTwoPlayersSitsAtTheTopAndWinsWithAllStonesHome() {
        start(2)
        // With two players seat 2 stays empty: the second player is seat 3, at the top, and the
        // dialogs call it Player 2.
        assertNull(stone(2, 1))
        roll(1, 1)
        // Each stone needs three 8s to go from step 1 to step 25. No tap is needed on the very
        // first roll, when every stone is still at the start, or for the last stone, when it is
        // the only one left.
        for (n in 1..4) { // the top seat P3 rolls 8 after 8, keeping the turn
            roll(3, 8, if (n == 1 || n == 4) 0 else n)
            roll(3, 8, if (n == 4) 0 else n)
            roll(3, 8, if (n == 4) 0 else n)
        }
        // Box 13 is the centre.
        for (n in 1..4) assertEquals(13, box(3, n))
        assertEquals("Player 2 wins!", shadowOf(app.dialog!!).message.toString())
        app.dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE).performClick()
        app.advance(100)
        assertEquals(R.id.homeFragment, app.currentDestination)
    }
}
