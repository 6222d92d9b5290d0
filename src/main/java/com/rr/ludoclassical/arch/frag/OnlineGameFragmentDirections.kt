/*
 * Provides the navigation action, with no arguments, from the online game screen back to the home
 * screen.
 */
package com.rr.ludoclassical.arch.frag

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class OnlineGameFragmentDirections private constructor() {
    companion object {
        fun actionOnlineGameFragmentToHomeFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_onlineGameFragment_to_homeFragment)
    }
}
