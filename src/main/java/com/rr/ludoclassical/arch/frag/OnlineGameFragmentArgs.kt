/*
 * Rebuilds the online game screen's five arguments from a Bundle. It throws
 * IllegalArgumentException naming the first key that is missing or, for the three strings, holds
 * null. The checks run in declaration order, so a Bundle lacking both selfPId and betAmount is
 * reported as missing selfPId.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavArgs

data class OnlineGameFragmentArgs(
    val selfPId: String,
    val opponentPId: String,
    val gameStartMode: String,
    val betAmount: Int,
    val isOpenMatch: Boolean
) : NavArgs {

    companion object {
        
        @JvmStatic
        fun fromBundle(bundle: Bundle): OnlineGameFragmentArgs {
            bundle.classLoader = OnlineGameFragmentArgs::class.java.classLoader

            // The containsKey test separates a missing key from a key stored with a null value;
            // the elvis throw below reports the null case with its own message.
            if (!bundle.containsKey("selfPId")) {
                throw IllegalArgumentException("Required argument \"selfPId\" is missing and does not have an android:defaultValue")
            }
            val selfPId = bundle.getString("selfPId")
                ?: throw IllegalArgumentException("Argument \"selfPId\" is marked as non-null but was passed a null value.")
            if (!bundle.containsKey("opponentPId")) {
                throw IllegalArgumentException("Required argument \"opponentPId\" is missing and does not have an android:defaultValue")
            }
            val opponentPId = bundle.getString("opponentPId")
                ?: throw IllegalArgumentException("Argument \"opponentPId\" is marked as non-null but was passed a null value.")
            if (!bundle.containsKey("gameStartMode")) {
                throw IllegalArgumentException("Required argument \"gameStartMode\" is missing and does not have an android:defaultValue")
            }
            val gameStartMode = bundle.getString("gameStartMode")
                ?: throw IllegalArgumentException("Argument \"gameStartMode\" is marked as non-null but was passed a null value.")
            // getInt and getBoolean return 0 and false for absent keys, so only these key checks
            // can detect a missing bet amount or open-match flag.
            if (!bundle.containsKey("betAmount")) {
                throw IllegalArgumentException("Required argument \"betAmount\" is missing and does not have an android:defaultValue")
            }
            val betAmount = bundle.getInt("betAmount")
            if (!bundle.containsKey("isOpenMatch")) {
                throw IllegalArgumentException("Required argument \"isOpenMatch\" is missing and does not have an android:defaultValue")
            }
            val isOpenMatch = bundle.getBoolean("isOpenMatch")

            return OnlineGameFragmentArgs(
                selfPId,
                opponentPId,
                gameStartMode,
                betAmount,
                isOpenMatch
            )
        }
    }
}
