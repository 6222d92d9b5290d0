/*
 * Shows the four-player waiting room, keeps the screen on, and replaces the default back behaviour
 * with a confirm-by-second-press exit. The back callback is bound to the view's lifecycle, so it
 * is dropped when the view is destroyed and registered again for each new view. On exit, the view
 * model's game session is closed before the press is passed on.
 */
package com.rr.ludoclassical.arch.frag

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils

class Players4WaitingRoomFragment : Fragment() {

    private lateinit var parentActivity: ContainerActivity
    /**
     * Time of the previous back press in milliseconds. It starts at 0, so the first press only
     * warns.
     */
    private var lastBackPressTime = 0L

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity)
            parentActivity = context
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.fragment_players4_waiting_room, container, false)
    }

    private fun registerBackHandler() {
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            object : OnBackPressedCallback(true) {
                override fun handleOnBackPressed() {
                    // A second back press within two seconds leaves the room, otherwise warn
                    if ((lastBackPressTime + 2000L) > System.currentTimeMillis()) {
                        // User wants to exit after double back press
                        parentActivity.getViewModel().gameSession?.close()
                        // The callback is removed before the press is sent again, so the
                        // dispatcher hands it to the next handler rather than back to this one.
                        remove()
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    } else {
                        UiUtils.showToast(parentActivity, getString(R.string.app_back_warning))
                    }
                    // Example: presses at 10000 and 11500 ms exit, because 10000 + 2000 is more
                    // than 11500.
                    lastBackPressTime = System.currentTimeMillis()
                }
            })

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        registerBackHandler()
        UiUtils.setKeepScreenOn(parentActivity, true)
    }
}
