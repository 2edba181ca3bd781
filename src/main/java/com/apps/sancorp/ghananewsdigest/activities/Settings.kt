/*
 * Builds the settings screen: the activity puts one preference fragment over its content area, and
 * that fragment ties each preference to its effect. Checkbox and switch listeners start or stop
 * clean-up jobs and push-message topic subscriptions, and each topic change is also written to or
 * removed from the local database. Click listeners show confirmation dialogs, share a link, open a
 * feedback email or log out. Logout signs out of both sign-in libraries, unsubscribes every stored
 * topic, empties the database and opens the login screen in a fresh task. The cache size shown in
 * one summary is measured off the main thread and written back on it.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Intent
import android.os.Bundle
import android.preference.CheckBoxPreference
import android.preference.ListPreference
import android.preference.SwitchPreference
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity

import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.JobUtils
import com.apps.sancorp.ghananewsdigest.utils.StorageUtils
import com.apps.sancorp.ghananewsdigest.utils.bulkUnsubscribeFrom
import com.apps.sancorp.ghananewsdigest.utils.fLog
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.negativeButton
import com.apps.sancorp.ghananewsdigest.utils.positiveButton
import com.apps.sancorp.ghananewsdigest.utils.shareLink
import com.apps.sancorp.ghananewsdigest.utils.showDialog
import com.apps.sancorp.ghananewsdigest.utils.subscribeTo
import com.apps.sancorp.ghananewsdigest.utils.unsubscribeFrom
import com.facebook.FacebookSdk
import com.google.firebase.auth.FirebaseAuth

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.email
import org.jetbrains.anko.uiThread

class Settings : AppCompatActivity() {

    /**
     * No layout is inflated; the fragment replaces android.R.id.content directly, and this replace
     * runs on every creation, including when savedInstanceState is not null.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        supportActionBar?.setDisplayHomeAsUpEnabled(true);
        supportActionBar?.title = "Settings"
        fragmentManager
                .beginTransaction()
                .replace(android.R.id.content, MainPreferenceFragment())
                .commit()
    }

    /**
     * The up arrow acts like back, but the call still falls through to the superclass, so its
     * result is what the menu system receives.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Uses the framework android.preference fragment, which is why the activity adds it through
     * fragmentManager. Every listener is set up once in onCreate and reads activity, which is null
     * while the fragment is detached.
     */
    class MainPreferenceFragment : android.preference.PreferenceFragment() {

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            addPreferencesFromResource(com.apps.sancorp.ghananewsdigest.R.xml.preferences)
            // Called every time the screen is built, whatever the auto clean checkbox holds.
            JobUtils.scheduledCleanUp(activity)

            val autoClean = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.auto_clean_key)) as CheckBoxPreference
            autoClean.onPreferenceChangeListener = object : android.preference.Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: android.preference.Preference, o: Any?): Boolean {
                    fLog("auto clean preference changed")
                    // The checkbox passes its new value as a Boolean. The job is stopped in both
                    // branches and scheduled again only when the box is ticked.
                    if (o as Boolean) {
                        JobUtils.stopJob(activity)
                        JobUtils.scheduleCleanUpJob(activity)
                    } else {
                        JobUtils.stopJob(activity)
                    }
                    // Returning true lets the preference store the new value; returning false
                    // would leave the checkbox as it was.
                    return true
                }
            }

            val clearCachePrefs = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.clear_cache_key))
            clearCachePrefs.onPreferenceClickListener = object : android.preference.Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: android.preference.Preference): Boolean {

                    activity.showDialog {
                        setTitle("Delete Cache?")
                        setMessage("Deleting cache will remove all image previews from articles.")
                        positiveButton("YES") {
                            StorageUtils.clearCache(activity)
                            // Measures the cache again after clearing, so the summary shows the
                            // new total instead of the old one.
                            calculateCacheAsync(clearCachePrefs)
                            fLog("clear cache")
                        }
                        negativeButton("NO")
                    }

                    return true
                }
            }

            calculateCacheAsync(clearCachePrefs)

            val articleSize = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.article_size_key)) as ListPreference
            // The first summary is the entry label stored in the list. Later changes go through
            // getFontSize, which maps the raw value and does not read the entry.
            articleSize.summary = articleSize.entry.toString()
            articleSize.onPreferenceChangeListener = object : android.preference.Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: android.preference.Preference, o: Any?): Boolean {
                    // o is the new value string: "2" becomes "Large", and any value outside "0" to
                    // "2" shows "Normal".
                    articleSize.summary = getFontSize(o.toString())
                    fLog("article size preference changed")
                    return true
                }
            }

            val prefs = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.key_send_feedback))
            prefs.onPreferenceClickListener = object : android.preference.Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                    sendFeedback()
                    fLog("send feedback")
                    return true
                }
            }

            val logoutPrefs = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.logout_key))
            val prefsManager = PrefsManager(activity)
            // Anonymous users go straight to the login screen with no prompt, since there is no
            // account to confirm leaving.
            if (prefsManager.isAnonymous()) {
                logoutPrefs.title = "Go to login"
                logoutPrefs.onPreferenceClickListener = object : android.preference.Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                        proceedToLogout()
                        fLog("logout")
                        return true
                    }
                }
            } else {
                // Signed-in users see their email in the title and must confirm in a dialog before
                // proceedToLogout runs.
                logoutPrefs.title = "Log out as " + PrefsManager(activity).getEmail()
                logoutPrefs.onPreferenceClickListener = object : android.preference.Preference.OnPreferenceClickListener {
                    override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                        activity.showDialog {
                            setTitle("Logout?")
                            setMessage("You will loose all unsaved changes when you logout.")
                            positiveButton("YES") {
                                proceedToLogout()
                                fLog("logout")
                            }
                            negativeButton("NO")
                        }
                        return true
                    }
                }
            }

            val sharePrefs = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.share_key))
            sharePrefs.onPreferenceClickListener = object : android.preference.Preference.OnPreferenceClickListener {
                override fun onPreferenceClick(preference: android.preference.Preference): Boolean {
                    fLog("share link")
                    // activity?. skips sharing when the fragment is detached, whereas the dialog
                    // listeners above call activity directly.
                    activity?.shareLink("Read news from your favourite Ghanaian news sources on Ghana News Digest", "https://play.google.com/store/apps/details?id=com.apps.sancorp.ghananewsdigest"
                            , false)
                    return true
                }
            }

            val prefs_top_stories = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.notifications_new_message)) as SwitchPreference
            prefs_top_stories.onPreferenceChangeListener = object : android.preference.Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: android.preference.Preference, o: Any?): Boolean {
                    fLog("top articles notification preference changed")
                    // Turning this on subscribes to the general topic and has the favourite
                    // categories loaded again; turning it off removes the general topic and the saved
                    // category subscriptions, with each topic change mirrored in the database.
                    // The database is null when the fragment is detached, so every database step
                    // below is skipped while the messaging topic change still goes ahead.
                    val database = if (activity != null) getDatabase(activity) else null
                    if (o as Boolean) {

                        // general_news is the top stories topic, which is separate from the
                        // general topic that the digest switch controls.
                        subscribeTo("general_news")
                        database?.setSubscription(database, "general_news")

                        prefsManager.setHasLoadedFavCat(false)

                    } else {
                        unsubscribeFrom("general_news")
                        database?.deleteSubscription(database, "general_news")

                        //to unsubscribe from topics of already added categories
                        val list = database?.getSavedCategorySubscriptions(database)
                        // Only a non-empty list is sent for bulk removal, so an empty or missing
                        // list makes no topic call and no database call.
                        if (list != null && !list.isEmpty()) {
                            bulkUnsubscribeFrom(list)
                            database?.deleteSubscriptions(database, list)
                        }

                    }
                    return true
                }
            }

            val prefs_favourite_sources = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.notifications_subscribed_channel)) as SwitchPreference
            prefs_favourite_sources.onPreferenceChangeListener = object : android.preference.Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: android.preference.Preference, o: Any?): Boolean {
                    fLog("favourite articles notification preference changed")
                    val database = if (activity != null) getDatabase(activity) else null
                    if (o as Boolean) {

                        subscribeTo("channel_news")
                        database?.setSubscription(database, "channel_news")

                        // channels stays null when there is no database, and then the per-channel
                        // loop is skipped and only channel_news is subscribed.
                        var channels: ArrayList<Channel>? = null
                        channels = database?.getChannels(database)
                        if (channels != null) {
                            for (channel in channels) {
                                // Topic names come from the channel name lowercased, trimmed and
                                // with spaces turned to underscores, then suffixed: " Top Stories"
                                // becomes "top_stories_channel".
                                val subscription = "${channel.name.toLowerCase().trim().replace(" ", "_")}_channel"
                                subscribeTo(subscription)
                                // Each channel topic is recorded in the database in the same way
                                // as channel_news.
                                database?.setSubscription(database, subscription)
                            }
                        }
                    } else {
                        unsubscribeFrom("channel_news")
                        database?.deleteSubscription(database, "channel_news")

                        //to unsubscribe from already added channels
                        val list = database?.getSavedChannelSubscriptions(database)
                        if (list != null && !list.isEmpty()) {
                            bulkUnsubscribeFrom(list)
                            database?.deleteSubscriptions(database, list)
                        }
                    }
                    return true
                }
            }

            val prefs_digest = findPreference(getString(com.apps.sancorp.ghananewsdigest.R.string.digest_notification_key)) as SwitchPreference
            prefs_digest.onPreferenceChangeListener = object : android.preference.Preference.OnPreferenceChangeListener {
                override fun onPreferenceChange(preference: android.preference.Preference, o: Any?): Boolean {
                    fLog("digest notification preference changed")
                    val database = if (activity != null) getDatabase(activity) else null
                    // Toggles the general topic and its database row together; unlike the two
                    // switches above, no other topics are touched.
                    if (o as Boolean) {
                        subscribeTo("general")
                        database?.setSubscription(database, "general")
                    } else {
                        unsubscribeFrom("general")
                        database?.deleteSubscription(database, "general")
                    }
                    return true
                }
            }

        }

        /**
         * Maps a stored list value to the label shown in the summary, e.g. "0" gives "Small" and
         * "1" gives "Normal". Any other string, including an empty one, falls through to "Normal".
         */
        private fun getFontSize(value: String): String {
            when (value) {
                "0" -> return "Small"
                "1" -> return "Normal"
                "2" -> return "Large"
            }
            return "Normal"
        }

        /**
         * Does nothing while detached. The cache is measured on a background thread through
         * StorageUtils, and the formatted size is then written on the UI thread. Both the clear
         * cache dialog and the first setup call this.
         */
        fun calculateCacheAsync(clearCachePrefs: android.preference.Preference) {
            if (activity != null) {
                // The summary is set on the main thread before the size is worked out, so the
                // "calculating" text appears while the cache is measured.
                clearCachePrefs.summary = getString(com.apps.sancorp.ghananewsdigest.R.string.clear_cache_summary) + "\n" + getString(com.apps.sancorp.ghananewsdigest.R.string.calculating)
                doAsync {
                    val formattedSize = StorageUtils.humanReadableByteCount(StorageUtils.getTotalCacheSize(activity), true)
                    uiThread {
                        // The result can arrive after the fragment has left its activity. Any
                        // exception from getString or from setting the summary is dropped, which
                        // leaves the calculating text in place.
                        try {
                            clearCachePrefs.summary = getString(com.apps.sancorp.ghananewsdigest.R.string.clear_cache_summary) + "\n" + formattedSize
                        } catch (e: Exception) {
                        }
                    }
                }
            }
        }

        /**
         * Runs sign-out and local clean-up in a fixed order, then moves to the login screen. Both
         * logout paths call it: anonymous users directly, signed-in users after confirming.
         */
        fun proceedToLogout() {

            try {
                // Facebook and Firebase sign-out sit in separate try blocks, so a failure in one
                // still lets the other run and lets the local clean-up below go ahead.
                FacebookSdk.sdkInitialize(activity)
                com.facebook.login.LoginManager.getInstance().logOut()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }
            try {
                FirebaseAuth.getInstance().signOut()
            } catch (e: java.lang.Exception) {
                e.printStackTrace()
            }

            PrefsManager(activity).logout()

            //clear stored subscriptions and tables
            val databaseOperations = DatabaseOperations(activity)
            // Every stored topic is read and unsubscribed, with its row deleted one at a time.
            // Only after that are all tables emptied.
            val list = databaseOperations.getSubscriptions(databaseOperations)
            for (item in list) {
                unsubscribeFrom(item)
                databaseOperations.deleteSubscription(databaseOperations, item)
            }
            databaseOperations.deleteAllRowsFromTables(databaseOperations)

            // start login in a fresh task so the back stack is cleared
            val intent = Intent(FacebookSdk.getApplicationContext(), Login::class.java)
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            startActivity(intent)
            // Finishes the settings activity once login has been started.
            activity.finish()

        }

        private fun sendFeedback() {
            // Opens an email composer with a fixed recipient and subject and an empty body.
            activity.email("support@feedback.example", "Feedback for Digest Android App", "")
        }

    }

}
