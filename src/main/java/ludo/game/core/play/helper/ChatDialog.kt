package ludo.game.core.play.helper

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import com.rr.ludoclassical.R
import ludo.game.core.util.chat.ChatEmojis

/** Lists the chat messages; a tap dismisses the dialog and hands the code to [onChat]. */
class ChatDialog(private val activity: Activity, private val onChat: (String) -> Unit) {

    fun show(): Dialog {
        // messages keeps insertion order, so item index i maps back to codes[i].
        val codes = ChatEmojis.messages.keys.toList()
        return AlertDialog.Builder(activity)
            .setTitle(R.string.core_chat)
            .setItems(codes.map { ChatEmojis.messages.getValue(it) }.toTypedArray()) { dialog, i ->
                dialog.dismiss()
                onChat(codes[i])
            }
            .show()
    }
}
