/*
 * Plays online matches between the signed-in app player and Bob, whose side goes straight through
 * ApiClient's service to the test server. code holds the room or table number that the Bob helpers
 * use. start seeds the player's coins and launches. enterWaitingRoom picks the first bet, and
 * randomMatch scripts the dice to 2s, has Bob find the match and waits until the game begins.
 * bobReceives and bobSends poll for and post GameMessages, with dataCode 1 carrying moves, 2
 * rematch readiness and 3 chat, as the tests use them.
 */
package com.rr.ludoclassical

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.View
import android.widget.EditText
import android.widget.TextView
import app.ludo.common.data.model.ApiResponse
import app.ludo.common.data.remote.ApiClient
import com.rr.ludoclassical.arch.frag.OnlineGameFragment
import com.rr.ludoclassical.arch.frag.OnlineGameFragmentArgs
import com.rr.ludoclassical.arch.frag.Players4WaitingRoomFragment
import game.core.app.data.session.GameSession2
import ludo.game.core.model.GameMessage
import ludo.game.core.model.PlayerInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import retrofit2.Call

/** The app is one player ("Player"); the other, Bob, plays through the game server's calls. */
@RunWith(RobolectricTestRunner::class)
class OnlineTest {
    private val app = TestSupport()
    private val api = ApiClient.getService()
    private val bob = PlayerInfo("bob", "Bob")
    /**
     * It stays 0 until a match or table is made or joined.
     */
    private var code = 0

    @After
    fun tearDown() = app.close()

    /**
     * Runs the request at once and unwraps the ApiResponse data, failing the test if there is no
     * body or no data.
     */
    private fun <T> call(request: Call<ApiResponse<T>>): T = request.execute().body()!!.data!!

    /** Bob's next message that [accept]s, polling as a GameSession2 does. */
    private fun bobReceives(accept: (GameMessage) -> Boolean): GameMessage {
        var found: GameMessage? = null
        // Each poll keeps the first message that accept allows, and the wait repeats the poll
        // until one is found.
        app.waitUntil { found = call(api.poll(code, bob.userId)).messages.firstOrNull(accept); found != null }
        return found!!
    }

    private fun bobSends(setup: GameMessage.() -> Unit) =
        call(api.sendMessage(code, GameMessage().apply(setup).apply { senderId = bob.userId }))

    private fun start(coins: Long = 1000) {
        val user = app.signIn()
        app.server.putPlayer(PlayerInfo(user.uid, "Player", coins = coins))
        app.launch()
        app.waitUntil { app.activity.viewModel.playerInfo.value?.coins == coins }
    }

    private val dialog get() = ShadowDialog.getLatestDialog()
    private fun dialogText() = dialog.findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * The labels of the latest dialog's list, in order.
     */
    private fun items() = (dialog as AlertDialog).listView.adapter.let { a -> (0 until a.count).map { a.getItem(it) } }
    private fun pick(item: Int) {
        (dialog as AlertDialog).listView.performItemClick(null, item, 0)
        app.advance(10)
    }

    private fun text(id: Int) = app.view<TextView>(id).text.toString()

    /** Idles on, advancing the clock, until [condition] holds. */
    private fun play(condition: () -> Boolean) = app.waitUntil(10_000) { app.advance(100); condition() }

    /** The player's random match session is closed: Bob, looking for a match, waits alone. */
    private fun bobFindsNobody() {
        // Thread.sleep waits in real time, not on the clock the test advances.
        Thread.sleep(300)
        val match = call(api.findMatch(bob))
        call(api.leaveTable(match.roomId, bob.userId))
        // Bob leaves before this check, so his table is closed even when the check fails. If he is
        // player A, nobody else was waiting.
        assertEquals("bob", match.playerAuid)
    }

    private fun backTwice() = repeat(2) { app.activity.onBackPressedDispatcher.onBackPressed(); app.advance(10) }

    /** Play online with a 500 bet until the server has the player waiting. */
    private fun enterWaitingRoom(expectedBets: List<String>) {
        app.click(R.id.playOnlineB)
        // The bets offered depend on the coins: 1,000 coins offer 500 and 1,000, while 800 offer
        // only 500.
        assertEquals(expectedBets, items())
        pick(0)
        assertEquals(R.id.waitingRoomFragment, app.currentDestination)
        app.waitUntil { text(R.id.statusTV) == "Waiting for an opponent…" }
    }

    /** The game after the waiting screen's 4 s, showing Bob's name. */
    private fun inGame(bet: Int): OnlineGameFragment {
        app.waitUntil { text(R.id.opponentPlayerNameTV) == "Bob" }
        // Passes the waiting screen's 4 s countdown.
        app.advance(4100)
        assertEquals(R.id.onlineGameFragment, app.currentDestination)
        val args = OnlineGameFragmentArgs.fromBundle(app.fragment.requireArguments())
        assertEquals(listOf("REAL_MULTI_PLAYER", bet, "Bob"), listOf(args.gameStartMode, args.betAmount, text(R.id.id_opponent_player_name)))
        app.advance(1100) // board built, first turn: the greater id ("local-…" > "bob") starts
        return app.fragment as OnlineGameFragment
    }

    private fun randomMatch(): OnlineGameFragment {
        app.scriptDice(ArrayDeque(List(9) { 2 }))
        start()
        enterWaitingRoom(listOf("500 coins", "1000 coins"))
        // Bob finding a match pairs him with the waiting player, and the room id becomes code.
        val match = call(api.findMatch(bob))
        code = match.roomId
        assertEquals("Player", match.playerAName)
        return inGame(500)
    }

    /** The player rolls a 2: the stones start together, so stone 1 moves alone. */
    private fun rollAndMove(game: OnlineGameFragment) {
        app.click(R.id.id_bottom_dice)
        // A 2 takes stone 1 from step 1 to step 3.
        play { game.getSelfStones()[0].position == 3 }
    }

    @Test
    fun matchedPlayersReachTheGameAndSeeEachOthersMovesAndChat() {
        val game = randomMatch()
        // The 500 bet is taken from 1,000 coins.
        assertEquals(500L, app.activity.viewModel.playerInfo.value!!.coins)

        rollAndMove(game)
        val move = bobReceives { it.dataCode == 1 }
        assertEquals(listOf(2, 1), listOf(move.diceResult, move.gameStoneNumber))
        bobSends { dataCode = 1; diceResult = 5; gameStoneNumber = 1 } // an 8
        // The opponent's stone goes from step 1 to 1 + 8 = 9.
        play { game.getOpponentStones()[0].position == 9 }

        bobSends { dataCode = 3; chatCode = "m2" }
        play { app.view<View>(R.id.top_chat_layout).visibility == View.VISIBLE }
        // Chat code m2 is shown as "Good luck!", and the first item in the message list sends m1.
        assertEquals("Good luck!", text(R.id.top_chat_msg))
        app.click(R.id.id_message_button)
        pick(0)
        assertEquals("m1", bobReceives { it.dataCode == 3 }.chatCode)
    }

    @Test
    fun theComputerTakesOverWhenTheOtherPlayerLeavesAnOpenMatch() {
        val game = randomMatch()
        call(api.leaveTable(code, bob.userId))
        // The disconnect must be seen before the player rolls.
        app.waitUntil { app.activity.viewModel.gameSession!!.opponentDisconnected.value == true }
        rollAndMove(game)
        app.advance(13_000) // the computer's roll after 10 s, long before the opponent's turn runs out
        assertTrue(game.getOpponentStones().any { it.position != 1 })
    }

    @Test
    fun bothPlayersReadyForARematchStartANewBoard() {
        randomMatch()
        // The player never rolls.
        app.advance(27_000) // the player's turn runs out: a loss
        assertEquals("You lost.", dialogText())
        val result = dialog as AlertDialog
        result.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // Accepting the result sends a dataCode 2 message, and the dialog stays open until Bob
        // answers with messageCode 1.
        bobReceives { it.dataCode == 2 }
        assertTrue(result.isShowing)
        bobSends { dataCode = 2; messageCode = 1 }
        app.waitUntil { !result.isShowing }
        app.advance(600)
        assertEquals(0L, app.activity.viewModel.playerInfo.value!!.coins) // the new board takes the second bet

        // Bob is ready again before this game ends: the player's own click then starts the next board.
        bobSends { dataCode = 2; messageCode = 1 }
        bobSends { dataCode = 3; chatCode = "m2" } // shown once the ready signal before it is handled
        app.waitUntil { app.view<View>(R.id.top_chat_layout).visibility == View.VISIBLE }
        app.advance(27_000)
        val next = dialog as AlertDialog
        assertTrue(next !== result && next.isShowing)
        next.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitUntil { !next.isShowing }
    }

    @Test
    fun withNobodyPairedTheCountdownStartsAComputerGame() {
        start(coins = 300)
        app.click(R.id.playOnlineB)
        // 300 is below the 500 minimum. Accepting adds 500, which makes 800.
        assertEquals("You need at least 500 coins to play online. Collect 500 free coins?", dialogText())
        (dialog as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitUntil { app.activity.viewModel.playerInfo.value!!.coins == 800L }
        enterWaitingRoom(listOf("500 coins"))

        app.advance(50_000) // the countdown stops 15-29 s before its minute ends, the game starts 4 s later
        val args = OnlineGameFragmentArgs.fromBundle(app.fragment.requireArguments())
        assertEquals("DUMMY_MULTI_PLAYER", args.gameStartMode)
        assertEquals(app.activity.viewModel.opponentName.value, text(R.id.id_opponent_player_name))
        // The name comes from the view model, not the default "Opponent".
        assertNotEquals("Opponent", text(R.id.id_opponent_player_name))
        bobFindsNobody()
    }

    @Test
    fun aHostsTableIsJoinedByCode() {
        start()
        app.click(R.id.playOnlineFriendB)
        dialog.findViewById<View>(R.id.createTableB).performClick()
        app.waitUntil { app.currentDestination == R.id.roomJoinWaitingFragment }
        // The five-digit table code is read out of the share dialog's text.
        code = Regex("\\d{5}").find(dialogText())!!.value.toInt() // the share dialog
        assertTrue(call(api.isTableOpen(code, bob.userId)))
        // Bob joins as player B, and the host is player A.
        assertEquals("Player", call(api.joinTable(code, bob)).playerAName)
        // Friend tables play for a bet of 0.
        inGame(0)
    }

    @Test
    fun aFriendsCodeJoinsTheTableAndAWrongOneIsRefused() {
        start()
        app.click(R.id.playOnlineFriendB)
        code = call(api.createTable(bob))
        val friendDialog = dialog
        fun join(typed: Int) {
            friendDialog.findViewById<EditText>(R.id.tableCodeET).setText("$typed")
            friendDialog.findViewById<View>(R.id.joinTableB).performClick()
        }
        // Example: code 12345 gives 12345 % 90000 + 10001 = 22346, which is not the table just
        // created.
        join(code % 90000 + 10001) // another 5-digit code
        app.waitUntil { ShadowToast.getTextOfLatestToast() == "Sorry Invalid Table code" }
        assertEquals(R.id.homeFragment, app.currentDestination)
        join(code)
        app.waitUntil { app.currentDestination == R.id.roomJoinWaitingFragment }
        inGame(0)
        // The server lists the app player as player B of Bob's table.
        assertEquals("Player", call(api.poll(code, bob.userId)).match!!.playerBName)
    }

    @Test
    fun theDeepLinksRoomIdJoinsTheTableFromHome() {
        code = call(api.createTable(bob))
        app.signIn()
        // The room id comes from the id query parameter of a VIEW intent given at launch.
        app.launch(Intent(Intent.ACTION_VIEW, Uri.parse("https://tablegame.example/room?id=$code")))
        app.waitUntil { app.currentDestination == R.id.roomJoinWaitingFragment }
        inGame(0)
    }

    @Test
    fun backTwiceInAWaitingRoomLeavesTheSession() {
        start()
        enterWaitingRoom(listOf("500 coins", "1000 coins"))
        backTwice()
        assertEquals(R.id.homeFragment, app.currentDestination)
        bobFindsNobody()

        // A second session is made by hand for the four-player waiting room. Its match data must
        // load before back is pressed.
        val session = GameSession2(app.activity, null, false)
        app.activity.viewModel.gameSession = session
        app.waitUntil { session.matchLiveData.value != null }
        // commitNow adds the fragment at once, so the back presses reach it.
        app.activity.supportFragmentManager.beginTransaction().add(android.R.id.content, Players4WaitingRoomFragment()).commitNow()
        backTwice()
        bobFindsNobody()
    }
}
