package app.ludo.common.util

import androidx.fragment.app.Fragment
import com.rr.ludoclassical.utils.UiUtils
import ludo.game.core.model.PlayerInfo
import retrofit2.Call
import retrofit2.Callback
import retrofit2.Response
import java.util.Locale

/** "1234567" → "1,234,567"; text that is not a whole number comes back as it is. */
fun formatNumber(s: String): String {
    // Text is trimmed only for parsing; text that does not parse is returned untrimmed.
    val n = s.trim().toLongOrNull() ?: return s
    // Locale.US keeps comma grouping whatever the device language is.
    return String.format(Locale.US, "%,d", n)
}

fun Fragment.isSafe(): Boolean = UiUtils.isFragmentActive(this)

/** The player's value for a leaderboard title ("coins", "score", "no of kills", "no of wins"). */
fun scoreFor(info: PlayerInfo, title: String): Long = when (title.lowercase(Locale.US)) {
    "coins" -> info.coins
    "score" -> info.score
    "no of kills" -> info.kills
    "no of wins" -> info.wins
    else -> 0
}

/** A Retrofit callback calling this with (response.isSuccessful, body), or (false, null) on a failure. */
fun <T> ((Boolean, T?) -> Unit).toCallback(): Callback<T> {
    val block = this
    return object : Callback<T> {
        override fun onResponse(call: Call<T>, response: Response<T>) {
            // A non-2xx reply still reaches the block, with false and a null body.
            block(response.isSuccessful, response.body())
        }

        override fun onFailure(call: Call<T>, t: Throwable) {
            // The Throwable is not passed on; callers see only (false, null).
            block(false, null)
        }
    }
}
