/*
 * Hosts the main screen: a toolbar with search and settings, and a three-tab pager of Favourite,
 * Discover and Saved fragments. onCreate also schedules the clean-up and reminder jobs, may show
 * the rate dialog, and sets Remote Config defaults. fetchChanges then runs on both create and
 * resume, comparing the remote channels_version with the stored one and setting refresh flags for
 * favourites and discover when they differ.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.os.Bundle
import android.view.Menu
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.fragments.Discover
import com.apps.sancorp.ghananewsdigest.fragments.Favourite
import com.apps.sancorp.ghananewsdigest.fragments.Saved
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.JobUtils
import com.apps.sancorp.ghananewsdigest.utils.setUserProperty
import com.google.android.gms.tasks.Task
import com.google.firebase.remoteconfig.FirebaseRemoteConfig
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings
import com.kobakei.ratethisapp.RateThisApp

import kotlinx.android.synthetic.main.activity_home.*

import org.jetbrains.anko.startActivity

class Home : AppCompatActivity() {

    private lateinit var dbo: DatabaseOperations
    private lateinit var prefsManager: PrefsManager
    private lateinit var remoteConfig: FirebaseRemoteConfig

    override fun onCreate(savedInstanceState: Bundle?) {
        // Set before super.onCreate so vector drawables in the layout inflated below can be loaded
        // through the compat path.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)

        val context = this

        dbo = DatabaseOperations(this)
        prefsManager = PrefsManager(this)

        //Init Firebase Remote config
        remoteConfig = FirebaseRemoteConfig.getInstance()

        val configSettings = FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build()
        remoteConfig.setConfigSettings(configSettings)
        // Values from this XML are served until a fetch is activated.
        remoteConfig.setDefaults(R.xml.remote_configs)

        setupActionBar()
        setupTabs()
        JobUtils.scheduledCleanUp(context)
        JobUtils.scheduledReminder(context)

        with(RateThisApp) {
            onCreate(context)
            showRateDialogIfNeeded(context)
        }
        setUserProperty("currentVersion", 15.toString())

        fetchChanges()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(false)
        supportActionBar?.title = ""
    }

    private fun setupTabs() {
        viewpager.adapter = HomeTabAdapter(supportFragmentManager)
        // With three pages, a limit of 3 keeps every tab's fragment alive while switching.
        viewpager.offscreenPageLimit = 3
        tabs.setupWithViewPager(viewpager)
    }

    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.home, menu)
        return true
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_search -> startActivity<Search>()
            R.id.settings -> startActivity<Settings>()
        }
        // The item is still passed to super after starting Search or Settings.
        return super.onOptionsItemSelected(item)
    }

    // Flags favourites and discover for refresh when the remote channels version changes
    private fun fetchChanges() {
        // The argument is the cache expiry in seconds (12 hours), so values fetched within that
        // window are reused rather than fetched again.
        remoteConfig.fetch(43200L)
                .addOnCompleteListener(this) { task: Task<Void> ->
                    if (task.isSuccessful) {
                        // Fetched values are activated first so getString reads the new version
                        // rather than the old one or the default.
                        remoteConfig.activateFetched()
                        val version = remoteConfig.getString("channels_version")

                        when {
                            // The first version seen is only stored and sets no refresh. Later, a
                            // difference ignoring case, e.g. stored "3" against remote "4", stores
                            // "4" and flags both tabs; "v2" against "V2" changes nothing.
                            prefsManager.getDigestVersion().isEmpty() -> prefsManager.setDigestVersion(version)
                            !prefsManager.getDigestVersion().equals(version, true) -> {

                                prefsManager.setDigestVersion(version)
                                prefsManager.setRefreshFavourite(true)
                                prefsManager.setRefreshDiscover(true)
                            }
                            else -> { }
                        }
                    }
                }
    }

    override fun onResume() {
        super.onResume()
        fetchChanges()
    }

    /**
     * Inner so it is tied to this activity; getItem is called only when the manager has no
     * fragment for that position yet.
     */
    inner class HomeTabAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private val titles = arrayOf("Favourite", "Discover", "Saved")

        override fun getPageTitle(position: Int): CharSequence? {
            return titles[position]
        }

        override fun getCount(): Int {
            return titles.size
        }

        override fun getItem(position: Int): Fragment {
            // Any position past 1 yields Saved; getCount limits positions to the three titles.
            return when (position) {
                0 -> Favourite.newInstance()
                1 -> Discover.newInstance()
                else -> Saved.newInstance()
            }
        }
    }
}
