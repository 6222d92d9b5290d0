/*
 * Hosts the app's screens in one activity and links them to a shared ActivityViewModel, which it
 * feeds with a deep-linked room id, network availability changes, sign-in outcomes and in-progress
 * app updates. onCreate builds the view model before anything writes to it, then reads the deep
 * link, hides system UI and registers for connectivity callbacks, which onDestroy unregisters.
 * Sign-in uses a flag kept in the view model. An OK result from any started activity sets the
 * flag, and the next onResume clears it instead of running a silent Google sign-in. Fragments
 * reach the view model, the sign-in request code and the confetti effect through the public
 * methods.
 */
package com.rr.ludoclassical.arch.activity

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import androidx.lifecycle.ViewModelProvider
import com.firebase.ui.auth.AuthUI
import com.google.android.play.core.install.model.UpdateAvailability
import com.rr.ludoclassical.R
import com.rr.ludoclassical.utils.UiUtils
import com.rr.ludoclassical.utils.hideSystemUi
import com.rr.ludoclassical.utils.isConnected
import com.rr.ludoclassical.utils.showDialog
import com.treebo.internetavailabilitychecker.InternetAvailabilityChecker
import com.treebo.internetavailabilitychecker.InternetConnectivityListener
import kotlinx.android.synthetic.main.activity_container.*
import nl.dionsegijn.konfetti.models.Shape
import nl.dionsegijn.konfetti.models.Size

class ContainerActivity : AppCompatActivity(), InternetConnectivityListener {

    /**
     * Assigned in onCreate; any read before that throws UninitializedPropertyAccessException.
     */
    internal lateinit var viewModel: ActivityViewModel
    /**
     * Request code sent with the sign-in intent from startSignIn; onActivityResult does not
     * compare against it.
     */
    private val authRequestCode = 9001

    //deep links
    private fun handleDeepLink() {
        // Get the intent, verify the action and get the query
        val intent = intent
        // Only VIEW intents carry a room link; other launches leave the view model's room id
        // untouched.
        if (Intent.ACTION_VIEW == intent.action) {

            val data: Uri? = intent.data

            //Get room id from deep link
            val roomId: Int? = data?.getQueryParameter("id")?.toIntOrNull()

            //Pass the room id if not null and if it is 5 digits
            if (roomId != null && roomId > 0 && roomId.toString().length == 5) {
                // Only five-digit positive ids get here: id=12345 passes, id=01234 parses to 1234
                // and fails the length check, id=-1234 fails the positive check, and id=abc gives
                // null.
                viewModel.setRoomId(roomId)
                UiUtils.log("room id: $roomId")
            }

        }
    }

    private lateinit var containerRootViewRef: View
    /**
     * Failed results with this request code are ignored in onActivityResult, with no dialog and no
     * onSignInFailed call.
     */
    internal val signInRequestCode = 111

    //internet checker
    private lateinit var internetAvailabilityChecker: InternetAvailabilityChecker
    private fun setupInternetChecker() {
        internetAvailabilityChecker = InternetAvailabilityChecker.getInstance()
        // Paired with removeInternetListener in onDestroy, so registration lasts for the life of
        // this activity instance.
        internetAvailabilityChecker.addInternetConnectivityListener(this)
    }

    override fun onInternetConnectivityChanged(isAvailable: Boolean) {
        viewModel.setNetworkAvailable(isAvailable)
    }

    private fun checkSignIn() {
        // A successful result just came back through onActivityResult, so the flag is consumed and
        // the silent attempt is skipped this once.
        if (viewModel.isSignInInProgress()) {
            viewModel.setSignInInProgress(false)
            return
        }

        //start silent sign in
        val providers =
            listOf(
                AuthUI.IdpConfig.GoogleBuilder().build()
            )
        // Silent sign-in with the Google provider only; the listener is bound to this activity, so
        // the Tasks API drops it when the activity stops.
        val signInTask =
            AuthUI.getInstance().silentSignIn(
                this@ContainerActivity,
                providers
            )

        //task result
        signInTask.addOnCompleteListener(this) { task ->
            if (task.isSuccessful) {
                viewModel.setSignInInProgress(false)
            } else {
                viewModel.onSignInFailed()
            }
        }
    }

    //remove internet listener
    private fun removeInternetListener() {
        internetAvailabilityChecker.removeInternetConnectivityChangeListener(this)
    }

    //get sign in request code
    fun getSignInRequestCode(): Int {
        // Returns 111, not the 9001 that startSignIn sends.
        return this.signInRequestCode
    }

    //get view model
    fun getViewModel(): ActivityViewModel {
        return viewModel
    }

    fun showPlayerConfetti(playerType: String) {
        try {
            // Maps P1 to P4 to green, red, blue and yellow; any other string gives -1, and no
            // confetti is shown.
            val color = when (playerType) {
                "P1" -> {
                    R.color.m_green
                }
                "P2" -> {
                    R.color.m_red
                }
                "P3" -> {
                    R.color.m_blue
                }
                "P4" -> {
                    R.color.m_yellow
                }
                else -> -1
            }
            val drawable = getDrawable(R.drawable.ic_rating)
            //check for errors and then show confetti
            if (color != -1 && drawable != null) {
                val particleSystem = viewKonfetti.build()
                particleSystem.addColors(ContextCompat.getColor(this, color))
                    .setDirection(0.0, 359.0)
                    .setSpeed(1f, 5f)
                    .setFadeOutEnabled(true)
                    .setTimeToLive(2000L)
                    .addShapes(Shape.DrawableShape(drawable))
                    .addSizes(Size(24))
                    .setPosition(
                        -50f,
                        viewKonfetti.width + 50f,
                        -50f,
                        -50f
                    )
                    .streamFor(300, 2000L)
            }

        } catch (e: Exception) {
            // Any failure, such as a missing view or resource, is logged instead of crashing the
            // caller.
            UiUtils.logError(e)
        }
    }

    //start sign in flow
    fun startSignIn() {
        //start sign in flow
        val providers =
            listOf(
                AuthUI.IdpConfig.GoogleBuilder().build()
            )
        val signInIntentBuilder = AuthUI.getInstance().createSignInIntentBuilder()
        signInIntentBuilder.setAvailableProviders(providers)
        startActivityForResult(
            signInIntentBuilder.build(),
            authRequestCode
        )
    }

    //sign in result
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Branches on the result code, so RESULT_OK sets the in-progress flag whichever request
        // produced it.
        when (resultCode) {
            RESULT_OK -> {
                //sig in in progress flag
                viewModel.setSignInInProgress(true)
            }
            else -> {
                if (signInRequestCode == requestCode) {
                    //do nothing
                } else {
                    //error message
                    if (!viewModel.isInternetAvailable()) {
                        // The dialog text depends on the view model's network state, which
                        // onInternetConnectivityChanged keeps updated.
                        showDialog(
                            this,
                            getString(R.string.network_error),
                            getString(R.string.network_error_msg)
                        ) {
                            //do nothing
                        }

                    } else {
                        showDialog(
                            this,
                            "",
                            getString(R.string.sign_in_other_error)
                        ) {
                            //do nothing
                        }
                    }
                    // Runs after either dialog, for every failed result whose request code is not
                    // signInRequestCode.
                    viewModel.onSignInFailed()
                }
            }
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before containerRootView is read, and viewModel must exist before
        // handleDeepLink writes the room id into it.
        setContentView(R.layout.activity_container)
        // The provider keeps this instance across configuration changes.
        viewModel = ViewModelProvider(this, ViewModelProvider.AndroidViewModelFactory(application))
            .get(ActivityViewModel::class.java)

        //check for deep link/room id
        handleDeepLink()

        //hide system navigation
        containerRootViewRef = containerRootView
        hideSystemUi(containerRootViewRef)

        //check internet connectivity
        setupInternetChecker()
    }

    //clear internet checker
    override fun onDestroy() {
        super.onDestroy()
        //remove internet checker listener
        removeInternetListener()
    }

    override fun onResume() {
        super.onResume()

        // checkSignIn runs only when isConnected reports false.
        if (!isConnected(this)) {
            //check sign in only if the user is not connected
            checkSignIn()
        }

        //get app update info
        viewModel.appUpdateManager.appUpdateInfo
            .addOnSuccessListener { appUpdateInfo ->
                //check for an update that is already in progress
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS) {
                    //pass to live data
                    viewModel.updateInfo
                        .value = appUpdateInfo
                }
            }
    }

    override fun onWindowFocusChanged(hasFocus: Boolean) {
        super.onWindowFocusChanged(hasFocus)
        if (hasFocus) {
            try {
                // Hides the system bars again each time the window regains focus, for example
                // after a dialog closes.
                hideSystemUi(containerRootViewRef)
            } catch (e: Exception) {
                UiUtils.logError(e)
            }
        }
    }
}
