/*
 * Builds the navigation from the waiting room to the online game.
 * ActionFactory.createOnlineGameAction wraps five values in a ToOnlineGameAction, whose actionId
 * names the destination and whose arguments getter packs the values into a Bundle. equals and
 * hashCode cover all five fields, so two actions with the same values compare equal.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

object WaitingRoomFragmentDirections {


    /**
     * A single factory instance is created once in init and shared by every caller.
     */
    val actions: ActionFactory


    init {
        actions = ActionFactory()
    }

    class ActionFactory {
        fun createOnlineGameAction(
            selfPId: String,
            opponentPId: String,
            gameStartMode: String,
            betAmount: Int,
            isOpenMatch: Boolean
        ) : NavDirections {

            return ToOnlineGameAction(
                selfPId,
                opponentPId,
                gameStartMode,
                betAmount,
                isOpenMatch
            )
        }


    }


    private class ToOnlineGameAction(
        private val selfPId: String,
        private val opponentPId: String,
        private val gameStartMode: String,
        private val betAmount: Int,
        private val isOpenMatch: Boolean
    ) : NavDirections {
        /**
         * The destination comes from the navigation graph's action id, not from any field.
         */
        override val actionId: Int get() {
            return R.id.action_waitingRoomFragment_to_onlineGameFragment
        }

        override fun equals(other: Any?): Boolean {
            if (this === other) return true
            if (other !is ToOnlineGameAction) return false

            if (selfPId != other.selfPId) return false
            if (opponentPId != other.opponentPId) return false
            if (gameStartMode != other.gameStartMode) return false
            if (betAmount != other.betAmount) return false
            if (isOpenMatch != other.isOpenMatch) return false

            return true
        }

        /**
         * Combines the fields with the usual multiply-by-31 scheme, in the same order equals
         * checks them. isOpenMatch adds 1 or 0, so true and false give different hashes when all
         * other fields match.
         */
        override fun hashCode(): Int {
            var result = selfPId.hashCode()
            result = 31 * result + opponentPId.hashCode()
            result = 31 * result + gameStartMode.hashCode()
            result = 31 * result + betAmount
            result = 31 * result + (if (isOpenMatch) 1 else 0)
            return result
        }

        override fun toString(): String {
            return "ActionWaitingRoomFragmentToOnlineGameFragment(selfPId=$selfPId, opponentPId=$opponentPId, gameStartMode=$gameStartMode, betAmount=$betAmount, isOpenMatch=$isOpenMatch)"
        }

        /**
         * A new Bundle is built on each access. The values are stored under keys equal to the
         * parameter names, and betAmount is stored as an int.
         */
        override val arguments: Bundle get() =
            Bundle().apply {
                putString("selfPId", this@ToOnlineGameAction.selfPId)
                putString("opponentPId", this@ToOnlineGameAction.opponentPId)
                putString("gameStartMode", this@ToOnlineGameAction.gameStartMode)
                putInt("betAmount", this@ToOnlineGameAction.betAmount)
                putBoolean("isOpenMatch", this@ToOnlineGameAction.isOpenMatch)
            }
    }
}
