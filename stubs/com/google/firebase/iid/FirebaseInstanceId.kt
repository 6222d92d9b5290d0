// Stand-in for Firebase Instance ID: a token made on the device, kept for the process.
package com.google.firebase.iid

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import java.util.UUID

class FirebaseInstanceId private constructor() {

    /**
     * This stub makes a new token in each process, unlike Firebase, which keeps the token across
     * restarts.
     */
    private val token: String = UUID.randomUUID().toString().replace("-", "")

    /** The device token, handed back through an already completed [Task]. */
    val instanceId: Task<InstanceIdResult>
        get() = Tasks.forResult(InstanceIdResult(token))

    companion object {
        private val instance = FirebaseInstanceId()

        @JvmStatic
        fun getInstance(): FirebaseInstanceId = instance
    }
}
