/*
 * Gathers helpers the fragments call: logging passed on to AnimationHelper, toasts and dialogs, a
 * check that a fragment is still added with a view, guarded navigation, window and system-bar
 * flags, number formatting and a drawn avatar. Fragment code such as OfflineGameFragment checks
 * isFragmentActive before late handler or network callbacks touch the screen, and navigate checks
 * it itself. The object's isConnected reads the network, while the top-level isConnected of the
 * same name reads sign-in.
 */
package com.rr.ludoclassical.utils

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.net.ConnectivityManager
import android.text.SpannableStringBuilder
import android.view.View
import android.view.WindowManager
import android.view.animation.Animation
import android.view.animation.ScaleAnimation
import android.widget.Toast
import androidx.core.text.bold
import androidx.fragment.app.Fragment
import androidx.navigation.NavDirections
import androidx.navigation.fragment.findNavController
import app.ludo.common.util.formatNumber
import app.ludo.common.util.toCallback
import com.google.firebase.auth.FirebaseAuth
import com.rr.ludoclassical.R
import ludo.game.core.util.AnimationHelper
import retrofit2.Callback

/** Screen helpers shared by the fragments. */
object UiUtils {

    fun log(msg: String) = AnimationHelper.log(msg)

    fun logError(e: Throwable) = AnimationHelper.logError(e)

    fun showToast(context: Context, msg: String) = Toast.makeText(context, msg, Toast.LENGTH_SHORT).show()

    /**
     * The same short toast as showToast.
     */
    fun showMessage(context: Context, msg: String) = showToast(context, msg)

    fun showErrorDialog(activity: Activity, title: String, msg: String, onOk: () -> Unit) =
        showDialog(activity, title, msg, onOk)

    fun showConfirmDialog(
        activity: Activity,
        title: String,
        message: CharSequence,
        onPositive: () -> Unit,
        onNegative: () -> Unit,
        positiveText: Int = R.string.ok,
        negativeText: Int = R.string.cancel
    ) {
        // Either button also dismisses the dialog; the labels default to the app's ok and cancel
        // strings.
        AlertDialog.Builder(activity).setTitle(title).setMessage(message)
            .setPositiveButton(positiveText) { _, _ -> onPositive() }
            .setNegativeButton(negativeText) { _, _ -> onNegative() }
            .show()
    }

    /** True while the fragment is added and its view alive. */
    fun isFragmentActive(fragment: Fragment): Boolean = fragment.isAdded && fragment.view != null

    fun isPermitted(fragment: Fragment): Boolean = isFragmentActive(fragment)

    fun navigate(fragment: Fragment, directions: NavDirections) {
        // Skipped once the fragment has left its host or lost its view, so a delayed callback
        // cannot navigate from a screen that is gone.
        if (isFragmentActive(fragment)) fragment.findNavController().navigate(directions)
    }

    /** The network state, read from ConnectivityManager. */
    @Suppress("DEPRECATION")
    fun isConnected(context: Context): Boolean {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network the info is null, which counts as not connected.
        return manager.activeNetworkInfo?.isConnected == true
    }

    fun getGameTitle(context: Context): String = context.getString(R.string.app_name_ashta_chemma_single_line_format)

    /**
     * The game's title string set in bold.
     */
    fun buildTitleText(context: Context): CharSequence = SpannableStringBuilder().bold { append(getGameTitle(context)) }

    fun formatCoins(coins: String): String = formatNumber(coins)

    /** A plain round avatar: green for the player, blue for an opponent. */
    fun getAvatarDrawable(name: String, isSelf: Boolean): Drawable = GradientDrawable().apply {
        shape = GradientDrawable.OVAL
        setColor(if (isSelf) 0xFF2E7D32.toInt() else 0xFF1565C0.toInt())
        // The intrinsic size is 96 by 96 pixels.
        setSize(96, 96)
    }

    fun animatePulse(view: View, duration: Long, pivotX: Float, pivotY: Float) {
        // Shrinks to 85% and grows back endlessly; pivots are fractions of the view's own size, so
        // 0.5f, 0.5f pulses about its centre.
        view.startAnimation(ScaleAnimation(
            1f, 0.85f, 1f, 0.85f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY
        ).apply {
            this.duration = duration
            repeatCount = Animation.INFINITE
            repeatMode = Animation.REVERSE
        })
    }

    @Suppress("DEPRECATION")
    fun setFullScreen(context: Context, fullScreen: Boolean) {
        // A context that is not an Activity leaves every window unchanged.
        val window = (context as? Activity)?.window ?: return
        if (fullScreen) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
        else window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
    }

    fun setKeepScreenOn(activity: Activity, keepOn: Boolean) {
        if (keepOn) activity.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        else activity.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun applyWindowFlags(activity: Activity, forGame: Boolean) {
        // A game screen keeps the display awake and goes full screen; leaving it clears both
        // flags.
        setKeepScreenOn(activity, forGame)
        setFullScreen(activity, forGame)
    }

    /**
     * The same as calling toCallback on the lambda: (isSuccessful, body), or (false, null) when
     * the call fails.
     */
    fun <T> toCallback(onResult: (Boolean, T?) -> Unit): Callback<T> = onResult.toCallback()
}

@Suppress("DEPRECATION")
fun hideSystemUi(view: View) {
    // Sticky immersive mode hides the status and navigation bars; a swipe shows them briefly
    // before they hide again.
    view.systemUiVisibility = (View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY or View.SYSTEM_UI_FLAG_FULLSCREEN
            or View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or View.SYSTEM_UI_FLAG_LAYOUT_STABLE)
}

/** Whether a player is signed in. */
fun isConnected(context: Context): Boolean = FirebaseAuth.getInstance().currentUser != null

/**
 * One OK button only; closing the dialog by back or an outside tap does not call onOk.
 */
fun showDialog(activity: Activity, title: String, msg: String, onOk: () -> Unit) {
    AlertDialog.Builder(activity).setTitle(title).setMessage(msg)
        .setPositiveButton(R.string.ok) { _, _ -> onOk() }
        .show()
}

/**
 * The same test as UiUtils.isFragmentActive.
 */
fun isFragmentSafe(fragment: Fragment): Boolean = UiUtils.isFragmentActive(fragment)
