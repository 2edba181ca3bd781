// Stand-in for Fabric Crashlytics (not served): log lines go to the Android log.
package com.crashlytics.android

import android.util.Log

object Crashlytics {
    /**
     * Only writes to Logcat; Crashlytics keeps the line for the next crash report.
     */
    fun log(msg: String) {
        Log.d("Crashlytics", msg)
    }
}
