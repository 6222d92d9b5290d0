/*
 * Shows the help screen. It sets up a back button, starts identical pulse animations on seven
 * marker views, and fills one text view with the game description and rules. All of this happens
 * in onViewCreated, because the synthetic view references only resolve after onCreateView has
 * inflated the layout.
 */
package com.rr.ludoclassical.arch.frag

import android.os.Bundle
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.Fragment
import com.rr.ludoclassical.R
import com.rr.ludoclassical.utils.UiUtils
import com.rr.ludoclassical.utils.isFragmentSafe
import kotlinx.android.synthetic.main.fragment_help.*

class HelpFragment : Fragment() {

    private fun setHelpText() {
        val finalText = SpannableStringBuilder()

        // Ten string resources are joined in a fixed order, each followed by a space and a blank
        // line, so their order here is the order shown on screen.
        finalText.append("${getString(R.string.h_detail)} \n\n")
        finalText.append("${getString((R.string.s_detail))} \n\n")
        finalText.append("${getString(R.string.w_detail)} \n\n")
        finalText.append("${getString((R.string.objective_title))} \n\n")
        finalText.append("${getString((R.string.objective_desc))} \n\n")
        finalText.append("${getString((R.string.game_rules_title))} \n\n")
        finalText.append("${getString((R.string.game_rule_1_desc))} \n\n")
        finalText.append("${getString((R.string.game_rule_2_desc))} \n\n")
        finalText.append("${getString((R.string.game_rule_3_desc))} \n\n")
        finalText.append("${getString((R.string.game_rule_4_desc))} \n\n")

        val helpTV: TextView = helpDescTV
        helpTV.setText(finalText)
    }

    override fun onViewCreated(
        view: View,
        savedInstanceState: Bundle?
    ) {
        super.onViewCreated(view, savedInstanceState)

        //handle back press
        backButton
            .setOnClickListener {
                // Back navigation goes through the activity's dispatcher, and only when
                // isFragmentSafe returns true for this fragment.
                if (isFragmentSafe(this)) {
                    requireActivity().onBackPressedDispatcher
                        .onBackPressed()
                }
            }

        //right safe tv btn
        val rSafeTV: TextView = rightSafeZone
        // All seven markers below use the same arguments, so they pulse in step.
        UiUtils.animatePulse(rSafeTV, 2000, 0.5f, 0.5f)

        //left safe tv btn
        val lSafeTV: TextView = leftSafeZone
        UiUtils.animatePulse(lSafeTV, 2000, 0.5f, 0.5f)

        //top safe tv btn
        val tSafeTV: TextView = topSafeZone
        UiUtils.animatePulse(tSafeTV, 2000, 0.5f, 0.5f)

        //bottom safe tv btn
        val bSafeTV: TextView = bottomSafeZone
        UiUtils.animatePulse(bSafeTV, 2000, 0.5f, 0.5f)

        //top home swipe tv btn
        val tHomeTV: TextView = topHome
        UiUtils.animatePulse(tHomeTV, 2000, 0.5f, 0.5f)

        //bottom home swipe tv btn
        val bHomeTV: TextView = bottomHome
        UiUtils.animatePulse(bHomeTV, 2000, 0.5f, 0.5f)

        //win tv btn
        val winTV: TextView = help_win_indicator
        UiUtils.animatePulse(winTV, 2000, 0.5f, 0.5f)

        // Runs last, after the views above have been set up.
        setHelpText()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(
            R.layout.fragment_help,
            container,
            false
        )
    }
}
