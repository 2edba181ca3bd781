// Stand-in for Firebase Performance (not served): a named trace that logs its elapsed time on stop.
package com.google.firebase.perf.metrics

import android.util.Log

class Trace internal constructor(private val name: String) {
    private var startNanos = 0L

    fun start() {
        startNanos = System.nanoTime()
    }

    fun stop() {
        Log.d("FirebasePerformance", "Trace $name: ${(System.nanoTime() - startNanos) / 1_000_000} ms")
    }
}
