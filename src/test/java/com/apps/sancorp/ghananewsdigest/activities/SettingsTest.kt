/*
 * Exercises the Settings preference screen: the vacuum job switch, cache clearing, text size, the
 * three notification switches, and the feedback, share and logout rows. open sets up the activity
 * and returns the MainPreferenceFragment held in the content container. tap clicks a preference's
 * row by key as a user would, and yes confirms the latest AlertDialog. Topic subscribe and
 * unsubscribe calls are seen through the queue that firebase-iid keeps in shared preferences:
 * topicOps reads it, and opsSince waits for new entries after a snapshot and returns them.
 * GooglePlayDriver's scheduled map and cancelled list show the job calls.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Looper
import android.preference.Preference
import android.preference.PreferenceManager
import android.widget.ListView
import androidx.appcompat.app.AlertDialog
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.services.VacuumJobService
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.firebase.FirebaseApp
import com.google.firebase.auth.FirebaseAuth
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

class SettingsTest : AppTest() {

    /**
     * Created on first use rather than when the test instance is built.
     */
    private val dbo by lazy { DatabaseOperations(app) }
    /**
     * JUnit builds one test instance for each test method, so each test gets its own controller,
     * and the logout check reads the same activity that open set up.
     */
    private val controller = Robolectric.buildActivity(Settings::class.java)
    /**
     * The cast fails if anything other than MainPreferenceFragment sits in the content container.
     */
    private fun open() = controller.setup().get().fragmentManager.findFragmentById(android.R.id.content) as Settings.MainPreferenceFragment

    /** A tap on the preference's row in the settings list. */
    private fun Settings.MainPreferenceFragment.tap(key: String) {
        val list = view!!.findViewById<ListView>(android.R.id.list)
        // Finds the adapter position whose Preference has the key and clicks it; first throws when
        // no row matches, so a hidden or renamed preference fails the test.
        list.performItemClick(null, (0 until list.adapter.count).first { (list.adapter.getItem(it) as? Preference)?.key == key }, 0)
    }
    private fun Settings.MainPreferenceFragment.summary(key: String) = findPreference(key).summary.toString()
    private fun yes() = (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
    private fun started() = shadowOf(app).nextStartedActivity

    /** The topic operations firebase-iid stores for Google Play services to carry out (they stay queued here). */
    @Suppress("DEPRECATION")
    private fun topicOps() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid",
            Context.MODE_MULTI_PROCESS).getString("topic_operation_queue", "")!!
    /**
     * opsSince: entries start with a comma, so each comma counted past the snapshot is one new
     * operation. The split then yields an empty first element, which is dropped; ",U!a,U!b" gives
     * ["U!a", "U!b"].
     */
    private fun opsSince(before: String, count: Int): List<String> {
        waitFor("$count topic operations") { topicOps().removePrefix(before).count { it == ',' } >= count }
        return topicOps().removePrefix(before).split(",").drop(1)
    }

    @Test
    fun autoCleanCacheAndTextSize() {
        // The driver's collections are reached through the class and outlive earlier tests, so
        // they are emptied first.
        GooglePlayDriver.scheduled.clear(); GooglePlayDriver.cancelled.clear()
        // A 2500-byte file makes the cache line read 2.5 kB, which counts 1000 bytes to a kB.
        File(app.cacheDir, "preview.jpg").writeBytes(ByteArray(2500))
        val settings = open()
        // Opening the screen with auto clean on schedules the vacuum job.
        assertEquals(VacuumJobService::class.java, GooglePlayDriver.scheduled["vacuum"]?.service)
        // Turning auto clean off removes and cancels the job; turning it on again schedules it
        // anew.
        settings.tap("auto_clean")
        assertFalse("vacuum" in GooglePlayDriver.scheduled)
        assertEquals(listOf("vacuum"), GooglePlayDriver.cancelled)
        settings.tap("auto_clean")
        assertEquals(VacuumJobService::class.java, GooglePlayDriver.scheduled["vacuum"]?.service)

        // The size is on the summary's last line and appears only after the screen opens, hence
        // the wait.
        waitFor("the cache size") { settings.summary("clear_cache").endsWith("\n2.5 kB") }
        settings.tap("clear_cache")
        yes()
        waitFor("the emptied cache") { settings.summary("clear_cache").endsWith("\n0 B") }
        assertEquals(0, app.cacheDir.listFiles()!!.size)

        assertEquals("Normal", settings.summary("article_size"))
        settings.tap("article_size")
        // Idling the main looper lets the list dialog appear before its row is clicked.
        shadowOf(Looper.getMainLooper()).idle()
        (ShadowDialog.getLatestDialog() as android.app.AlertDialog).listView.performItemClick(null, 2, 0)
        waitFor("the new text size") { settings.summary("article_size") == "Large" }
        assertEquals("2", PreferenceManager.getDefaultSharedPreferences(app).getString("article_size", null))
    }

    @Test
    fun notificationSwitchesDropAndRestoreTheirTopics() {
        dbo.setChannels(dbo, listOf(Channel(1, "Coastal Herald", "", "", "https://feeds.standin.example/1/feed", 1)), isSaved = true)
        dbo.setSubscriptions(dbo, arrayListOf("general", "general_news", "channel_news", "coastal_herald_channel", "category_politics"))
        // The flag is set first so the test can see the new-message switch clear it.
        val prefs = PrefsManager(app).apply { setHasLoadedFavCat(true) }
        val settings = open()
        // switch snapshots the queue, taps the row, and requires exactly the listed operations, in
        // this order, to follow.
        fun switch(key: String, vararg ops: String) {
            val before = topicOps()
            settings.tap(key)
            assertEquals(ops.toList(), opsSince(before, ops.size))
        }
        fun subscriptions() = dbo.getSubscriptions(dbo).toSet()

        // U! entries drop a topic and S! entries add one; turning new-message notifications off
        // drops general_news and the category topic.
        switch("notifications_new_message", "U!general_news", "U!category_politics")
        assertEquals(setOf("general", "channel_news", "coastal_herald_channel"), subscriptions())
        // Turning it on restores only general_news; category topics come back through Favourite
        // once the flag below is cleared.
        switch("notifications_new_message", "S!general_news")
        assertEquals(setOf("general", "general_news", "channel_news", "coastal_herald_channel"), subscriptions())
        assertFalse(prefs.getHasLoadedFavCat()) // Favourite subscribes the categories again

        // The channel switch covers channel_news and the saved channel's topic, and it stores
        // false under its own key.
        switch("notifications_subscribed_channel", "U!channel_news", "U!coastal_herald_channel")
        assertEquals(setOf("general", "general_news"), subscriptions())
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("notifications_subscribed_channel", true))
        switch("notifications_subscribed_channel", "S!channel_news", "S!coastal_herald_channel")
        assertEquals(setOf("general", "general_news", "channel_news", "coastal_herald_channel"), subscriptions())

        // The digest switch touches only the general topic.
        switch("digest_notification", "U!general")
        assertEquals(setOf("general_news", "channel_news", "coastal_herald_channel"), subscriptions())
        switch("digest_notification", "S!general")
        assertTrue("general" in subscriptions())
    }

    @Test
    fun feedbackShareAndLogout() {
        val mail = ComponentName("mail.example", "mail.example.Compose")
        // A mail activity is registered for SENDTO with a mailto scheme, so the feedback intent
        // resolves to something.
        shadowOf(app.packageManager).addActivityIfNotPresent(mail)
        shadowOf(app.packageManager).addIntentFilterForActivity(mail, IntentFilter(Intent.ACTION_SENDTO).apply {
            addCategory(Intent.CATEGORY_DEFAULT); addDataScheme("mailto")
        })
        // An anonymous Firebase user gives logout a current user to sign out.
        FirebaseAuth.getInstance().signInAnonymously()
        // A logged-in session whose email must show in the logout row's title.
        PrefsManager(app).apply { setLoggedIn(true); setId("user-ama"); setEmail("ama@example.com") }
        dbo.setChannels(dbo, listOf(Channel(1, "Coastal Herald", "", "", "https://feeds.standin.example/1/feed", 1)), isSaved = true)
        dbo.setSubscriptions(dbo, arrayListOf("general", "coastal_herald_channel"))
        val settings = open()

        settings.tap("send_feedback")
        val feedback = started()
        assertEquals(Intent.ACTION_SENDTO, feedback.action)
        assertArrayEquals(arrayOf("support@feedback.example"), feedback.getStringArrayExtra(Intent.EXTRA_EMAIL))
        assertEquals("Feedback for Digest Android App", feedback.getStringExtra(Intent.EXTRA_SUBJECT))

        settings.tap("share_app")
        val chooser = started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val share = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND, share.action)
        // The share text ends with this package's id as the id query parameter.
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith("?id=com.apps.sancorp.ghananewsdigest"))

        assertEquals("Log out as ama@example.com", settings.findPreference("logout").title)
        val before = topicOps()
        settings.tap("logout")
        yes()
        // Login is started only after logout's work, so the test waits for it.
        waitFor("Login") { shadowOf(app).peekNextStartedActivity() != null }
        val login = started()
        assertEquals(Login::class.java.name, login.component?.className)
        // NEW_TASK together with CLEAR_TASK starts Login in a fresh task with no screens behind
        // it.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, login.flags)
        assertTrue(settings.activity.isFinishing)
        assertNull(FirebaseAuth.getInstance().currentUser)
        assertFalse(PrefsManager(app).isLoggedIn())
        assertEquals("", PrefsManager(app).getId())
        // Every stored topic is unsubscribed; a set is compared because the two operations may be
        // queued in either order.
        assertEquals(setOf("U!general", "U!coastal_herald_channel"), opsSince(before, 2).toSet())
        // Logout also empties the subscriptions and channels tables.
        assertTrue(dbo.getSubscriptions(dbo).isEmpty())
        assertTrue(dbo.getChannels(dbo).isEmpty())
    }
}
