/*
 * Shows a waiting screen where a room creator or a joiner waits for an opponent, then moves on to
 * the online game screen. When the view is created, it installs a double-press back handler and
 * may add a banner ad. It then creates a GameSession2 for the room from the navigation arguments,
 * stores it on the host activity's view model, and subscribes to two of its live data streams. A
 * non-null match value switches the status text and starts a five-minute countdown; when the
 * countdown runs out, it closes the session and goes back. A non-null opponent value cancels that
 * countdown, publishes the opponent's name and photo, and navigates after four seconds.
 */
package com.rr.ludoclassical.arch.frag

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.text.SpannableStringBuilder
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.activity.OnBackPressedCallback
import androidx.core.text.bold
import androidx.core.text.scale
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs

import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp

import game.core.app.data.session.GameSession2
import game.core.app.model.match.MatchInfo
import com.rr.ludoclassical.utils.UiUtils

class RoomJoinWaitingFragment : Fragment() {
    /**
     * Set only in onAttach when the host is a ContainerActivity; every other member reaches the
     * view model through it.
     */
    private lateinit var parentActivity: ContainerActivity
    private lateinit var onBackPressedCallback: OnBackPressedCallback
    /**
     * Milliseconds of the last back press; starting at 0 means the first press always shows the
     * warning.
     */
    private var lastBackPressTime = 0L
    private val args by navArgs<RoomJoinWaitingFragmentArgs>()

    private var adView: AdView? = null
    /**
     * The no-argument Handler binds to the looper of the thread that creates the fragment, so the
     * delayed navigation runs there.
     */
    private val handler = Handler()
    private var countDownTimer: CountDownTimer? = null
    /**
     * Kept as fields so each observer can remove itself inside its own callback, and so onDestroy
     * can detach both, because they are registered with observeForever rather than tied to a
     * lifecycle.
     */
    private var waitingObserver: Observer<MatchInfo>? = null
    private var joinObserver: Observer<MatchInfo>? = null

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_room_join_waiting, container, false)
    }
    override fun onDestroyView() {
        super.onDestroyView()

    }

    /**
     * Leaving takes two presses within 2000 ms. For example, a press at 10 000 only warns, and a
     * press at 11 500 passes 10 000 + 2000 > 11 500 and leaves. The callback removes itself before
     * re-dispatching; otherwise the dispatcher would hand the press straight back to it.
     */
    private fun setupBackPressHandler() {
        onBackPressedCallback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    parentActivity.viewModel.gameSession?.close()
                    onBackPressedCallback.remove()
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                } else {
                    UiUtils.showToast(parentActivity, resources.getString(R.string.app_back_warning))
                }
                // Updated on every press, so the two-press window is always measured from the
                // latest press.
                lastBackPressTime = System.currentTimeMillis()
            }
        }
        // Bound to viewLifecycleOwner, so the dispatcher drops this callback when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, onBackPressedCallback)
    }
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackPressHandler()

        // Keeps the display awake during the wait, which can last up to the five-minute countdown.
        UiUtils.setKeepScreenOn(parentActivity, true)

        // Setup banner ad
        setupBannerAd()

        // Create game session
        parentActivity.viewModel.gameSession = GameSession2(parentActivity, args.roomId, args.isRoomCreator)

        // Must run after the session is assigned, because it reads gameSession to register its
        // observers; if it ran earlier, the ?. chain would find null and register nothing.
        observeRoomState()

        // Load player details
        parentActivity.viewModel.opponentName.value = parentActivity.getString(R.string.opponent)
        // Clears any opponent left in the shared view model, so the placeholder label and image
        // show until the join observer fills in real values.
        parentActivity.viewModel.opponentPhoto.value = null
        // These observers follow viewLifecycleOwner and look up their views through requireView()
        // each time a value arrives.
        parentActivity.viewModel.playerName.observe(viewLifecycleOwner) {
            requireView().findViewById<MaterialTextView>(R.id.playerNameTV).text = it
        }
        parentActivity.viewModel.profileImageUri.observe(viewLifecycleOwner) {
            // The avatar is circle-cropped, with ic_user shown while the image loads.
            GlideApp.with(this@RoomJoinWaitingFragment)
                .load(it)
                .placeholder(R.drawable.ic_user)
                .circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.playerIV))
        }
        parentActivity.viewModel.opponentName.observe(viewLifecycleOwner) {
            requireView().findViewById<MaterialTextView>(R.id.opponentPlayerNameTV).text = it
        }
        parentActivity.viewModel.opponentPhoto.observe(viewLifecycleOwner) {
            GlideApp.with(this@RoomJoinWaitingFragment)
                .load(it)
                .placeholder(R.drawable.ic_user)
                .circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.opponentPlayerIV))
        }

        // Only the creator sees the dialog automatically. For a joiner, the share button is made
        // INVISIBLE, which keeps its layout space and stops it receiving clicks even though the
        // listener below is still attached.
        if (args.isRoomCreator) {
            showShareDialog()
        } else {
            requireView().findViewById<MaterialButton>(R.id.shareTableCodeB).visibility = View.INVISIBLE
        }
        requireView().findViewById<MaterialButton>(R.id.shareTableCodeB)
            .setOnClickListener {
                showShareDialog()
            }

    }

    /**
     * The message is the localized prefix, then the room id after a space in bold at 1.5x size,
     * then a fixed English line. Cancel does nothing.
     */
    private fun showShareDialog() {
        val msg = SpannableStringBuilder()
            .append(parentActivity.getString(R.string.share_table_code_dialog_msg))
            .scale(1.5f) {
                bold {
                    append(" ${args.roomId}")
                }
            }
            .append("\nShare this table code with friends and ask them to join")
        val title = parentActivity.getString(R.string.share_table_code_dialog_title)
        UiUtils.showConfirmDialog(
            parentActivity,
            title,
            msg,
            onPositive = {
                shareInviteLink()
            },
            onNegative = {},
            R.string.share,
            R.string.cancel
        )
    }

    /**
     * The text carries the room id twice, once as a code to type and once as a link query
     * parameter; ACTION_SEND with text/plain lets the system offer any app that accepts plain
     * text.
     */
    private fun shareInviteLink() {
        val shareText = """I want to play Indian Ludo with you! Please install from
https://play.google.com/store/apps/details?id=com.rr.ludoclassical
Start game and click on friends and enter Table code "${args.roomId} "
OR
If you already installed. Please join game by clicking on below link 
https://tablegame.example/room?id=${args.roomId}
Believe me this is awesome game!"""
        val intent = Intent().apply {
            action = Intent.ACTION_SEND
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, shareText)
        }
        startActivity(intent)
    }

    /**
     * The banner is built only when the remote flag is true; otherwise adView stays null and the
     * destroy call in onDestroy is skipped. It needs requireView(), so it must run after the view
     * exists.
     */
    private fun setupBannerAd() {
        val isAdEnabled =
            parentActivity.viewModel.remoteConfig.getBoolean("ind_ads_is_enable_at_with_in_waiting_room")

        if (isAdEnabled) {
            val bannerId = parentActivity.viewModel.getConfigString("ind_ads_banner_ids")
            adView = AdView(parentActivity, bannerId, AdSize.BANNER_HEIGHT_50)
            val adContainer = requireView().findViewById<LinearLayout>(R.id.bannerAdLL)
            adContainer?.addView(adView)
            adView?.loadAd()
        }
    }

    private fun observeRoomState() {
        // Reacts to the first non-null MatchInfo only: it removes itself, shows the waiting text
        // and starts the countdown. Null values leave it registered.
        waitingObserver = Observer<MatchInfo> {
            // With observeForever, values can arrive while the fragment is not active; such values
            // are skipped here and left unhandled.
            if (!UiUtils.isFragmentActive(this@RoomJoinWaitingFragment)) return@Observer
            it?.let {
                waitingObserver?.let {
                    parentActivity.viewModel.gameSession?.matchLiveData?.removeObserver(it)
                }
                val statusTV = requireView().findViewById<TextView>(R.id.statusTV)
                statusTV.text = parentActivity.getString(R.string.waiting_msg)
                startCountdown()
            }
        }

        // Fires when an opponent appears. It detaches itself and stops the countdown so the
        // timeout cannot close the session mid-handoff.
        joinObserver = Observer<MatchInfo> {
            if (it == null) return@Observer
            if (!UiUtils.isFragmentActive(this@RoomJoinWaitingFragment)) return@Observer
            // Remove observer once match is found
            joinObserver?.let { obs ->
                parentActivity.viewModel.gameSession?.opponentLiveData?.removeObserver(obs)
            }
            // Cancel countdown timer
            countDownTimer?.cancel()

            // Navigate to play-screen
            val myUid = parentActivity.viewModel.firebaseUser!!.uid
            val info = it
            // If the player's own uid is player A, the opponent is player B, otherwise player A;
            // missing fields become empty strings. For example, with playerAuid "u1" equal to
            // myUid and playerBuid "u2", opponentUid becomes "u2".
            val isSelfA = myUid == info.playerAuid
            var opponentUid: String
            var opponentName: String
            var opponentPhoto: String
            if (isSelfA) {
                opponentUid = info.playerBuid ?: ""
                opponentName = info.playerBName ?: ""
                opponentPhoto = info.playerBPhotoUrl ?: ""
            } else {
                opponentUid = info.playerAuid ?: ""
                opponentName = info.playerAName ?: ""
                opponentPhoto = info.playerAPhotoUrl ?: ""
            }
            parentActivity.viewModel.opponentName.value = opponentName
            parentActivity.viewModel.opponentPhoto.value = Uri.parse(opponentPhoto)

            val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
            counterTV.visibility = View.INVISIBLE
            val statusTV = requireView().findViewById<TextView>(R.id.statusTV)
            statusTV.text = getString(R.string.game_start_msg)
            // The 4000 ms delay leaves the start message on screen; the fragment is checked again
            // because it may have been left during the delay.
            handler.postDelayed({
                if (!UiUtils.isFragmentActive(this@RoomJoinWaitingFragment)) return@postDelayed
                // A friend room is always a real multiplayer match with no bet and is not open.
                val mode = "REAL_MULTI_PLAYER"
                val betAmount = 0
                val isOpenMatch = false
                val directions =
                    RoomJoinWaitingFragmentDirections.actionRoomJoinWaitingFragmentToOnlineGameFragment(
                        myUid,
                        opponentUid,
                        mode,
                        betAmount,
                        isOpenMatch
                    )
                UiUtils.navigate(this@RoomJoinWaitingFragment, directions)
                // navigate
            }, 4000)
        }


        // Both keep receiving values until removed, either by themselves or in onDestroy; the !!
        // holds because both were assigned just above.
        parentActivity.viewModel.gameSession?.matchLiveData?.observeForever(waitingObserver!!)
        parentActivity.viewModel.gameSession?.opponentLiveData?.observeForever(joinObserver!!)
    }

    private fun startCountdown() {
        // Cancelling any earlier timer first means a repeat call restarts the countdown rather
        // than running two at once.
        countDownTimer?.cancel()
        // 5 * 60 * 1000 = 300 000 ms, ticking every 1000 ms. The counter shows whole seconds, so
        // 299 500 ms displays as 299.
        countDownTimer = object : CountDownTimer(5 * 60 * 1000L, 1000) {
            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {
                if (!UiUtils.isFragmentActive(this@RoomJoinWaitingFragment)) return
                val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
                counterTV.text = (millisUntilFinished / 1000).toString()
            }

            // Expiry takes the same exit as a confirmed double back press: it closes the session,
            // drops the back callback, and dispatches back to the default navigation.
            override fun onFinish() {
                if (!UiUtils.isFragmentActive(this@RoomJoinWaitingFragment)) return
                countDownTimer?.cancel()
                // Leave room and go back
                parentActivity.viewModel.gameSession?.close()
                onBackPressedCallback.remove()
                requireActivity().onBackPressedDispatcher.onBackPressed()
            }
        }.start()
        val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
        // Shown once counting starts; the join observer hides it again.
        counterTV.visibility = View.VISIBLE
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // With any other host, parentActivity stays uninitialized and the first access would
        // throw.
        if (context is ContainerActivity) {
            parentActivity = context
        }
    }

    /**
     * Removal goes through the session currently held in the view model, and the timer is
     * cancelled so its onFinish cannot fire after the fragment is gone.
     */
    override fun onDestroy() {
        super.onDestroy()
        waitingObserver?.let {
            parentActivity.viewModel.gameSession?.matchLiveData?.removeObserver(it)
        }
        joinObserver?.let {
            parentActivity.viewModel.gameSession?.opponentLiveData?.removeObserver(it)
        }
        countDownTimer?.cancel()
        adView?.destroy()
    }
}
