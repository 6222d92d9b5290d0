/*
 * Drives the main menu screen of the game: each menu control is wired to a handler that checks
 * feature flags, connectivity and sign-in state on the hosting ContainerActivity's shared view
 * model before it navigates or opens a dialog. When the view is created, it registers a two-press
 * exit handler, refreshes profile and game state, and consumes any pending invite code. After the
 * first layout pass it asks the activity to start sign-in if the device is connected. Profile
 * picture, name and coin count are bound from LiveData on the view lifecycle, and a pending app
 * update is launched as an immediate flow when the force-update flag is on.
 */
package com.rr.ludoclassical.arch.frag

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.ImageView
import androidx.activity.OnBackPressedCallback
import androidx.appcompat.widget.AppCompatButton
import androidx.core.os.bundleOf
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.facebook.ads.AdView
import com.google.android.material.textview.MaterialTextView
import com.google.android.play.core.install.model.AppUpdateType
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp
import ludo.game.app.data.remote.TableRepository
import ludo.game.app.ui.dialog.CoinsDialog
import ludo.game.app.ui.dialog.CoinsRewardDialog
import ludo.game.app.ui.dialog.ExitDialog
import ludo.game.app.ui.dialog.GameModeDialog
import ludo.game.app.ui.dialog.OnlineFriendDialog
import ludo.game.app.ui.dialog.ProfileNavigator
import ludo.game.core.util.AnimationHelper
import com.rr.ludoclassical.utils.UiUtils

class HomeFragment : Fragment() {

    /**
     * Optional banner ad view; onDestroy releases it through a safe call, so nothing happens while
     * it is null.
     */
    private var adView: AdView? = null

    /**
     * Time of the previous back press in milliseconds; starting at 0 means the first press always
     * falls outside the 2000 ms window and only shows the warning.
     */
    private var lastBackPressTime: Long = 0L
    /**
     * Set only in onAttach, so the fragment must be hosted by a ContainerActivity; with any other
     * host the first use of this property throws.
     */
    private lateinit var parentActivity: ContainerActivity

    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is ContainerActivity) {
            parentActivity = context
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_home, container, false)
    }

    @SuppressLint("ClickableViewAccessibility")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Register back handler with the LifecycleOwner
        registerBackPressHandler()

        parentActivity.viewModel.loadUserProfile()// Refresh user data
        UiUtils.applyWindowFlags(parentActivity, forGame = false)
        parentActivity.viewModel.resetGameState()
        parentActivity.viewModel.refreshData()
        // Handle invite/join links
        checkPendingJoinLink()

        // Waits for the first layout pass before attempting sign-in; the listener removes itself
        // before acting so proceedIfPermitted runs once per created view rather than on every
        // later layout change.
        requireView().findViewById<ViewGroup>(R.id.homeRootLayout)?.viewTreeObserver?.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                this@HomeFragment.view?.findViewById<ViewGroup>(R.id.homeRootLayout)?.viewTreeObserver?.removeOnGlobalLayoutListener(this)
                proceedIfPermitted()
            }
        })

        requireView().findViewById<MaterialTextView>(R.id.settingsTV).setOnClickListener { openSettings() }
        requireView().findViewById<AppCompatButton>(R.id.singlePlayerB).setOnClickListener { startSinglePlayer() }
        requireView().findViewById<AppCompatButton>(R.id.mutiplayerB).setOnClickListener { startLocalMultiplayer() }
        requireView().findViewById<AppCompatButton>(R.id.playOnlineFriendB).setOnClickListener { startOnlineFriendGame() }
        requireView().findViewById<AppCompatButton>(R.id.playOnlineB).setOnClickListener { startOnlineGame() }
        requireView().findViewById<MaterialTextView>(R.id.opHelpTV).setOnClickListener {
            UiUtils.navigate(this, HomeFragmentDirections.actionToHelpFragment())
        }
        requireView().findViewById<MaterialTextView>(R.id.opShareTV).setOnClickListener { shareApp() }
        requireView().findViewById<MaterialTextView>(R.id.opRatingTV).setOnClickListener { showRatingDialog() }
        requireView().findViewById<MaterialTextView>(R.id.opRankTV).setOnClickListener { openLeaderboard() }
        requireView().findViewById<MaterialTextView>(R.id.getCoinsTV).setOnClickListener {handleGetCoins()  }
        val gameTitle = requireView().findViewById<MaterialTextView>(R.id.gameTitle)
        gameTitle.text = UiUtils.getGameTitle(parentActivity)

        AnimationHelper.scale(requireView().findViewById(R.id.gameTitle), duration = 1200, fromX = 0.92f, fromY = 0.92f)
        AnimationHelper.scale(requireView().findViewById(R.id.playOnlineB), 1200, 0.92f, 0.92f)
        AnimationHelper.scale(requireView().findViewById(R.id.opRankTV), 1200, 0.92f, 0.92f)
        AnimationHelper.scale(requireView().findViewById(R.id.getCoinsTV), 1200, 0.92f, 0.92f)

        requireView().findViewById<ImageView>(R.id.picIV).setOnClickListener { openProfile() }
        requireView().findViewById<MaterialTextView>(R.id.playerNameTV).setOnClickListener { openProfile() }
        requireView().findViewById<MaterialTextView>(R.id.gameScoreTV).setOnClickListener { openProfile() }

        observeViewModel()// Observe the LiveData

        parentActivity.viewModel.updateInfo.observe(
            viewLifecycleOwner,
            Observer {
                // The update flow starts only while the force-update flag is enabled; otherwise
                // the update info is left untouched.
                if (parentActivity.viewModel.remoteConfig.isEnabled("ind_is_force_update_enabled")) {
                    if (it != null) {
                        // Clears the LiveData before starting the flow so the same update info is
                        // not redelivered when the view is recreated; the resulting null emission
                        // is ignored by the check above.
                        parentActivity.viewModel.updateInfo.value = null
                        parentActivity.viewModel.appUpdateManager
                            .startUpdateFlowForResult(
                                it,
                                AppUpdateType.IMMEDIATE,
                                parentActivity,
                                parentActivity.signInRequestCode
                            )
                    }

                }
            }
        )
    }

    @SuppressLint("SetTextI18n")
    private fun observeViewModel() {
        // Observe profile pic changes
        loadDefaultProfilePic() // Load default initially

        // A null uri falls back to the default icon, while any other uri is loaded,
        // circle-cropped, with the default icon shown during loading.
        parentActivity.viewModel.profileImageUri.observe(viewLifecycleOwner, Observer { uri ->
            if (uri == null) {
                loadDefaultProfilePic() // Show default when uri is null
            } else {
                GlideApp.with(this)
                    .load(uri)
                    .placeholder(R.drawable.ic_user)  // While loading: show this placeholder
                    .circleCrop()                     // Make it circular
                    .into(requireView().findViewById<ImageView>(R.id.picIV))
            }
        })

        // Observe player name
        parentActivity.viewModel.playerName.observe(viewLifecycleOwner, Observer {
            val playerName = requireView().findViewById<MaterialTextView>(R.id.playerNameTV)
            playerName.text = it
        })

        // Observe player coins
        parentActivity.viewModel.playerInfo.observe(
            viewLifecycleOwner,
            Observer {

                val score = requireView().findViewById<MaterialTextView>(R.id.gameScoreTV)
                // Text is the formatted coin count padded with a leading label and a trailing
                // space, rebuilt on every playerInfo emission.
                score.text = " Coins: " + UiUtils.formatCoins(it.coins.toString()) + " "
            }
        )
    }

    /**
     * Releases the ad view when the fragment itself is destroyed, not only its view.
     */
    override fun onDestroy() {
        super.onDestroy()
        adView?.destroy()
    }


    private fun registerBackPressHandler() {
        // Enabled from the start and tied to the view lifecycle below, so the handler is dropped
        // automatically when the home view is destroyed.
        val callback = object : OnBackPressedCallback(true) {
            override fun handleOnBackPressed() {
                // Example: a press at 10000 ms records 10000; a second press at 11500 ms passes
                // because 10000 + 2000 > 11500 and exits, while one at 12500 ms only warns again.
                if (lastBackPressTime + 2000 > System.currentTimeMillis()) {
                    // The callback removes itself before re-dispatching; otherwise the dispatcher
                    // would call this same handler again instead of performing the default back
                    // action.
                    remove()
                    requireActivity().onBackPressedDispatcher.onBackPressed() // Exit
                } else {
                    context?.let {
                        UiUtils.showToast(it, resources.getString(R.string.app_exit_warning))
                    }
                }
                // Updated on both branches, so each warning press restarts the 2000 ms window.
                lastBackPressTime = System.currentTimeMillis()
            }
        }

        // Use the fragment's lifecycle instead of activity
        requireActivity().onBackPressedDispatcher.addCallback(
            viewLifecycleOwner,
            callback
        )
    }

    private fun checkPendingJoinLink() {
        // Consumes a join code left on the view model; it is cleared on every outcome so
        // recreating the home view does not try the same code again.
        parentActivity.viewModel.pendingJoinCode?.let { code ->
            if (!parentActivity.viewModel.isInternetAvailable()) {
                UiUtils.showToast(parentActivity, "Sorry ,No Internet")
                parentActivity.viewModel.pendingJoinCode = null
            } else {
                UiUtils.showToast(parentActivity, "Please wait joining Game ...")
                val repository = TableRepository.getInstance()
                repository.joinTable(parentActivity.viewModel.userId, code)
                    .enqueue(UiUtils.toCallback { success, response ->
                        if (success && response?.data == true) {
                            UiUtils.navigate(
                                this, HomeFragmentDirections.actionToRoomJoinWaitingFragment(
                                    isRoomCreator = false,
                                    roomId = code
                                )
                            )
                        } else {
                            UiUtils.showToast(parentActivity, "Sorry Invalid Table code or link")
                        }
                        parentActivity.viewModel.pendingJoinCode = null
                    })
            }

        }
    }

    /**
     * Loads the default icon through the same circle-crop pipeline, so the picture keeps one shape
     * before and after a real photo arrives.
     */
    private fun loadDefaultProfilePic() {
        GlideApp.with(this)
            .load(R.drawable.ic_user)                 // Default image
            .circleCrop()                             // Always set circle crop
            .placeholder(R.drawable.ic_user)          // Also set placeholder same as default
            .into(requireView().findViewById<ImageView>(R.id.picIV))
    }

    private fun openProfile() {
        ProfileNavigator(parentActivity).navigate()
    }

    /**
     * Safe call on context skips the work if the fragment is no longer attached when the layout
     * callback fires.
     */
    private fun proceedIfPermitted() {
        context?.let {
            // With no connection, sign-in is simply not started here and full-screen mode is left
            // as it is.
            if (UiUtils.isConnected(it)) {
                UiUtils.setFullScreen(it, false)
                parentActivity.startSignIn()
            }
        }
    }

    /**
     * The connectivity check comes before the permission check, so an offline user sees the
     * network dialog even when isPermitted would also refuse.
     */
    private fun handleGetCoins() {
        if (!parentActivity.viewModel.isInternetAvailable()) {
            val title = getString(R.string.network_error)
            val msg =  getString(R.string.network_error_msg)
            UiUtils.showErrorDialog(parentActivity,title, msg){}
            return
        }

        // Refreshes data before showing the dialog in free-coins mode.
        if (!UiUtils.isPermitted(this)) return
        parentActivity.viewModel.refreshData()
        CoinsDialog(parentActivity, freeCoins = true).show()
    }

    /**
     * Checks run in a fixed order: leaderboard flag, then connectivity, then sign-in; the first
     * failure shows its message and stops.
     */
    private fun openLeaderboard() {
        if (!parentActivity.viewModel.remoteConfig.isEnabled("ind_is_leaderboard_enabled")) {
            val msg = parentActivity.getString(R.string.s_remote_config_error_play_online)
            UiUtils.showMessage(parentActivity,msg)
            return
        }
        if (!parentActivity.viewModel.isInternetAvailable()) {
            val title = getString(R.string.network_error)
            val msg =  getString(R.string.network_error_msg)
            UiUtils.showErrorDialog(parentActivity,title, msg){}
            return
        }

        if(!parentActivity.viewModel.isSignedIn()) {
            parentActivity.startSignIn()
        } else {
            UiUtils.navigate(
                this,
                HomeFragmentDirections.actionToLeaderBoardOptionsFragment()
            )
        }
    }

    private fun startLocalMultiplayer() {

        // The dialog passes the chosen player count back; the start event is logged and state
        // reset only after a choice, so dismissing the dialog changes nothing.
        GameModeDialog(parentActivity) { numOfPlayers ->
            parentActivity.viewModel.logEvent("FAE_GSM_ON_GAME_START", bundleOf("game_start_mode" to "LOCAL_MULTI_PLAYER"))
            parentActivity.viewModel.resetGameState()
            UiUtils.navigate(this,HomeFragmentDirections.actionToOfflineGameFragment(numOfPlayers))
        }.show()

    }

    private fun startOnlineFriendGame() {
        // Reset and refresh happen before the flag and network checks, so they run even when the
        // online game is then refused.
        parentActivity.viewModel.resetGameState()
        parentActivity.viewModel.refreshData()
        if (!parentActivity.viewModel.remoteConfig.isEnabled("ind_is_online_game_enabled")) {
            val msg = parentActivity.getString(R.string.s_remote_config_error_play_online)
            UiUtils.showMessage(parentActivity,msg)
            return
        }
        if (!parentActivity.viewModel.isInternetAvailable()) {
            val title = getString(R.string.network_error)
            val msg =  getString(R.string.network_error_msg)
            UiUtils.showErrorDialog(parentActivity,title, msg){}
            return
        }
        if(!parentActivity.viewModel.isSignedIn()) {
            parentActivity.startSignIn()
        } else {
        // The dialog reports the room id and whether this user hosts it, which becomes
        // isRoomCreator on the waiting screen.
        OnlineFriendDialog(parentActivity) { roomId, isHost ->
            UiUtils.navigate(
                this,
                HomeFragmentDirections.actionToRoomJoinWaitingFragment(
                    isRoomCreator = isHost,
                    roomId = roomId
                )
            )
        }.show()
        }

    }
    /**
     * Needs no network, flag or sign-in check; it logs the start mode, resets state and navigates
     * straight to the computer game.
     */
    private fun startSinglePlayer() {
        parentActivity.viewModel.logEvent("FAE_GSM_ON_GAME_START", bundleOf("game_start_mode" to "SINGLE_PLAYER"))
        parentActivity.viewModel.resetGameState()
        UiUtils.navigate(
            this,
            HomeFragmentDirections.actionToComGameFragment()
        )
    }

    private fun startOnlineGame() {
        // Same guard order as the friend game: reset and refresh, then the online flag,
        // connectivity and sign-in, each stopping on failure.
        parentActivity.viewModel.resetGameState()
        parentActivity.viewModel.refreshData()

        if (!parentActivity.viewModel.remoteConfig.isEnabled("ind_is_online_game_enabled")) {
            val msg = parentActivity.getString(R.string.s_remote_config_error_play_online)
            UiUtils.showMessage(parentActivity,msg)
            return
        }

        if (!parentActivity.viewModel.isInternetAvailable()) {
            val title = getString(R.string.network_error)
            val msg =  getString(R.string.network_error_msg)
            UiUtils.showErrorDialog(parentActivity,title, msg){}
            return
        }

        if(!parentActivity.viewModel.isSignedIn()) {
            parentActivity.startSignIn()
        } else {
            if (parentActivity.viewModel.remoteConfig.isEnabled("ind_is_coins_reward_logic_enabled")) {
                // With the reward logic on, a balance below 500 opens the paid coins dialog, for
                // example 499 coins; 500 or more opens the reward dialog, whose chosen amount
                // becomes the waiting-room argument.
                if (parentActivity.viewModel.playerInfo.value!!.coins < 500) {
                    CoinsDialog(parentActivity, freeCoins = false).show()
                } else {
                    CoinsRewardDialog(parentActivity) { amount ->
                        UiUtils.navigate(
                            this,
                            HomeFragmentDirections.actionToWaitingRoomFragment(amount)
                        )
                    }.show()
                }
            } else {
                // With the reward logic off, the waiting room always receives a fixed amount of
                // 500.
                UiUtils.navigate(
                    this,
                    HomeFragmentDirections.actionToWaitingRoomFragment(500)
                )
            }

        }
    }

    /**
     * Shows the ExitDialog only when UiUtils.isPermitted allows it.
     */
    private fun showRatingDialog() {
        if (!UiUtils.isPermitted(this)) return
        ExitDialog(parentActivity).show()
    }

    /**
     * Settings open only when UiUtils.isPermitted allows it; otherwise the tap is ignored.
     */
    private fun openSettings() {
        if (!UiUtils.isPermitted(this)) return
        UiUtils.navigate(
            this,
            HomeFragmentDirections.actionToSettingsFragment()
        )
    }

    /**
     * Builds a plain-text share message from the app name string and a store listing link made
     * from the package_name string resource.
     */
    private fun shareApp() {
        val gameTitle = getString(R.string.app_name_ashta_chemma_single_line_format)
        val packageName = getString(R.string.package_name)

        val sendIntent = Intent().apply {
            action = Intent.ACTION_SEND
            putExtra(
                Intent.EXTRA_TEXT,
                "$gameTitle is a nice Strategy Game : https://play.google.com/store/apps/details?id=$packageName"
            )
            type = "text/plain"
        }

        // Starts the send intent directly, without a chooser wrapper.
        startActivity(sendIntent)
    }
}
