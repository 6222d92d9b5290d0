/*
 * Carries the leaderboard's two navigation arguments (the column name sent in each ScoreQuery and
 * the title shown on screen) and rebuilds them from a Bundle.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavArgs

data class LeaderBoardFragmentArgs(val columnName: String, val title: String) : NavArgs {

    companion object {
        /**
         * Both keys are required: a missing key or a null string throws IllegalArgumentException.
         * columnName is checked first, so it is the one reported when both are absent.
         */
        @JvmStatic
        fun fromBundle(bundle: Bundle): LeaderBoardFragmentArgs {
            bundle.classLoader = LeaderBoardFragmentArgs::class.java.classLoader
            val __columnName: String
            if (bundle.containsKey("columnName")) {
                __columnName = bundle.getString("columnName")
                    ?: throw IllegalArgumentException("Argument \"columnName\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"columnName\" is missing and does not have an android:defaultValue")
            }
            val __title: String
            if (bundle.containsKey("title")) {
                __title = bundle.getString("title")
                    ?: throw IllegalArgumentException("Argument \"title\" is marked as non-null but was passed a null value.")
            } else {
                throw IllegalArgumentException("Required argument \"title\" is missing and does not have an android:defaultValue")
            }
            return LeaderBoardFragmentArgs(__columnName, __title)
        }
    }
}
