// Stand-in for FirebaseUI Auth: sign-in opens StandInSignInActivity; silent sign-in needs a saved player.
package com.firebase.ui.auth

import android.content.Context
import android.content.Intent
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.auth.AuthResult
import com.google.firebase.auth.FirebaseAuth

class AuthUI private constructor() {

    /** A sign-in provider; the stand-in has only the local player, so it carries nothing. */
    class IdpConfig private constructor() {
        class GoogleBuilder {
            fun build(): IdpConfig = IdpConfig()
        }
    }

    class SignInIntentBuilder internal constructor() {
        /** Every provider leads to the same local sign-in, so the list is not kept. */
        @Suppress("UNUSED_PARAMETER")
        fun setAvailableProviders(providers: List<IdpConfig>): SignInIntentBuilder = this

        /** An explicit intent to [StandInSignInActivity]; needs FirebaseAuth.init to have run. */
        fun build(): Intent {
            val context = checkNotNull(FirebaseAuth.getInstance().appContext) {
                "FirebaseAuth.init(context) must run before sign-in"
            }
            return Intent(context, StandInSignInActivity::class.java)
        }
    }

    fun createSignInIntentBuilder(): SignInIntentBuilder = SignInIntentBuilder()

    /** Succeeds only for a player signed in before (saved), restoring it as the current user. */
    @Suppress("UNUSED_PARAMETER")
    fun silentSignIn(context: Context, providers: List<IdpConfig>): Task<AuthResult> {
        FirebaseAuth.init(context)
        val user = FirebaseAuth.getInstance().currentUser
            ?: return Tasks.forException<AuthResult>(IllegalStateException("No player signed in before"))
        return Tasks.forResult(AuthResult(user))
    }

    companion object {
        private val instance = AuthUI()

        @JvmStatic
        fun getInstance(): AuthUI = instance
    }
}
