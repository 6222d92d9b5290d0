/*
 * Provides the navigation action, with no arguments, from the offline game screen back to the home
 * screen.
 */
package com.rr.ludoclassical.arch.frag

import androidx.navigation.ActionOnlyNavDirections
import androidx.navigation.NavDirections
import com.rr.ludoclassical.R

class OfflineGameFragmentDirections private constructor() {
    companion object {
        fun actionOfflineGameFragmentToHomeFragment(): NavDirections =
                ActionOnlyNavDirections(R.id.action_offlineGameFragment_to_homeFragment)
    }
}
