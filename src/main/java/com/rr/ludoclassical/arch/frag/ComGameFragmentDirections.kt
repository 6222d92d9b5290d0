/*
 * Builds the single navigation action that leaves the computer-game screen for the home screen.
 */
package com.rr.ludoclassical.arch.frag

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class ComGameFragmentDirections {
    companion object {

        fun actionToHomeFragment(): NavDirections {
            return ActionOnlyNavDirections(R.id.action_comGameFragment_to_homeFragment)
        }
    }
}
