/*
 * Builds the navigation action from the leaderboard menu to the leaderboard screen, packing the
 * column name and title into a Bundle under the keys "columnName" and "title", which the
 * destination must read under the same names.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class LeaderBoardOptionsFragmentDirections private constructor() {
    private data class ActionLeaderBoardOptionsFragmentToLeaderBoardFragment(
        private val columnName: String,
        private val title: String
    ) : NavDirections {
        override val actionId: Int get() = R.id.action_leaderBoardOptionsFragment_to_leaderBoardFragment
        
        /**
         * A new Bundle is built each time this is read.
         */
        override val arguments: Bundle get() {
            val result = Bundle()
            result.putString("columnName", this.columnName)
            result.putString("title", this.title)
            return result
        }
    }
    
    companion object {
        fun actionToLeaderBoardFragment(columnName: String, title: String): NavDirections =
                ActionLeaderBoardOptionsFragmentToLeaderBoardFragment(columnName, title)
    }
}
