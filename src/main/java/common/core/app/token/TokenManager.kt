package common.core.app.token

import android.content.Context
import android.content.SharedPreferences

/** Keeps the push-messaging token in SharedPreferences. */
class TokenManager private constructor() {

    /**
     * Null until init. Until then saves are dropped and getToken answers null.
     */
    private var prefs: SharedPreferences? = null

    fun init(context: Context) {
        prefs = context.getSharedPreferences("push_token", Context.MODE_PRIVATE)
    }

    fun saveToken(token: String) {
        prefs?.edit()?.putString(KEY, token)?.apply()
    }

    /** The token fetched at start; a null token changes nothing. */
    fun updateToken(token: String?) {
        if (token != null) saveToken(token)
    }

    fun getToken(): String? = prefs?.getString(KEY, null)

    companion object {
        private const val KEY = "token"
        private val instance = TokenManager()

        fun getInstance(): TokenManager = instance
    }
}
