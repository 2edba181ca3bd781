/*
 * Tests for Home as seen by a signed-in anonymous user whose favourites are already loaded. The
 * first test checks the tabs, the two recurring jobs recorded by GooglePlayDriver, the rate prompt
 * and the menu's navigation; the second checks how a changed digest version sets the refresh flags
 * on resume. Both rely on PrefsManager values written before the activity is built.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.os.Looper
import android.widget.TextView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.services.ReminderService
import com.apps.sancorp.ghananewsdigest.services.VacuumJobService
import com.firebase.jobdispatcher.GooglePlayDriver
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class HomeTest : AppTest() {

    /**
     * Lazy, so the values are written only when a test first touches prefs.
     */
    private val prefs by lazy { PrefsManager(app).apply { setLoggedIn(true); setId("anon-h"); setAnonymous(true); setHasLoadedFav(true) } }

    @Test
    fun tabsMenuScheduledJobsAndTheRatePrompt() {
        // Touching prefs here writes the preferences before Home is built.
        prefs
        // scheduled is read through the class, so it is cleared first to keep jobs from earlier
        // tests out of the map.
        GooglePlayDriver.scheduled.clear()
        // the tenth launch, a week after install
        app.getSharedPreferences("RateThisApp", 0).edit()
                .putLong("install_date", System.currentTimeMillis() - 8 * 86_400_000L).putInt("launch_times", 9).apply()
        val home = Robolectric.buildActivity(Home::class.java).setup().get()

        val tabs = home.findViewById<TabLayout>(R.id.tabs)
        assertEquals(listOf("Favourite", "Discover", "Saved"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        assertEquals(mapOf("vacuum" to VacuumJobService::class.java, "reminder" to ReminderService::class.java),
                GooglePlayDriver.scheduled.mapValues { it.value.service })
        // windowStart is in seconds: 43200 s is 12 hours.
        assertTrue(GooglePlayDriver.scheduled.values.all { it.recurring && it.trigger!!.windowStart == 43200 })
        // The rate prompt is the last dialog shown during setup.
        val rate = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message)!!.text.toString()
        assertTrue(rate.startsWith("If you enjoy using this app"))

        shadowOf(home).clickMenuItem(R.id.action_search)
        assertEquals(Search::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
        shadowOf(home).clickMenuItem(R.id.settings)
        assertEquals(Settings::class.java.name, shadowOf(home).nextStartedActivity.component?.className)
    }

    @Test
    fun changedChannelsVersionFlagsFavouriteAndDiscoverForRefresh() {
        prefs
        val home = Robolectric.buildActivity(Home::class.java).setup()
        // Home stores "1" as the version once its check completes; with the version matching,
        // neither refresh flag is set.
        waitFor("the first version stored") { prefs.getDigestVersion() == "1" }
        assertFalse(prefs.getRefreshFavourite() || prefs.getRefreshDiscover())

        // An older stored version makes the next resume see a change, set both flags and store "1"
        // again.
        prefs.setDigestVersion("0")
        home.pause().resume()
        waitFor("the refresh flags") { prefs.getRefreshDiscover() }
        assertTrue(prefs.getRefreshFavourite() && prefs.getDigestVersion() == "1")

        prefs.setRefreshFavourite(false); prefs.setRefreshDiscover(false)
        home.pause().resume()
        // No flag is expected to change, so a waitFor would only time out; idling runs the pending
        // main-thread work before the check.
        shadowOf(Looper.getMainLooper()).idle()
        assertFalse(prefs.getRefreshFavourite() || prefs.getRefreshDiscover())
    }
}
