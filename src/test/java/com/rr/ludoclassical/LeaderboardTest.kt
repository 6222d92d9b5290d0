/*
 * Checks the Rank screens against players seeded on the test server: the order in each category,
 * the header with the player's own rank, the period spinner, the single loading row while a
 * request fails, and paging. openOptions signs in, stores the given stats under the player's own
 * id as "Me", stores the others, launches, waits for the player info, and then opens the options
 * screen. rows() turns the list's header and each row into "rank name score" text, and assertRows
 * compares that text with the expected lines.
 */
package com.rr.ludoclassical

import android.view.View
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import ludo.game.core.model.PlayerInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LeaderboardTest {
    private val app = TestSupport()
    /**
     * Last-played times count back from this instant, one day being 86,400,000 ms.
     */
    private val now = System.currentTimeMillis()

    @After
    fun tearDown() = app.close()

    /** Signs in with [me]'s stats on the server, seeds [others] and opens the Rank screen from Home. */
    private fun openOptions(me: PlayerInfo, vararg others: PlayerInfo) {
        val user = app.signIn()
        app.server.putPlayer(me.copy(userId = user.uid, name = "Me"))
        others.forEach { app.server.putPlayer(it) }
        app.launch()
        app.waitUntil { app.activity.viewModel.playerInfo.value?.userId == user.uid }
        app.click(R.id.opRankTV)
        assertEquals(R.id.leaderBoardOptionsFragment, app.currentDestination)
    }

    private val list get() = app.view<ListView>(R.id.leaderBoardListView)

    private fun text(row: View) =
        listOf(R.id.rankTV, R.id.nameTV, R.id.scoreTV).joinToString(" ") { row.findViewById<TextView>(it).text }

    /** Waits for the header ("You", rank, own score) and the rows ("rank name score") to read [expected]. */
    private fun assertRows(expected: List<String>) {
        // A failed wait is swallowed so that the next assertEquals reports the rows actually
        // shown.
        runCatching { app.waitUntil { rows() == expected } }
        assertEquals(expected, rows())
    }

    private fun rows(): List<String> {
        // The header is the adapter's first view, and the ranked rows come from the wrapped
        // adapter.
        val all = list.adapter as HeaderViewListAdapter
        val rows = all.wrappedAdapter
        return listOf(text(all.getView(0, null, list))) + (0 until rows.count).map { text(rows.getView(it, null, list)) }
    }

    private fun player(name: String, coins: Long, score: Long, kills: Long, wins: Long, daysAgo: Int = 0) =
        PlayerInfo(name, name, null, coins, score, kills, wins, now - daysAgo * 86_400_000L)

    @Test
    fun eachCategoryOrdersPlayersAndShowsOwnRankForThePeriod() {
        openOptions(
            player("", 1000, 20, 4, 0),
            player("Ann", 5000, 10, 3, 1), player("Bob", 200, 30, 1, 4), player("Old", 9000, 0, 0, 0, daysAgo = 3)
        )
        // The stored kills go from 4 to 5, which the kills board's header and first row show.
        app.activity.viewModel.addKills(1) // a kill in a game: saved to the server as the fifth
        val boards = listOf(
            R.id.card1 to listOf("Rank 2 You Coins: 1,000", "1 Ann 5,000", "2 Me 1,000", "3 Bob 200"),
            R.id.openButton2 to listOf("Rank 2 You Score: 20", "1 Bob 30", "2 Me 20", "3 Ann 10"),
            R.id.card3 to listOf("Rank 1 You No of kills: 5", "1 Me 5", "2 Ann 3", "3 Bob 1"),
            R.id.openButton4 to listOf("Rank 3 You No of wins: 0", "1 Bob 4", "2 Ann 1", "3 Me 0")
        )
        for ((button, expected) in boards) {
            app.click(button)
            assertEquals(R.id.leaderBoardFragment, app.currentDestination)
            assertRows(expected)
            app.click(R.id.backButton)
        }

        app.click(R.id.card1)
        assertRows(boards[0].second)
        // Selects the spinner's third entry without animation.
        app.view<Spinner>(R.id.leaderboardSpinner).setSelection(2, false)
        assertRows(listOf("Rank 3 You Coins: 1,000", "1 Old 9,000", "2 Ann 5,000", "3 Me 1,000", "4 Bob 200"))

        // While rank and scores load (here they fail: the server is gone) the list shows one loading row.
        app.server.stop()
        app.click(R.id.backButton)
        app.click(R.id.card1)
        app.advance(100)
        // The loading row is the list's single footer.
        assertEquals(1, list.footerViewsCount)
    }

    @Test
    fun scrollingToTheEndLoadsTheNextPageOnce() {
        // P01 to P29 score 99 down to 71, so Me, with 0, ranks 30th.
        val others = (1..29).map { player("P%02d".format(it), 0, 100L - it, 0, 0) }
        openOptions(player("", 1000, 0, 0, 0), *others.toTypedArray())
        app.click(R.id.card2)
        val all = listOf("Rank 30 You Score: 0") + (1..29).map { "$it P%02d ${100 - it}".format(it) } + "30 Me 0"
        // The first page holds the header and 25 rows, so 26 lines.
        assertRows(all.take(26))
        // Scrolling to the end twice must show the same 31 lines both times, which means the next
        // page is added only once.
        repeat(2) {
            list.setSelection(list.count - 1)
            app.advance(100)
            assertRows(all)
        }
    }
}
