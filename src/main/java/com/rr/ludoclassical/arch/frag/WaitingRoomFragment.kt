/*
 * Shows a waiting room while an online match is sought, binding the player's and opponent's names
 * and avatars from the container activity's shared view model. onViewCreated creates a fresh
 * GameSession2, and setupObservers then attaches forever-observers to its match and opponent live
 * data. A match arriving starts a countdown, and an opponent arriving cancels it and navigates to
 * the game with that opponent's id after 4 s. If the countdown reaches its random stop first, the
 * session is closed and the game starts in DUMMY_MULTI_PLAYER mode with a randomly named opponent.
 * onDestroy removes the observers, cancels the timer and destroys the banner.
 */
package com.rr.ludoclassical.arch.frag

import android.annotation.SuppressLint
import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.os.CountDownTimer
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.activity.OnBackPressedCallback
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.navigation.fragment.navArgs
import com.facebook.ads.AdSize
import com.facebook.ads.AdView
import com.google.android.material.textview.MaterialTextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp
import game.core.app.data.session.GameSession2
import game.core.app.model.match.MatchInfo
import ludo.game.core.util.AnimationHelper
import com.rr.ludoclassical.utils.UiUtils

class WaitingRoomFragment : Fragment() {

    /**
     * Both observers are kept in fields so each can unregister itself and onDestroy can remove
     * them, because observeForever does not tie them to any lifecycle.
     */
    private var waitingRoomObserver: Observer<MatchInfo>? = null
    private var opponentJoinedObserver: Observer<MatchInfo>? = null
    /**
     * Set only in onAttach when the host is a ContainerActivity; with any other host, the first
     * access throws UninitializedPropertyAccessException.
     */
    private lateinit var parentActivity: ContainerActivity
    private var countDownTimer: CountDownTimer? = null
    private var adView: AdView? = null
    private val navArgs: WaitingRoomFragmentArgs by navArgs()
    /**
     * Bound to the looper of the thread that constructs the fragment. The delayed blocks posted on
     * it are not cancelled, so each one rechecks that the fragment is still active before
     * navigating.
     */
    private val handler = Handler()

    private fun setupObservers() {
        // Acts once per session: the first non-null match unregisters this observer, shows the
        // waiting text and starts the countdown. The active check runs before the null check, so
        // an inactive fragment ignores every value.
        waitingRoomObserver = Observer { matchInfo ->

            if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                return@Observer

            if (matchInfo != null) {
                waitingRoomObserver?.let {
                    parentActivity.viewModel.gameSession?.matchLiveData?.removeObserver(it)
                }
                val statusTV = requireView().findViewById<TextView>(R.id.statusTV)
                statusTV.text = parentActivity.getString(R.string.waiting_msg)
                restartCountdown()
            }
        }

        opponentJoinedObserver = Observer { matchInfo ->

            if (matchInfo == null)
                return@Observer

            if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                return@Observer

            // Unregisters itself so later opponent updates cannot post a second navigation, and
            // cancels the countdown so the dummy path cannot fire as well.
            opponentJoinedObserver?.let {
                parentActivity.viewModel.gameSession?.opponentLiveData?.removeObserver(it)
            }
            countDownTimer?.cancel()

            // Throws if no signed-in user is present in the view model.
            val userId = parentActivity.viewModel.firebaseUser!!.uid

            // show opponent details
            val isPlayerA = userId == matchInfo.playerAuid
            // The side is chosen by comparing with playerAuid. For example, user "u1" with
            // playerAuid "u1" shows the player-B fields; any other uid, including a null
            // playerAuid, shows the player-A fields.
            val opponentId: String
            val opponentName: String
            val opponentPhotoUrl: String?

            if (isPlayerA) {
                opponentId = matchInfo.playerBuid ?: ""
                opponentName = matchInfo.playerBName ?: ""
                opponentPhotoUrl = matchInfo.playerBPhotoUrl ?: ""
            } else {
                opponentId = matchInfo.playerAuid ?: ""
                opponentName = matchInfo.playerAName ?: ""
                opponentPhotoUrl = matchInfo.playerAPhotoUrl ?: ""
            }
            parentActivity.viewModel.opponentName.value = opponentName
            parentActivity.viewModel.opponentPhoto.value = Uri.parse(opponentPhotoUrl)

            val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
            counterTV.visibility = View.INVISIBLE

            val statusTV = requireView().findViewById<TextView>(R.id.statusTV)
            statusTV.text = getString(R.string.game_start_msg)

            // enter game
            handler.postDelayed({

                if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                    return@postDelayed

                val action =
                    WaitingRoomFragmentDirections
                        .actions
                        .createOnlineGameAction(
                            selfPId = userId,
                            opponentPId = opponentId,
                            gameStartMode = "REAL_MULTI_PLAYER",
                            betAmount = navArgs.betAmount,
                            isOpenMatch = true
                        )
                UiUtils.navigate(this@WaitingRoomFragment, action)
            }, 4000L)
        }

        // When gameSession is null, neither observer is registered and the countdown never starts.
        waitingRoomObserver?.let {
            parentActivity.viewModel.gameSession?.matchLiveData?.observeForever(it)
        }

        opponentJoinedObserver?.let {
            parentActivity.viewModel.gameSession?.opponentLiveData?.observeForever(it)
        }
    }

    /**
     * Starts at 0, so the first back press always lands in the warning branch.
     */
    private var lastBackPressMillis: Long = 0

    /**
     * A second back press within 2000 ms closes the session and exits. For example, a press at
     * t=10000 shows the toast, and a press at t=11500 passes because 12000 > 11500. The callback
     * is removed before re-dispatching; otherwise it would catch the re-dispatched press again.
     */
    private fun setupBackPressCallback() {
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Check if the back press happened within the interval
                if (lastBackPressMillis + 2000 > System.currentTimeMillis()) {
                    // Handle exit logic here

                    parentActivity.viewModel.gameSession?.close()
                    this.remove()
                    requireActivity().onBackPressedDispatcher.onBackPressed()
                } else {
                    UiUtils.showToast(
                        parentActivity,
                        resources.getString(R.string.app_back_warning)
                    )
                }
                // Register the time of the current back press for subsequent presses
                lastBackPressMillis = System.currentTimeMillis()
            }
        }
        // Registered against viewLifecycleOwner, so the callback is dropped when the view is
        // destroyed.
        requireActivity().onBackPressedDispatcher.addCallback(viewLifecycleOwner, callback)
    }

    private fun restartCountdown() {
        // Cancelling first ensures repeated calls never leave two timers ticking.
        countDownTimer?.cancel()
        // For example, if randomInt returns 7, the stop is 22, so the dummy start happens on the
        // first tick with 22 s or less left, about 38 s after starting.
        val randomCountDownStop = AnimationHelper.randomizer.randomInt(15) + 15
        // The timer runs 60 s in 1 s ticks, but the tick handler below ends the wait once the
        // seconds left reach randomCountDownStop, so the full minute and onFinish are not reached.
        countDownTimer = object : CountDownTimer(60000, 1000) {

            @SuppressLint("SetTextI18n")
            override fun onTick(millisUntilFinished: Long) {

                if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                    return

                val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
                counterTV.text = (millisUntilFinished / 1000).toString()
                // Integer division floors, so 22 999 ms and 22 000 ms both read as 22; a tick
                // arriving late can skip a second, so the first tick at or below the stop fires.
                if (millisUntilFinished / 1000 <= randomCountDownStop.toLong()) {

                    // A random name replaces the placeholder, and the avatar drawable is derived
                    // from that name. The !! relies on the value set just above.
                    parentActivity.viewModel.opponentName.value =
                        AnimationHelper.randomizer.randomName(parentActivity)

                    requireView().findViewById<ImageView>(R.id.opponentPlayerIV).setImageDrawable(
                        UiUtils.getAvatarDrawable(
                            parentActivity.viewModel.opponentName.value!!, false
                        )
                    )

                    val counterTV = requireView().findViewById<TextView>(R.id.counterTV)
                    counterTV.visibility = View.INVISIBLE
                    val statusTV = requireView().findViewById<TextView>(R.id.statusTV)
                    statusTV.text = parentActivity.getString(R.string.game_start_msg)
                    // Without this cancel, every later tick would also satisfy the check and
                    // repeat the switch and the navigation.
                    countDownTimer?.cancel()

                    // The session is closed before navigating. The game is then started in dummy
                    // mode, with fixed fallback ids when no user is signed in.
                    parentActivity.viewModel.gameSession?.close()

                    handler.postDelayed({

                        if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                            return@postDelayed

                        val action =
                            WaitingRoomFragmentDirections.actions.createOnlineGameAction(
                                selfPId = parentActivity.viewModel.firebaseUser?.uid ?: "dummy1",
                                opponentPId = "dummy2",
                                gameStartMode = "DUMMY_MULTI_PLAYER",
                                betAmount = navArgs.betAmount,
                                isOpenMatch = true
                            )
                        UiUtils.navigate(this@WaitingRoomFragment, action)
                    }, 4000L)
                }
            }

            // If this is reached, it only closes the session; no navigation is posted.
            override fun onFinish() {

                if (!UiUtils.isFragmentActive(this@WaitingRoomFragment))
                    return

                countDownTimer?.cancel()
                parentActivity.viewModel.gameSession?.close()
            }
        }
        countDownTimer!!.start()
        // The counter is made visible only after the timer is started. The opponent-joined path
        // hides it again.
        requireView().findViewById<TextView>(R.id.counterTV).visibility = View.VISIBLE
    }

    /**
     * Loads a banner only when the remote config flag is true. The ad view is added to bannerAdLL
     * when that layout exists, and it is kept in adView so onDestroy can destroy it.
     */
    private fun loadBannerAd() {
        if (parentActivity.viewModel.remoteConfig.getBoolean("ind_ads_is_enable_at_with_in_waiting_room")) {
            val bannerId =
                parentActivity.viewModel.getConfigString("ind_ads_banner_ids")
            adView = AdView(parentActivity, bannerId, AdSize.BANNER_HEIGHT_50).apply {
                requireView().findViewById<LinearLayout>(R.id.bannerAdLL)?.addView(this)
                this.loadAd()
            }
        }
    }

    /**
     * The session must be created before setupObservers, since the observers attach to its live
     * data. The back callback needs the view lifecycle, so it is set up here rather than earlier.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setupBackPressCallback()
        UiUtils.setFullScreen(parentActivity, true)
        loadBannerAd()

        parentActivity.viewModel.gameSession = GameSession2(
            activity = parentActivity,
            matchObject = null,
            isResumePreviousState = false
        )

        setupObservers()

        // show dummy
        parentActivity.viewModel.opponentName.value = parentActivity.getString(R.string.opponent)
        parentActivity.viewModel.opponentPhoto.value = null

        // These observers use viewLifecycleOwner, so they are removed automatically with the view,
        // unlike the session observers.
        parentActivity.viewModel.playerName.observe(
            viewLifecycleOwner,
            Observer<String> { playerName ->
                requireView().findViewById<MaterialTextView>(R.id.playerNameTV)
                    .text = playerName
            }
        )

        // The ic_user drawable is used as the placeholder for the avatar image, which is cropped
        // to a circle.
        parentActivity.viewModel.profileImageUri.observe(
            viewLifecycleOwner,
            Observer<Uri?> { playerPhoto ->
                GlideApp
                    .with(this@WaitingRoomFragment)
                    .load(playerPhoto)
                    .placeholder(R.drawable.ic_user)
                    .circleCrop()
                    .into(requireView().findViewById<ImageView>(R.id.playerIV))
            }
        )

        parentActivity.viewModel.opponentName.observe(
            viewLifecycleOwner,
            Observer<String> { opponentName ->
                requireView().findViewById<MaterialTextView>(R.id.opponentPlayerNameTV)
                    .text = opponentName
            }
        )

        parentActivity.viewModel.opponentPhoto.observe(
            viewLifecycleOwner,
            Observer<Uri?> { opponentPhoto ->
                GlideApp
                    .with(this@WaitingRoomFragment)
                    .load(opponentPhoto)
                    .placeholder(R.drawable.ic_user)
                    .circleCrop()
                    .into(requireView().findViewById<ImageView>(R.id.opponentPlayerIV))
            }
        )
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Any other context leaves parentActivity uninitialised.
        if (context is ContainerActivity) {
            parentActivity = context
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_waiting_room, container, false)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Observers are removed from whichever session the view model holds at this point, and the
     * timer and ad are released.
     */
    override fun onDestroy() {
        super.onDestroy()
        waitingRoomObserver?.let {
            parentActivity.viewModel.gameSession?.matchLiveData?.removeObserver(it)
        }

        opponentJoinedObserver?.let {
            parentActivity.viewModel.gameSession?.opponentLiveData?.removeObserver(it)
        }
        countDownTimer?.cancel()
        adView?.destroy()
    }


}
