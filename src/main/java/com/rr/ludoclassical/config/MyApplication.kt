/*
 * Starts the app: on process creation it asks Firebase Instance ID for the registration token,
 * then initializes analytics and the app bootstrap. The token request completes later on a shared
 * listener, which logs and forwards the token to TokenManager or logs the failure.
 */
package com.rr.ludoclassical.config

import android.app.Application
import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task
import com.google.firebase.iid.FirebaseInstanceId
import com.google.firebase.iid.InstanceIdResult
import common.core.app.analytics.setup.AnalyticsBootstrap
import ludo.game.core.util.AnimationHelper
import common.core.app.token.TokenManager
import common.startup.boot.AppBootstrap

class MyApplication : Application() {

    private fun requestFcmToken() {
        val instanceId = FirebaseInstanceId.getInstance()
        // This call returns at once, so the token reaches TokenListener.onComplete only after both
        // bootstrap calls in onCreate have already run.
        instanceId.instanceId.addOnCompleteListener(TokenListener.instance)
    }

    override fun onCreate() {
        super.onCreate()
        requestFcmToken()
        AnalyticsBootstrap.instance.init(this)
        AppBootstrap.init(this)
    }

    /**
     * Logs the fetched token and passes it to [TokenManager]; logs the error if the request failed.
     */
    private class TokenListener<TResult> : OnCompleteListener<InstanceIdResult> {
        companion object {
            val instance = TokenListener<Any>()
        }

        override fun onComplete(task: Task<InstanceIdResult>) {
            if (!task.isSuccessful) {
                AnimationHelper.instance.logError(task.exception!!)
                return
            }
            // A null result gives a null token, which is still passed to updateToken.
            val token: String? = task.result?.token
            AnimationHelper.instance.log(" token : $token")
            TokenManager.getInstance().updateToken(token)
        }

    }
}
