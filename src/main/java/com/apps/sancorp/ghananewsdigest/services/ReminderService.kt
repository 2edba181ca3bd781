/*
 * Posts a reminder notification when a dispatcher job finds the user has been away too long.
 * onStartJob moves the work to a background thread. checkReminder compares the current time with
 * the stored last-seen time, picks a generic or name-addressed message by the anonymous flag, then
 * reports the job finished.
 */
package com.apps.sancorp.ghananewsdigest.services

import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.PushUtils
import com.apps.sancorp.ghananewsdigest.utils.TimeUtils
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import java.util.Calendar

class ReminderService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        // The check runs off the main thread because onStartJob is called on it; returning true
        // tells the dispatcher the job is still in progress until checkReminder finishes it.
        Thread{
            checkReminder(job)
        }.start()
        return true
    }

    override fun onStopJob(job: JobParameters): Boolean {
        // Returning false means a job stopped early is not rescheduled.
        return false
    }

    private fun checkReminder(job: JobParameters){
        try {
            val now = Calendar.getInstance().timeInMillis
            val lastSeen = PrefsManager(applicationContext).getLastSeen()
            val diff = TimeUtils.getTimeRemaining(now, lastSeen)
            // Only a gap above 15, as measured by TimeUtils.getTimeRemaining, triggers a
            // notification; otherwise the job ends without one.
            if (diff > 15){
                if (PrefsManager(applicationContext).isAnonymous()){
                    PushUtils.showNotification(this,"Hello", "It's been a while since you read some news.\n" +
                            "Checkout the news headlines today")
                }else{
                    PushUtils.showNotification(this,"Hey "+PrefsManager(applicationContext).getName(), "It's been a while since we heard from you.\n" +
                            "Checkout the news headlines today")
                }
            }
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
        jobFinished(job, false)
    }

}
