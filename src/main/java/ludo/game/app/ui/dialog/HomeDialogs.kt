/*
 * Small home-screen dialogs built on the platform AlertDialog. Each one is shown over a
 * ContainerActivity and reads or changes state through its viewModel. The coin dialogs go through
 * playerInfo and addCoins, and the mode and bet pickers pass the chosen number to a callback. The
 * rating button opens the store page with ACTION_VIEW. The profile view checks sign-in before it
 * builds anything. None of them keeps the dialog it shows; show returns it to the caller.
 */
package ludo.game.app.ui.dialog

import android.app.AlertDialog
import android.content.Intent
import android.net.Uri
import android.view.Gravity
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.config.GlideApp

/** Free coins: [freeCoins] false says the player lacks the 500 coins that online play needs. */
class CoinsDialog(private val activity: ContainerActivity, private val freeCoins: Boolean) {
    /**
     * The flag only picks the message text; either way the positive button adds FREE_COINS.
     */
    fun show(): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.get_coins)
        .setMessage(if (freeCoins) R.string.free_coins_msg else R.string.low_coins_msg)
        .setPositiveButton(R.string.collect_coins) { _, _ -> activity.viewModel.addCoins(FREE_COINS) }
        .setNegativeButton(R.string.cancel, null)
        .show()

    companion object {
        const val FREE_COINS = 500
    }
}

/** The bets the player's coins cover; the chosen one goes to [onBet]. */
class CoinsRewardDialog(private val activity: ContainerActivity, private val onBet: (Int) -> Unit) {
    fun show(): AlertDialog {
        val coins = activity.viewModel.playerInfo.value?.coins ?: 0
        // Only bets the balance covers are offered, e.g. 1200 coins leaves 500 and 1000. Under 500
        // the list is empty and only Cancel remains. A missing record counts as 0 coins.
        val bets = listOf(500, 1000, 2500, 5000, 10000).filter { it <= coins }
        return AlertDialog.Builder(activity)
            .setTitle(R.string.choose_bet)
            .setItems(bets.map { "$it coins" }.toTypedArray()) { _, which -> onBet(bets[which]) }
            .setNegativeButton(R.string.cancel, null)
            .show()
    }
}

/** Asks the player to rate the game; its button opens the store page. */
class ExitDialog(private val activity: ContainerActivity) {
    fun show(): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.rate_title)
        .setMessage(R.string.rate_msg)
        .setPositiveButton(R.string.rate) { _, _ ->
            val page = "https://play.google.com/store/apps/details?id=" + activity.getString(R.string.package_name)
            activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(page)))
        }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** Asks for 2, 3 or 4 players on one phone. */
class GameModeDialog(private val activity: ContainerActivity, private val onChosen: (Int) -> Unit) {
    fun show(): AlertDialog = AlertDialog.Builder(activity)
        .setTitle(R.string.choose_players)
        .setItems(arrayOf("2 players", "3 players", "4 players")) { _, which -> onChosen(which + 2) }
        .setNegativeButton(R.string.cancel, null)
        .show()
}

/** The player's profile, or sign-in for a player who is signed out. */
class ProfileNavigator(private val activity: ContainerActivity) {
    fun navigate() {
        val viewModel = activity.viewModel
        // A signed-out player goes to sign-in and sees no dialog; a missing record also shows
        // nothing.
        if (!viewModel.isSignedIn()) {
            activity.startSignIn()
            return
        }
        val info = viewModel.playerInfo.value ?: return
        val picture = ImageView(activity)
        GlideApp.with(activity).load(viewModel.profileImageUri.value)
            .placeholder(R.drawable.ic_user).circleCrop().into(picture)
        val details = TextView(activity).apply {
            text = activity.getString(
                R.string.profile_details, info.coins, info.score, info.kills, info.wins
            )
            gravity = Gravity.CENTER
        }
        val layout = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            // The 160 by 160 size is in pixels, not dp.
            addView(picture, LinearLayout.LayoutParams(160, 160).apply { gravity = Gravity.CENTER })
            addView(details)
        }
        AlertDialog.Builder(activity).setTitle(viewModel.playerName.value).setView(layout)
            .setPositiveButton(R.string.ok, null).show()
    }
}
