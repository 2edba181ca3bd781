/*
 * Schedules two recurring background jobs through Firebase JobDispatcher: a cleanup job tagged
 * "vacuum" and a reminder job tagged "reminder". PrefsManager flags ensure each is scheduled once
 * per install, and the public scheduledCleanUp and scheduledReminder are the entry points for
 * this. Both jobs run roughly every 12 hours, need a network, and survive a reboot. stopJob
 * cancels either job by its tag.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.content.Context
import android.text.format.DateUtils

import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.services.ReminderService
import com.apps.sancorp.ghananewsdigest.services.VacuumJobService
import com.firebase.jobdispatcher.Constraint
import com.firebase.jobdispatcher.FirebaseJobDispatcher
import com.firebase.jobdispatcher.GooglePlayDriver
import com.firebase.jobdispatcher.Lifetime
import com.firebase.jobdispatcher.RetryStrategy
import com.firebase.jobdispatcher.Trigger

import java.util.Calendar
import java.util.concurrent.TimeUnit

object JobUtils {

    fun scheduleCleanUpJob(context: Context) {

        v("lets schedule")

        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))

        val service = VacuumJobService::class.java

        // In seconds, the window runs from 43200 to 44100, so the job fires between 12 hours and
        // 12 hours 15 minutes after the previous run.
        val TIME_WINDOW = TimeUnit.MINUTES.toSeconds(15).toInt()
        val TIME_RUN = TimeUnit.HOURS.toSeconds(12).toInt()
        get12Midnight()

        val myJob = dispatcher.newJobBuilder()
                // the Service that will be used to execute the job
                .setService(service)
                // a unique, arbitrary string used to identify this job
                .setTag("vacuum")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(TIME_RUN, TIME_RUN + TIME_WINDOW))
                .setLifetime(Lifetime.FOREVER) // persist past a device reboot
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build()

        // mustSchedule throws if the dispatcher cannot schedule the job, and the throw reaches the
        // caller.
        dispatcher.mustSchedule(myJob)
    }

    /**
     * Builds the same trigger, lifetime, retry and network settings as the cleanup job, but runs
     * ReminderService under its own tag. Because of setReplaceCurrent, scheduling it again
     * replaces any existing "reminder" job.
     */
    private fun scheduleReminderJob(context: Context) {

        v("lets reminder schedule")

        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))

        val service = ReminderService::class.java

        val TIME_RUN = TimeUnit.HOURS.toSeconds(12).toInt()
        val TIME_WINDOW = TimeUnit.MINUTES.toSeconds(15).toInt()

        val myJob = dispatcher.newJobBuilder()
                // the Service that will be used to execute the job
                .setService(service)
                // a unique, arbitrary string used to identify this job
                .setTag("reminder")
                .setRecurring(true)
                .setTrigger(Trigger.executionWindow(TIME_RUN, TIME_RUN + TIME_WINDOW))
                .setLifetime(Lifetime.FOREVER) // persist past a device reboot
                .setReplaceCurrent(true)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setConstraints(Constraint.ON_ANY_NETWORK)
                .build()

        dispatcher.mustSchedule(myJob)
    }

    /**
     * The default tag cancels the cleanup job. Pass "reminder" to cancel the reminder job instead.
     */
    fun stopJob(context: Context, tag: String = "vacuum") {
        val dispatcher = FirebaseJobDispatcher(GooglePlayDriver(context))
        dispatcher.cancel(tag)
    }

    fun scheduledCleanUp(context: Context) {
        val prefsManager = PrefsManager(context)
        // The flag is set after scheduling, so if scheduling throws, later calls try again.
        if (!prefsManager.getHasStartedCleanService()) {
            scheduleCleanUpJob(context)
            prefsManager.setHasStartedCleanService(true)
        }
    }

    /**
     * Sets the last-seen time to now only when the stored value falls on a day other than today.
     * Then, as scheduledCleanUp does for cleanup, it schedules the reminder job once and records
     * the flag afterwards.
     */
    fun scheduledReminder(context: Context) {

        val prefsManager = PrefsManager(context)

        if (!DateUtils.isToday(prefsManager.getLastSeen()))
            prefsManager.setLastSeen(Calendar.getInstance().timeInMillis)

        if (!prefsManager.getHasStartedReminderService()) {
            scheduleReminderJob(context)
            prefsManager.setHasStartedReminderService(true)
        }
    }

    /**
     * Returns today's local midnight as epoch seconds, by zeroing the minutes and seconds and
     * setting the 12-hour clock to 0 AM. Milliseconds are left as they were, and the truncation in
     * toSeconds removes them.
     */
    private fun get12Midnight(): Int {
        val calendar = Calendar.getInstance()
        calendar.timeInMillis = System.currentTimeMillis()
        calendar.set(Calendar.SECOND, 0)
        calendar.set(Calendar.MINUTE, 0)
        calendar.set(Calendar.HOUR, 0)
        calendar.set(Calendar.AM_PM, Calendar.AM)
        return TimeUnit.MILLISECONDS.toSeconds(calendar.timeInMillis).toInt()
    }
}
