/*
 * Launch checks under Robolectric: splash then Home with the server's player, deep-link room
 * codes, and the messaging token kept by TokenManager. Each test gets its own TestSupport, closed
 * after it.
 */
package com.rr.ludoclassical

import android.content.Intent
import android.net.Uri
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.rr.ludoclassical.config.FirebaseMessagingServiceImpl
import common.core.app.token.TokenManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    private val app = TestSupport()

    @After
    fun tearDown() = app.close()

    @Test
    fun splashShowsTitleThenHomeShowsThePlayerFromTheServer() {
        val user = app.signIn()
        app.launch(pastSplash = false)
        assertEquals(R.id.splashFragment, app.currentDestination)
        assertEquals("Cowrie Race Board Game", app.view<TextView>(R.id.indianLudoTV).text.toString())

        // 2.1 seconds of scheduler time takes the splash to Home.
        app.advance(2100)
        assertEquals(R.id.homeFragment, app.currentDestination)
        // The coins text fills in only after the player record arrives, so the test waits before
        // the exact checks.
        app.waitUntil { app.view<TextView>(R.id.gameScoreTV).text.contains("1,000") }
        assertEquals(user.displayName, app.view<TextView>(R.id.playerNameTV).text.toString())
        // The expected text keeps its spaces and the grouping comma.
        assertEquals(" Coins: 1,000 ", app.view<TextView>(R.id.gameScoreTV).text.toString())
    }

    @Test
    fun deepLinkHandsOnlyFiveDigitRoomIds() {
        fun roomIdFor(id: String): Int? {
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse("https://tablegame.example/room?id=$id"))
            // Only the id query value matters: five digits become the pending code, while shorter
            // or non-numeric ids leave it null.
            return app.launch(intent, pastSplash = false).viewModel.pendingJoinCode
        }
        assertEquals(12345, roomIdFor("12345"))
        assertNull(roomIdFor("1234"))
        assertNull(roomIdFor("abc"))
    }

    @Test
    fun tokenFromTheMessagingServiceIsTheOneTokenManagerKeeps() {
        val service = Robolectric.setupService(FirebaseMessagingServiceImpl::class.java)
        service.onNewToken("token-42")
        service.onMessageReceived(RemoteMessage(mapOf("k" to "v")))
        assertEquals("token-42", TokenManager.getInstance().getToken())
        // An update with null leaves the token from onNewToken in place.
        TokenManager.getInstance().updateToken(null)
        assertEquals("token-42", TokenManager.getInstance().getToken())
    }
}
