/*
 * Tests that the ReminderService job posts a usage reminder only when the last-seen time is more
 * than 15 days back, and that the reminder greets the user by name unless the user is anonymous.
 * runJob stores that last-seen time and starts the job as the dispatcher would. It then joins the
 * threads the job started and asserts that the service stopped itself, so every assertion sees a
 * finished job.
 */
package com.apps.sancorp.ghananewsdigest.services

import android.app.Notification
import android.app.NotificationManager
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.firebase.jobdispatcher.JobParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

class ReminderServiceTest : AppTest() {

    private val notifications by lazy { shadowOf(app.getSystemService(NotificationManager::class.java)) }

    /** Runs the job as the dispatcher does, and lets the thread it starts (an unnamed Thread) finish. */
    private fun runJob(daysAway: Long) {
        // One hour is added past the whole days. With 15 days and an hour away there is still no
        // reminder, so the count must pass 15 whole days.
        PrefsManager(app).setLastSeen(Calendar.getInstance().timeInMillis - TimeUnit.DAYS.toMillis(daysAway) - TimeUnit.HOURS.toMillis(1))
        // Snapshot of the threads alive before the job. Afterwards, the new threads with default
        // "Thread-" names are joined for up to 10 s each.
        val running = Thread.getAllStackTraces().keys
        val service = Robolectric.buildService(ReminderService::class.java).create().get()
        service.onStartJob(JobParameters("reminder"))
        (Thread.getAllStackTraces().keys - running).filter { it.name.startsWith("Thread-") }.forEach { it.join(10_000) }
        assertTrue("the job is finished", shadowOf(service).isStoppedBySelf)
    }
    private fun Notification.text(key: String) = extras.getCharSequence(key).toString()

    @Test
    fun remindsOnlyAfterMoreThanFifteenDaysAway() {
        val prefs = PrefsManager(app).apply { setName("Ama"); setAnonymous(false) }
        runJob(15)
        assertTrue(notifications.allNotifications.isEmpty())

        runJob(16)
        // single() also fails if the 15-day run had posted anything.
        val reminder = notifications.allNotifications.single()
        assertEquals("usage_reminder", reminder.channelId)
        assertEquals("Hey Ama", reminder.text(Notification.EXTRA_TITLE))
        assertTrue(reminder.text(Notification.EXTRA_TEXT).startsWith("It's been a while since we heard from you."))
        assertEquals(Home::class.java.name, shadowOf(reminder.contentIntent).savedIntent.component?.className)

        // Notifications are not cleared between runs, so single() here expects the 40-day
        // reminder, with the generic greeting, to replace the earlier one.
        prefs.setAnonymous(true)
        runJob(40)
        assertEquals("Hello", notifications.allNotifications.single().text(Notification.EXTRA_TITLE))
    }
}
