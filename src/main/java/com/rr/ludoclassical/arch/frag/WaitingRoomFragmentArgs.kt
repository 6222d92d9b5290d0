/*
 * Holds the single navigation argument betAmount for the waiting room. fromBundle requires the key
 * to be present and throws IllegalArgumentException otherwise, because no default value exists.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavArgs

data class WaitingRoomFragmentArgs(
    val betAmount: Int
) : NavArgs {

    companion object {
        @JvmStatic
        @Suppress("StaticFieldLeak", "UNCHECKED_CAST")
        fun fromBundle(bundle: Bundle): WaitingRoomFragmentArgs {
            bundle.setClassLoader(WaitingRoomFragmentArgs::class.java.classLoader)
            val __arg_betAmount : Int
            // The key check is needed because getInt returns 0 for a missing key, which would hide
            // an absent argument.
            if (bundle.containsKey("betAmount")) {
                __arg_betAmount = bundle.getInt("betAmount")
            } else {
                throw IllegalArgumentException("Required argument \"betAmount\" is missing and does not have an android:defaultValue")
            }
            return WaitingRoomFragmentArgs(__arg_betAmount)
        }
    }
}
