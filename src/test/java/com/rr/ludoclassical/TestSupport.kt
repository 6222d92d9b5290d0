package com.rr.ludoclassical

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import androidx.fragment.app.Fragment
import androidx.navigation.fragment.NavHostFragment
import org.robolectric.RuntimeEnvironment
import app.ludo.common.data.remote.ApiClient
import com.google.firebase.auth.FirebaseAuth
import com.rr.ludoclassical.arch.activity.ContainerActivity
import game.server.GameServer
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import ludo.game.core.util.AnimationHelper
import ludo.game.core.util.Randomizer
import org.robolectric.shadows.ShadowAlertDialog
import java.time.Duration
import java.util.Random

/** Starts the game server stand-in, points the app at it and drives the app as a phone would. */
class TestSupport {
    /**
     * Runs when the object is built, before any launch, so the app's first calls already go to
     * this server's port.
     */
    val server = GameServer().also { it.start(); ApiClient.baseUrl = it.url }
    lateinit var controller: ActivityController<ContainerActivity>
    val activity: ContainerActivity get() = controller.get()

    fun signIn() = FirebaseAuth.getInstance().signInLocal(RuntimeEnvironment.getApplication())

    /** Launches ContainerActivity from the launcher (or [intent]) and idles past the splash. */
    fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), pastSplash: Boolean = true): ContainerActivity {
        intent.setClassName(RuntimeEnvironment.getApplication(), ContainerActivity::class.java.name)
        controller = Robolectric.buildActivity(ContainerActivity::class.java, intent).setup()
        // Robolectric runs delayed posts only when the looper is idled, so 2100 ms of looper time
        // carries the app past the splash.
        if (pastSplash) advance(2100)
        return activity
    }

    fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Idles the main looper until [condition] holds, letting server calls on other threads finish. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        // The timeout uses the wall clock because server answers come on real threads, and idling
        // the looper does not move those threads along.
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "condition not met in time" }
            // Gives those threads time to answer before the next idle.
            Thread.sleep(20)
        }
    }

    val navHost: NavHostFragment
        get() = activity.supportFragmentManager.fragments.first { it is NavHostFragment } as NavHostFragment

    val currentDestination: Int? get() = navHost.navController.currentDestination?.id

    val fragment: Fragment get() = navHost.childFragmentManager.primaryNavigationFragment!!

    fun <T : View> view(id: Int): T = fragment.requireView().findViewById(id)

    fun click(id: Int) {
        view<View>(id).performClick()
        // Runs the work the click posted before the caller checks the screen.
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The dialog on screen, if any. */
    val dialog: AlertDialog? get() = ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing }

    /** A finger put down on [view] (the game's stones select on touch). */
    fun tap(view: View) = view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0f, 0f, 0))

    /** Each dice roll takes the next of [rolls]; every other random choice takes the first option. */
    fun scriptDice(rolls: ArrayDeque<Int>) {
        AnimationHelper.randomizer = Randomizer(object : Random() {
            // Maps the scripted face to its index: a scripted 8 gives 4. An empty rolls deque
            // makes this throw NoSuchElementException.
            override fun nextInt(bound: Int) = if (bound == 5) intArrayOf(1, 2, 3, 4, 8).indexOf(rolls.removeFirst()) else 0
        })
    }

    fun close() {
        server.stop()
        // Restores an unscripted randomizer so one test's dice script does not carry into the next
        // test.
        AnimationHelper.randomizer = Randomizer()
    }
}
