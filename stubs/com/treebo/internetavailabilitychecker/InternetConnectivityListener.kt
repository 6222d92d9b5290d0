// Stand-in for the internet-availability checker's listener interface.
package com.treebo.internetavailabilitychecker

interface InternetConnectivityListener {
    fun onInternetConnectivityChanged(isConnected: Boolean)
}
