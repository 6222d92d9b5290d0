// Stand-in for the internet-availability checker: reports ConnectivityManager's state to listeners.
package com.treebo.internetavailabilitychecker

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Build

@Suppress("DEPRECATION")
class InternetAvailabilityChecker private constructor(context: Context) {

    private val appContext: Context = context.applicationContext
    private val listeners = ArrayList<InternetConnectivityListener>()

    private val receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val connected = currentInternetAvailabilityStatus
            listeners.toList().forEach { it.onInternetConnectivityChanged(connected) }
        }
    }

    init {
        val filter = IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION)
        if (Build.VERSION.SDK_INT >= 33) {
            appContext.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
        } else {
            appContext.registerReceiver(receiver, filter)
        }
    }

    /** Whether the active network is connected, read afresh on each call. */
    val currentInternetAvailabilityStatus: Boolean
        get() {
            val manager = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager?
            return manager?.activeNetworkInfo?.isConnected == true
        }

    /** Adds [listener] and tells it the current state at once. */
    fun addInternetConnectivityListener(listener: InternetConnectivityListener) {
        if (listener !in listeners) listeners.add(listener)
        listener.onInternetConnectivityChanged(currentInternetAvailabilityStatus)
    }

    fun removeInternetConnectivityChangeListener(listener: InternetConnectivityListener) {
        listeners.remove(listener)
    }

    companion object {
        private var instance: InternetAvailabilityChecker? = null

        /** Makes the instance for this application; a new application gets a new one. */
        @JvmStatic
        fun init(context: Context): InternetAvailabilityChecker =
            instance?.takeIf { it.appContext == context.applicationContext }
                ?: InternetAvailabilityChecker(context).also { instance = it }

        @JvmStatic
        fun getInstance(): InternetAvailabilityChecker = checkNotNull(instance) {
            "InternetAvailabilityChecker.init(context) must run first"
        }
    }
}
