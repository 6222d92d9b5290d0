/*
 * Holds the two required navigation arguments for the room-waiting screen and rebuilds them from a
 * Bundle; fromBundle reads each key and throws IllegalArgumentException if either is absent,
 * because neither argument has a default.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavArgs

data class RoomJoinWaitingFragmentArgs(
    val isRoomCreator: Boolean,
    val roomId: Int
) : NavArgs {

    companion object {
        @JvmStatic
        fun fromBundle(bundle: Bundle): RoomJoinWaitingFragmentArgs {
            bundle.classLoader = RoomJoinWaitingFragmentArgs::class.java.classLoader
            val __isRoomCreator : Boolean
            // The containsKey check is needed because getBoolean returns false for a missing key,
            // which would be indistinguishable from a real false.
            if(bundle.containsKey("isRoomCreator")) {
                __isRoomCreator = bundle.getBoolean("isRoomCreator")
            } else {
                throw IllegalArgumentException("Required argument \"isRoomCreator\" is missing and " +
                        "does not have an android:defaultValue")
            }
            val __roomId : Int
            if(bundle.containsKey("roomId")) {
                __roomId = bundle.getInt("roomId")
            } else {
                throw IllegalArgumentException("Required argument \"roomId\" is missing and does " +
                        "not have an android:defaultValue")
            }

            // Both values are known present here, so the resulting args never hold a silent
            // fallback.
            return RoomJoinWaitingFragmentArgs(__isRoomCreator, __roomId)
        }
    }
}
