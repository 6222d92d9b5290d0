/*
 * Reads the required player count for the offline game screen from its arguments Bundle and wraps
 * it in OfflineGameFragmentArgs.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavArgs

data class OfflineGameFragmentArgs(
    val numOfPlayers: Int
) : NavArgs {

    companion object {
        
        @JvmStatic
        fun fromBundle(bundle: Bundle): OfflineGameFragmentArgs {
            bundle.classLoader = OfflineGameFragmentArgs::class.java.classLoader

            // getInt returns 0 for a missing key, so this check is what stops an absent count from
            // passing as zero players.
            return if (bundle.containsKey("numOfPlayers")) {
                OfflineGameFragmentArgs(
                    bundle.getInt("numOfPlayers")
                )
            } else {
                throw IllegalArgumentException("Required argument \"numOfPlayers\" is missing and does not have an android:defaultValue")
            }
        }
    }
}
