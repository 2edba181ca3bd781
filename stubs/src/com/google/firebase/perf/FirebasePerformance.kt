// Stand-in for Firebase Performance (not served): traces measure their time and log it.
package com.google.firebase.perf

import com.google.firebase.perf.metrics.Trace

class FirebasePerformance private constructor() {

    fun newTrace(name: String) = Trace(name)

    companion object {
        private val instance = FirebasePerformance()

        fun getInstance() = instance
    }
}
