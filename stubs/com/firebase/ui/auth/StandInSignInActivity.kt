// Stand-in for FirebaseUI Auth's sign-in screen: signs a new local player in and returns RESULT_OK.
package com.firebase.ui.auth

import android.app.Activity
import android.os.Bundle
import com.google.firebase.auth.FirebaseAuth

class StandInSignInActivity : Activity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        FirebaseAuth.getInstance().signInLocal(this)
        setResult(RESULT_OK)
        finish()
    }
}
