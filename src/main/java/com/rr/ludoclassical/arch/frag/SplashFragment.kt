/*
 * Shows the splash title, then moves to the home screen after a delay. A delayed post sets the
 * splashDone flag to true; the observer sees the change and navigates once, resetting the flag
 * first.
 */
package com.rr.ludoclassical.arch.frag

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.lifecycle.MutableLiveData
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils

class SplashFragment : Fragment() {

    /**
     * Starts false from init, so a new observer does not navigate right away.
     */
    private val splashDone = MutableLiveData<Boolean>()

    init {
        splashDone.value = false
    }

    private lateinit var parentActivity: ContainerActivity

    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_splash, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<MaterialTextView>(R.id.indianLudoTV).apply {
            text = UiUtils.buildTitleText(parentActivity)
        }

        splashDone.observe(viewLifecycleOwner, {
            if (it) {
                // Resetting before navigating means a redelivered true, for example to the
                // observer of a recreated view, does not trigger a second navigation.
                splashDone.value = false
                UiUtils.navigate(this@SplashFragment, SplashFragmentDirections.actionSplashFragmentToHomeFragment())
            }
        })
        // Move on to the home screen after a short splash delay
        Handler().postDelayed({
            // The Handler is created on the thread running onViewCreated, the main thread, so the
            // value is set there as LiveData requires.
            splashDone.value = true
        }, 2000)
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity)
            parentActivity = context
    }

}
