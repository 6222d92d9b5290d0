/*
 * Shows a menu of four leaderboards (coins, score, kills and wins) and turns a tap into a
 * navigation action that carries the chosen column name and title. Each choice has a card and an
 * open button, and both call navigateToLeaderBoard with the same index, so either tap opens the
 * same board. loadBannerAd can add a banner when the host's remote config enables it, and
 * onDestroy releases that banner. loadBannerAd reads the host reference set in onAttach, so the
 * fragment must be attached to a ContainerActivity.
 */
package com.rr.ludoclassical.arch.frag

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.fragment.app.Fragment
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.card.MaterialCardView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils

class LeaderBoardOptionsFragment : Fragment() {

    /**
     * Set in onAttach only when the host is a ContainerActivity. loadBannerAd reads it for the
     * remote config and uses it as the ad's context.
     */
    private lateinit var parentActivity: ContainerActivity
    /**
     * Null until loadBannerAd creates a banner, then kept so a later loadBannerAd call or
     * onDestroy can destroy it.
     */
    private var adView: AdView? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity)
            parentActivity = context
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_leaderboard_options, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back button
        requireView().findViewById<ImageView>(R.id.backButton).setOnClickListener {
            // The press reaches the activity's back dispatcher only while UiUtils.isFragmentActive
            // reports this fragment as active.
            if (UiUtils.isFragmentActive(this@LeaderBoardOptionsFragment))
                requireActivity().onBackPressedDispatcher.onBackPressed()
        }

        // Coins button
        requireView().findViewById<MaterialCardView>(R.id.card1).setOnClickListener {
            navigateToLeaderBoard(0)
        }
        requireView().findViewById<MaterialButton>(R.id.openButton1).setOnClickListener {
            navigateToLeaderBoard(0)
        }

        // Score button
        requireView().findViewById<MaterialCardView>(R.id.card2).setOnClickListener {
            navigateToLeaderBoard(1)
        }
        requireView().findViewById<MaterialButton>(R.id.openButton2).setOnClickListener {
            navigateToLeaderBoard(1)
        }

        // Column1 button - KILLS
        requireView().findViewById<MaterialCardView>(R.id.card3).setOnClickListener {
            navigateToLeaderBoard(2)
        }
        requireView().findViewById<MaterialButton>(R.id.openButton3).setOnClickListener {
            navigateToLeaderBoard(2)
        }

        // Column2 button - WINS
        requireView().findViewById<MaterialCardView>(R.id.card4).setOnClickListener {
            navigateToLeaderBoard(3)
        }
        requireView().findViewById<MaterialButton>(R.id.openButton4).setOnClickListener {
            navigateToLeaderBoard(3)
        }

        loadBannerAd()
    }

    /**
     * Maps a column index to the column name and title sent to the leaderboard screen; for
     * example, 2 sends "PN_1" with the title "no of kills". An index outside 0 to 3 matches no
     * branch and does nothing.
     */
    private fun navigateToLeaderBoard(columnNumber: Int) {
        when (columnNumber) {
            0 -> UiUtils.navigate(
                this,
                LeaderBoardOptionsFragmentDirections.actionToLeaderBoardFragment(
                    "COINS", "coins"
                )
            )

            1 -> UiUtils.navigate(
                this,
                LeaderBoardOptionsFragmentDirections.actionToLeaderBoardFragment(
                    "SCORE", "score"
                )
            )

            2 -> UiUtils.navigate(
                this,
                LeaderBoardOptionsFragmentDirections.actionToLeaderBoardFragment(
                    "PN_1", "no of kills"
                )
            )

            3 -> UiUtils.navigate(
                this,
                LeaderBoardOptionsFragmentDirections.actionToLeaderBoardFragment(
                    "PN_2", "no of wins"
                )
            )
        }
    }

    private fun loadBannerAd() {
        // Unless this remote config flag is true, the whole banner step is skipped and adView
        // stays as it was.
        if (parentActivity.getViewModel().remoteConfig
                .getBoolean("ind_ads_is_enable_at_with_in_leaderboard")
        ) {
            // The placement id comes from the "ind_ads_banner_ids" config string and the banner is
            // 50dp high. A banner made for an earlier view of this fragment is released first.
            adView?.destroy()
            adView = AdView(
                parentActivity,
                parentActivity.getViewModel().getConfigString("ind_ads_banner_ids"),
                AdSize.BANNER_HEIGHT_50
            )

            // Add the ad view to the banner container
            val adContainer = requireView().findViewById<LinearLayout>(R.id.bannerAdLL)
            adContainer?.addView(adView)
            // Request an ad
            adView?.loadAd()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the banner when the fragment itself is destroyed. When only the view is
        // recreated, loadBannerAd releases the old banner instead.
        adView?.destroy()
    }
}
