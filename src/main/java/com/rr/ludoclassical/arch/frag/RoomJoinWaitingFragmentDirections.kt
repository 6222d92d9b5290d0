/*
 * Builds the navigation action from the room-waiting screen to the online game screen. The public
 * factory wraps five values in a private NavDirections whose Bundle uses the same key names the
 * game screen reads back. Callers see only NavDirections, so they cannot depend on the concrete
 * type.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class RoomJoinWaitingFragmentDirections private constructor() {
    companion object {
        
        fun actionRoomJoinWaitingFragmentToOnlineGameFragment(
            selfPId: String,
            opponentPId: String,
            gameStartMode: String,
            betAmount: Int,
            isOpenMatch: Boolean
        ): NavDirections =
                ActionRoomJoinWaitingFragmentToOnlineGameFragment(selfPId, opponentPId, gameStartMode, betAmount,
                        isOpenMatch)
        /**
         * A data class gives value equality, so two actions with identical arguments compare
         * equal.
         */
        private data class ActionRoomJoinWaitingFragmentToOnlineGameFragment(
            private val selfPId: String,
            private val opponentPId: String,
            private val gameStartMode: String,
            private val betAmount: Int,
            private val isOpenMatch: Boolean
        ) : NavDirections {
            override val actionId: Int get() = R.id.action_roomJoinWaitingFragment_to_onlineGameFragment
            // A fresh Bundle is built on every read; changing a key string here breaks the
            // receiving screen's lookup of that argument.
            override val arguments: Bundle get() {
                val result = Bundle()
                result.putString("selfPId", this.selfPId)
                result.putString("opponentPId", this.opponentPId)
                result.putString("gameStartMode", this.gameStartMode)
                result.putInt("betAmount", this.betAmount)
                result.putBoolean("isOpenMatch", this.isOpenMatch)
                return result
            }
        }
    }
}
