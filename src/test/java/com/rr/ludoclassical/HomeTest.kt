/*
 * Drives the Home screen under Robolectric through TestSupport: sign-in for online play, the
 * network error when offline, sharing and free coins, the back-to-exit toast, and navigation to
 * settings and help. Each test launches the activity and clicks views by id. It then waits or
 * advances the clock before it asserts on text, dialogs, toasts or the current navigation
 * destination. JUnit makes a new instance for each test, so every test gets its own TestSupport,
 * and tearDown closes it afterwards.
 */
package com.rr.ludoclassical

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.widget.TextView
import androidx.appcompat.widget.SwitchCompat
import app.ludo.common.data.remote.ApiClient
import com.firebase.ui.auth.StandInSignInActivity
import com.rr.ludoclassical.arch.activity.ActivityViewModel
import ludo.game.core.model.PlayerInfo
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private val app = TestSupport()
    private val context: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = app.close()

    /**
     * Other activities may be started before sign-in, so started requests are skipped until one
     * targets StandInSignInActivity. Its intent is returned so that the same request can receive
     * the result.
     */
    private fun signInRequest(): Intent {
        var request = shadowOf(app.activity).nextStartedActivityForResult
        while (request.intent.component?.className != StandInSignInActivity::class.java.name) {
            request = shadowOf(app.activity).nextStartedActivityForResult
        }
        return request.intent
    }

    @Test
    fun signedOutPlayOnlineStartsSignInAndHomeThenShowsThePlayer() {
        app.launch()
        app.click(R.id.playOnlineB)
        val signIn = signInRequest()
        // The sign-in activity is built and set up with that intent before the result reaches the
        // Home activity.
        Robolectric.buildActivity(StandInSignInActivity::class.java, signIn).setup()
        shadowOf(app.activity).receiveResult(signIn, Activity.RESULT_OK, null)
        // The score text reading 1,000 shows that the signed-in player has loaded.
        app.waitUntil { app.view<TextView>(R.id.gameScoreTV).text.contains("1,000") }
        assertEquals("Player", app.view<TextView>(R.id.playerNameTV).text.toString())
    }

    @Test
    fun failedSignInOfflineShowsTheNetworkError() {
        app.launch()
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // Clearing the active network and broadcasting the connectivity change makes the app see
        // itself as offline. advance(10) lets the broadcast be handled before the click.
        shadowOf(connectivity).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
        app.advance(10)
        app.click(R.id.playOnlineB)
        val dialog = ShadowAlertDialog.getLatestAlertDialog()
        assertEquals("Network error", shadowOf(dialog).title)
        app.activity.startSignIn()
        // A cancelled sign-in while offline opens a second dialog, a new object from the first,
        // with the same title.
        shadowOf(app.activity).receiveResult(signInRequest(), Activity.RESULT_CANCELED, null)
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() !== dialog)
        assertEquals("Network error", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).title)
    }

    @Test
    fun shareSendsTheStoreLinkAndGetCoinsRaisesTheCoins() {
        // Signing in before launch makes the app start already signed in.
        val user = app.signIn()
        app.launch()
        app.waitUntil { app.view<TextView>(R.id.gameScoreTV).text.contains("1,000") }
        app.click(R.id.opShareTV)
        val share = shadowOf(app.activity).nextStartedActivity
        assertEquals(Intent.ACTION_SEND, share.action)
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.contains("details?id=com.rr.ludoclassical"))

        app.click(R.id.getCoinsTV)
        // Accepting the coins dialog raises the shown coins from 1,000 to 1,500.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        app.waitUntil { app.view<TextView>(R.id.gameScoreTV).text.contains("1,500") }
        // saved on the server, from where the next start loads them
        app.waitUntil { ApiClient.getService().loadPlayer(user.uid, PlayerInfo(user.uid, "")).execute().body()!!.data!!.coins == 1500L }
    }

    @Test
    fun backOnceWarnsAndTwiceWithinTwoSecondsExits() {
        app.launch()
        // The first back press only shows the toast, and the activity keeps running.
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(app.activity.isFinishing)
        app.activity.onBackPressedDispatcher.onBackPressed()
        assertTrue(app.activity.isFinishing)
    }

    @Test
    fun settingsRowsFlipTheirSwitchesAndTheValueLasts() {
        app.launch()
        app.click(R.id.settingsTV)
        assertEquals(R.id.settingsFragment, app.currentDestination)
        val music = app.view<SwitchCompat>(R.id.music_SM)
        val before = music.isChecked
        // The whole row is clicked, not the switch itself, and that still flips the switch.
        app.click(R.id.musicLayout)
        assertEquals(!before, music.isChecked)
        app.click(R.id.soundLayout)
        // A new ActivityViewModel still reports the flipped music value, so the setting is stored
        // outside the screen's own view model.
        assertEquals(!before, ActivityViewModel(RuntimeEnvironment.getApplication()).musicEnabled().value)
        assertFalse(ActivityViewModel(RuntimeEnvironment.getApplication()).soundEnabled().value!!)
        app.click(R.id.backButton)
        assertEquals(R.id.homeFragment, app.currentDestination)
    }

    @Test
    fun helpShowsTheRulesAndBackReturnsHome() {
        app.launch()
        app.click(R.id.opHelpTV)
        assertEquals(R.id.helpFragment, app.currentDestination)
        val rules = app.view<TextView>(R.id.helpDescTV).text.toString()
        assertTrue(rules.startsWith(context.getString(R.string.h_detail)))
        // The objective title must come before the first rule's description in the help text.
        assertTrue(rules.indexOf(context.getString(R.string.objective_title)) < rules.indexOf(context.getString(R.string.game_rule_1_desc)))
        app.click(R.id.backButton)
        assertEquals(R.id.homeFragment, app.currentDestination)
    }
}
