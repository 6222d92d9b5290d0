/*
 * Shows the settings screen: music and sound rows bound to LiveData in the host activity's view
 * model, a privacy policy link, and an optional banner ad switched by remote config. onAttach must
 * store the host first, because every setup step in onViewCreated reads parentActivity. Each
 * switch only mirrors its LiveData, and a row click flips that LiveData. The ad is created only
 * when enabled and is destroyed in onDestroy.
 */
package com.rr.ludoclassical.arch.frag

import android.content.Context
import android.os.Bundle
import android.text.SpannableStringBuilder
import android.text.method.LinkMovementMethod
import android.text.style.ForegroundColorSpan
import android.text.style.RelativeSizeSpan
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.text.HtmlCompat
import androidx.fragment.app.Fragment
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.switchmaterial.SwitchMaterial
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils

class SettingsFragment : Fragment() {

    /**
     * Stays null when the remote flag is off, so the destroy call in onDestroy is skipped.
     */
    private var adView: AdView? = null


    /**
     * Assigned only when the host is a ContainerActivity; otherwise the first read throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var parentActivity: ContainerActivity


    override fun onCreateView(
            inflater: LayoutInflater, container: ViewGroup?,
            savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_settings, container, false)
    }


    private fun setupMusicToggle() {
        requireView().findViewById<MaterialTextView>(R.id.musicTV).apply {
            // Builds a two-line label: a heading, then a smaller, dimmer subtitle.
            val spanBuilder = SpannableStringBuilder().apply {append("Music\n") }
            val secondaryHeadingColorSpan = ForegroundColorSpan(ContextCompat.getColor(parentActivity, R.color.white_38_percent_opacity))
            // Both span starts are taken after "Music\n", so for "Music\n" (6 chars) plus
            // "background music" (16 chars) the spans cover 6..22 and leave the heading untouched.
            val startSecondaryHeadingColorSpan = spanBuilder.length
            val secondaryHeadingSizeSpan = RelativeSizeSpan(0.46f)
            val startSecondaryHeadingSizeSpan = spanBuilder.length
            spanBuilder.append("background music")
            // INCLUSIVE_EXCLUSIVE extends the span to text inserted at its start but not to text
            // inserted at its end.
            spanBuilder.setSpan(secondaryHeadingSizeSpan, startSecondaryHeadingSizeSpan, spanBuilder.length,
                    android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spanBuilder.setSpan(secondaryHeadingColorSpan, startSecondaryHeadingColorSpan, spanBuilder.length,
                    android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            text = spanBuilder
        }

        // The switch is set only from this observer, so it tracks the stored value, including
        // changes made elsewhere.
        parentActivity.viewModel.musicEnabled().observe(viewLifecycleOwner, { isMusicEn ->
            requireView().findViewById<SwitchMaterial>(R.id.music_SM).apply {
                isChecked = isMusicEn
            }
        })


        requireView().findViewById<ConstraintLayout>(R.id.musicLayout).apply {
            setOnClickListener {
                with(parentActivity.viewModel.musicEnabled()) {
                    // Flips the stored value; the LiveData must already hold a value, since a null
                    // one throws at the !! operator.
                    value = !value!!
                }
            }
        }

    }


    private fun setupPrivacyPolicy() {
        requireView().findViewById<TextView>(R.id.id_privacy_policy).apply {
            isClickable = true
            text = HtmlCompat.fromHtml("<a href='https://ludo-developer.example/website/post/privacy-policy'>Privacy Policy</a>", 0)
            // Without LinkMovementMethod, the HTML anchor would render as text but taps would not
            // open it.
            movementMethod = LinkMovementMethod.getInstance()
        }
    }


    private fun setupSoundToggle() {
        requireView().findViewById<MaterialTextView>(R.id.soundTV).apply {
            val spanBuilder = SpannableStringBuilder().apply {append("Sounds\n") }
            val secondaryHeadingColorSpan = ForegroundColorSpan(ContextCompat.getColor(parentActivity, R.color.white_38_percent_opacity))
            val startSecondaryHeadingColorSpan = spanBuilder.length
            val secondaryHeadingSizeSpan = RelativeSizeSpan(0.46f)
            val startSecondaryHeadingSizeSpan = spanBuilder.length
            spanBuilder.append("Kill,Win,Lose and Move sounds ")
            // Same layout as the music label: the size and colour spans cover only the subtitle
            // after "Sounds\n".
            spanBuilder.setSpan(secondaryHeadingSizeSpan, startSecondaryHeadingSizeSpan, spanBuilder.length,
                    android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            spanBuilder.setSpan(secondaryHeadingColorSpan, startSecondaryHeadingColorSpan, spanBuilder.length,
                    android.text.Spannable.SPAN_INCLUSIVE_EXCLUSIVE)
            text = spanBuilder
        }

        parentActivity.viewModel.soundEnabled().observe(viewLifecycleOwner, { isSoundEn ->
            requireView().findViewById<SwitchMaterial>(R.id.sound_SM).apply {
                isChecked = isSoundEn
            }
        })


        requireView().findViewById<ConstraintLayout>(R.id.soundLayout).apply {
            setOnClickListener {
                with(parentActivity.viewModel.soundEnabled()) {
                    value = !value!!
                }
            }
        }

    }

    private fun setupBannerAd() {
        // The ad is created and loaded only when this remote config flag is true.
        if (parentActivity.viewModel.remoteConfig.getBoolean("ind_ads_is_enable_at_with_in_leaderboard")) {
            val bannerId = parentActivity.viewModel.getConfigString("ind_ads_banner_ids")
            adView = AdView(parentActivity, bannerId, AdSize.BANNER_HEIGHT_50)
            // If the container is not found, no view is added, but loadAd still runs on the
            // created AdView.
            requireView().findViewById<LinearLayout>(R.id.bannerAdLL)?.let {
                it.addView(adView)
            }
            adView?.loadAd()
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        with(requireView()) {
            findViewById<ImageView>(R.id.backButton).apply {
                setOnClickListener {
                    // The back press is dispatched only when UiUtils.isFragmentActive passes for
                    // this fragment.
                    if(UiUtils.isFragmentActive(this@SettingsFragment)) {
                        requireActivity().onBackPressedDispatcher.onBackPressed()
                    }
                }
            }
            // These steps run after inflation, because each one looks up views with requireView().
            setupPrivacyPolicy()
            setupMusicToggle()
            setupSoundToggle()
            setupBannerAd()
        }
    }


    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity)
            parentActivity = context
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases the ad if one was created; adView is null otherwise.
        adView?.destroy()
    }

}
