/*
 * Handles Firebase Cloud Messaging callbacks: a refreshed registration token is logged and stored
 * through TokenManager, while incoming messages and server-side message deletions are only logged.
 * Each override calls the base implementation before its own step.
 */
package com.rr.ludoclassical.config

import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import ludo.game.core.util.AnimationHelper
import common.core.app.token.TokenManager

class FirebaseMessagingServiceImpl : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
        AnimationHelper.instance.log("on new token : $token")
        TokenManager.getInstance().saveToken(token)
    }

    override fun onMessageReceived(msg: RemoteMessage) {
        super.onMessageReceived(msg)
        // Only the data payload map is logged; any notification part of the message is not read.
        AnimationHelper.instance.log(" onMessageReceived ${msg.data}")
    }

    override fun onDeletedMessages() {
        super.onDeletedMessages()
        AnimationHelper.instance.log("onDeletedMessages call came")
    }
}
