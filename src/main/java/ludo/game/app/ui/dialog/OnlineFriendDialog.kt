/*
 * Friend-table dialog in which both buttons make an asynchronous call through TableRepository. On
 * a good answer it closes the dialog and passes the table code to onChosen. Create trusts the
 * server's code and marks this player host. Join first checks the typed code locally, then asks
 * the server whether the table has a free seat. Failures and refusals only show a toast and leave
 * the dialog open for another try.
 */
package ludo.game.app.ui.dialog

import android.widget.Button
import android.widget.EditText
import androidx.appcompat.app.AlertDialog
import app.ludo.common.data.model.ApiResponse
import app.ludo.common.util.toCallback
import com.rr.ludoclassical.R
import com.rr.ludoclassical.arch.activity.ContainerActivity
import com.rr.ludoclassical.utils.UiUtils
import ludo.game.app.data.remote.TableRepository

/**
 * Play with a friend: "Create table" makes a table with a fresh 5-digit code (host), "Join" checks
 * a typed code. [onChosen] gets the code and whether this player is the host.
 */
class OnlineFriendDialog(
    private val activity: ContainerActivity,
    private val onChosen: (roomId: Int, isHost: Boolean) -> Unit
) {

    fun show() {
        val view = activity.layoutInflater.inflate(R.layout.dialog_online_friend, null)
        val dialog = AlertDialog.Builder(activity)
            .setTitle(R.string.friend_dialog_title)
            .setView(view)
            .setNegativeButton(R.string.cancel, null)
            .create()
        val repository = TableRepository.getInstance()
        val userId = activity.viewModel.userId

        view.findViewById<Button>(R.id.createTableB).setOnClickListener {
            // A failed call and an answer without data both end in the same toast.
            val onCreated: (Boolean, ApiResponse<Int>?) -> Unit = { success, response ->
                val code = response?.data
                if (success && code != null) choose(dialog, code, true)
                else UiUtils.showToast(activity, activity.getString(R.string.friend_create_failed))
            }
            repository.createTable(
                userId,
                activity.viewModel.playerName.value,
                activity.viewModel.profileImageUri.value?.toString()
            ).enqueue(onCreated.toCallback())
        }

        view.findViewById<Button>(R.id.joinTableB).setOnClickListener {
            val text = view.findViewById<EditText>(R.id.tableCodeET).text.toString().trim()
            val code = text.toIntOrNull()
            // Exactly five characters that parse as an Int pass, e.g. 12345; 1234 or 12a45 stop
            // here without a server call.
            if (text.length != 5 || code == null) {
                UiUtils.showToast(activity, activity.getString(R.string.friend_invalid_code))
                return@setOnClickListener
            }
            val onChecked: (Boolean, ApiResponse<Boolean>?) -> Unit = { success, response ->
                if (success && response?.data == true) choose(dialog, code, false)
                else UiUtils.showToast(activity, activity.getString(R.string.friend_invalid_code))
            }
            repository.joinTable(userId, code).enqueue(onChecked.toCallback())
        }
        dialog.show()
    }

    private fun choose(dialog: AlertDialog, code: Int, isHost: Boolean) {
        // A late answer after Cancel, or a second answer from a repeated tap, finds the dialog
        // closed and does nothing, so onChosen is not called again.
        if (!dialog.isShowing) return
        dialog.dismiss()
        onChosen(code, isHost)
    }
}
