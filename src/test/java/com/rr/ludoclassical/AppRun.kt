/*
 * Prints the visible texts of Home after a signed-in launch, walking the view tree depth first.
 */
package com.rr.ludoclassical

import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The run command (`mvn -q test -Dtest=AppRun`): the app from its launcher, past the splash, printing Home. */
@RunWith(RobolectricTestRunner::class)
class AppRun {
    @Test
    fun run() {
        val app = TestSupport()
        app.signIn()
        app.launch()
        // Waits for a record whose coins are other than 0 before reading the screen.
        app.waitUntil { app.activity.viewModel.playerInfo.value?.coins != 0L }
        println("Screen: Home, player record from ${app.server.url}")
        printTexts(app.fragment.requireView())
        app.close()
    }

    private fun printTexts(view: View) {
        // A hidden view hides its whole subtree, so none of its texts print.
        if (view.visibility != View.VISIBLE) return
        // Newlines become spaces so each text stays on one output line.
        if (view is TextView && view.text.isNotBlank()) println("  " + view.text.toString().trim().replace('\n', ' '))
        if (view is ViewGroup) for (i in 0 until view.childCount) printTexts(view.getChildAt(i))
    }
}
