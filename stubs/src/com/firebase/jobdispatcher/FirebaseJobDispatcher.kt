// Stand-in for Firebase JobDispatcher (not served): hands jobs to the driver, which only records them.
package com.firebase.jobdispatcher

import android.content.Context

class FirebaseJobDispatcher(private val driver: GooglePlayDriver) {

    fun newJobBuilder() = Job.Builder()

    fun mustSchedule(job: Job) = driver.schedule(job)

    /**
     * Returns nothing here, where the library gives a result code.
     */
    fun cancel(tag: String) = driver.cancel(tag)
}

/** No Google Play scheduler here: scheduled jobs and cancelled tags are kept for the process. */
class GooglePlayDriver(context: Context) {

    fun schedule(job: Job) {
        synchronized(scheduled) {
            if (job.replaceCurrent || job.tag !in scheduled) scheduled[job.tag] = job
        }
    }

    fun cancel(tag: String) {
        synchronized(scheduled) {
            scheduled.remove(tag)
            cancelled.add(tag)
        }
    }

    companion object {
        val scheduled = LinkedHashMap<String, Job>()
        val cancelled = ArrayList<String>()
    }
}
