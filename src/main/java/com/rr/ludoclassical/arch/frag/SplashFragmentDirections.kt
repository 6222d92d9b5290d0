/*
 * Provides the splash-to-home action as ActionOnlyNavDirections, which carries only the action id
 * and no arguments.
 */
package com.rr.ludoclassical.arch.frag

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class SplashFragmentDirections private constructor() {
    companion object {
        
        fun actionSplashFragmentToHomeFragment(): NavDirections = ActionOnlyNavDirections(R.id.action_splashFragment_to_homeFragment)
    }
}
