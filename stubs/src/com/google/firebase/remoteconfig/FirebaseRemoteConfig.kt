// Stand-in for Firebase Remote Config (not served): the defaults come from the app's XML resource;
// the config service is not rebuilt, so a fetch completes with no values and defaults stay in force.
package com.google.firebase.remoteconfig

import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.firebase.FirebaseApp
import org.xmlpull.v1.XmlPullParser

class FirebaseRemoteConfig private constructor(private val app: FirebaseApp) {
    private val defaults = HashMap<String, String>()

    /** Developer mode only changes how often fetches may go out, and none does here. */
    fun setConfigSettings(settings: FirebaseRemoteConfigSettings) {
    }

    /** Reads <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>. */
    fun setDefaults(resourceId: Int) {
        val parser = app.applicationContext.resources.getXml(resourceId)
        var tag: String? = null
        var key: String? = null
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            when (parser.eventType) {
                XmlPullParser.START_TAG -> tag = parser.name
                XmlPullParser.END_TAG -> tag = null
                XmlPullParser.TEXT -> when (tag) {
                    "key" -> key = parser.text
                    "value" -> key?.let { defaults[it] = parser.text }
                }
            }
        }
        parser.close()
    }

    fun fetch(cacheExpirationSeconds: Long): Task<Void> = Tasks.forResult(null)

    /** Nothing is ever fetched, so there is nothing to activate. */
    fun activateFetched() = false

    fun getString(key: String) = defaults[key] ?: ""

    companion object {
        private var instance: FirebaseRemoteConfig? = null

        @Synchronized
        fun getInstance(): FirebaseRemoteConfig {
            val app = FirebaseApp.getInstance()
            if (instance?.app !== app) instance = FirebaseRemoteConfig(app)
            return instance!!
        }
    }
}
