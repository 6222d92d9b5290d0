// Stand-in for Firebase Remote Config: answers only the defaults read from a res/xml defaults file.
package com.google.firebase.remoteconfig

import android.content.Context
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor() {

    private val defaults = HashMap<String, String>()

    /** Reads `<defaultsMap><entry><key/><value/></entry>...</defaultsMap>` from [xmlResId]. */
    fun setDefaultsAsync(context: Context, xmlResId: Int): Task<Void?> {
        val parser = context.resources.getXml(xmlResId)
        try {
            var tag: String? = null
            var key: String? = null
            var value: String? = null
            var event = parser.eventType
            while (event != XmlPullParser.END_DOCUMENT) {
                when (event) {
                    XmlPullParser.START_TAG -> {
                        tag = parser.name
                        if (tag == "entry") {
                            key = null
                            value = null
                        }
                    }
                    XmlPullParser.TEXT -> when (tag) {
                        "key" -> key = parser.text.trim()
                        "value" -> value = parser.text.trim()
                    }
                    XmlPullParser.END_TAG -> {
                        if (parser.name == "entry" && key != null) defaults[key] = value ?: ""
                        tag = null
                    }
                }
                event = parser.next()
            }
        } finally {
            parser.close()
        }
        return Tasks.forResult<Void?>(null)
    }

    /**
     * Only the text "true", in any case, gives true here, unlike Firebase Remote Config, which
     * also takes values such as "1", "yes" or "on"; a missing key gives false in both.
     */
    fun getBoolean(key: String): Boolean = defaults[key].equals("true", ignoreCase = true)

    fun getString(key: String): String = defaults[key] ?: ""

    fun isEnabled(key: String): Boolean = getBoolean(key)

    companion object {
        private val instance = FirebaseRemoteConfig()

        @JvmStatic
        fun getInstance(): FirebaseRemoteConfig = instance
    }
}
