/*
 * End-of-game dialog whose setters must run before start, because start reads them once to build
 * the text and button behaviour. After start, dialog stays set. onSelfReady, setOpponentReady and
 * startSession only touch that dialog and do nothing before start.
 */
package ludo.game.core.play.helper

import android.app.Activity
import android.app.AlertDialog
import android.content.DialogInterface
import com.rr.ludoclassical.R

/** The end-of-game dialog: result, "Play again" and "Home". */
class GameSession(private val activity: Activity) {
    /**
     * Never cleared, so it still refers to a dismissed dialog after startSession or Home.
     */
    var dialog: AlertDialog? = null
        private set
    private var mode = ""
    private var selfWon = false
    private var message: String? = null
    private var aiEnabled = false
    private var onGameOver: () -> Unit = {}
    private var onGameStart: () -> Unit = {}

    fun setMode(mode: String) {
        this.mode = mode
    }

    fun setSelfWon(selfWon: Boolean) {
        this.selfWon = selfWon
    }

    /** A result text in place of "won"/"lost" (the offline game names the winning player). */
    fun setMessage(message: String) {
        this.message = message
    }

    fun setAiEnabled(enabled: Boolean) {
        aiEnabled = enabled
    }

    fun setOnGameOver(action: () -> Unit) {
        onGameOver = action
    }

    fun setOnGameStart(action: () -> Unit) {
        onGameStart = action
    }

    fun start() {
        val d = AlertDialog.Builder(activity)
            .setTitle(R.string.core_over)
            .setMessage(message ?: activity.getString(if (selfWon) R.string.core_won else R.string.core_lost))
            .setCancelable(false)
            .setPositiveButton(R.string.core_play_again, null)
            .setNegativeButton(R.string.core_home) { _, _ -> onGameOver() }
            .show()
        // Set after show so that a real multiplayer game keeps the dialog open while waiting.
        d.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener {
            // Offline, or online against the AI, the dialog closes at once. In a real multiplayer
            // game it stays up until startSession dismisses it.
            if (mode != "REAL_MULTI_PLAYER" || aiEnabled) d.dismiss()
            onGameStart()
        }
        dialog = d
    }

    fun onSelfReady() {
        dialog?.setMessage(activity.getString(R.string.core_waiting))
        // The disabled button stops a second tap from calling onGameStart again while waiting.
        dialog?.getButton(DialogInterface.BUTTON_POSITIVE)?.isEnabled = false
    }

    fun setOpponentReady() {
        dialog?.setMessage(activity.getString(R.string.core_opponent_ready))
    }

    fun startSession() {
        dialog?.dismiss()
    }
}
