/*
 * Passes app events to Firebase Analytics through one shared instance. init must run first: before
 * it there is no client, so logEvent drops the event.
 */
package common.core.app.analytics.setup

import android.content.Context
import android.os.Bundle
import com.google.firebase.analytics.FirebaseAnalytics

/** Holds the analytics client that the app's events go to. */
class AnalyticsBootstrap private constructor() {

    private var analytics: FirebaseAnalytics? = null

    fun init(context: Context) {
        analytics = FirebaseAnalytics.getInstance(context)
    }

    fun logEvent(name: String, params: Bundle) {
        analytics?.logEvent(name, params)
    }

    companion object {
        val instance = AnalyticsBootstrap()
    }
}
