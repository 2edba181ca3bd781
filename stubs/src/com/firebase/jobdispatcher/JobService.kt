// Stand-in for Firebase JobDispatcher (not served): the service a job runs in, and the job's parameters.
package com.firebase.jobdispatcher

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class JobService : Service() {

    abstract fun onStartJob(job: JobParameters): Boolean

    abstract fun onStopJob(job: JobParameters): Boolean

    /** The job's work is done: the dispatcher lets the service go. */
    fun jobFinished(job: JobParameters, needsReschedule: Boolean) = stopSelf()

    override fun onBind(intent: Intent?): IBinder? = null
}

class JobParameters(val tag: String)
