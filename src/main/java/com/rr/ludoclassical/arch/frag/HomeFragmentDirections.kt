/*
 * Builds the navigation actions that leave the home screen. Four of them carry no arguments and
 * use ActionOnlyNavDirections. The other three wrap their values in private data classes, which
 * produce a fresh Bundle on each read of arguments. Callers use only the companion functions and
 * pass the result to the navigation controller.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class HomeFragmentDirections {

    /**
     * The Bundle key numOfPlayers must match the argument name declared on the destination.
     */
    private data class ActionHomeFragmentToOfflineGameFragment(val numOfPlayers: Int) : NavDirections {
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putInt("numOfPlayers", numOfPlayers)
            return result
        }

        override val actionId: Int get() {
            return R.id.action_homeFragment_to_offlineGameFragment
        }
    }

    /**
     * For example, actionToRoomJoinWaitingFragment(true, 12345) produces the room-join action id
     * with a bundle holding isRoomCreator=true and roomId=12345.
     */
    private data class ActionHomeFragmentToRoomJoinWaitingFragment(val isRoomCreator: Boolean, val roomId: Int) : NavDirections {
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putBoolean("isRoomCreator", isRoomCreator)
            result.putInt("roomId", roomId)
            return result
        }

        override val actionId: Int get() {
            return R.id.action_homeFragment_to_roomJoinWaitingFragment
        }
    }

    /**
     * Data class equality lets two directions with the same betAmount compare equal.
     */
    private data class ActionHomeFragmentToWaitingRoomFragment(val betAmount: Int) : NavDirections {
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putInt("betAmount", betAmount)
            return result
        }

        override val actionId: Int get() {
            return R.id.action_homeFragment_to_waitingRoomFragment
        }
    }

    companion object {

        fun actionToHelpFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_homeFragment_to_helpFragment)
        }

        fun actionToSettingsFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_homeFragment_to_settingsFragment)
        }

        fun actionToLeaderBoardOptionsFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_homeFragment_to_leaderBoardOptionsFragment)
        }

        fun actionToOfflineGameFragment(numOfPlayers: Int): NavDirections {
            return ActionHomeFragmentToOfflineGameFragment(numOfPlayers)
        }

        fun actionToComGameFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_homeFragment_to_comGameFragment)
        }

        fun actionToRoomJoinWaitingFragment(isRoomCreator: Boolean, roomId: Int): NavDirections {
            return ActionHomeFragmentToRoomJoinWaitingFragment(isRoomCreator, roomId)
        }

        fun actionToWaitingRoomFragment(betAmount: Int): NavDirections {
            return ActionHomeFragmentToWaitingRoomFragment(betAmount)
        }
    }
}
