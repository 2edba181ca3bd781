/*
 * Lets the user tick channels grouped into featured, category and new-arrival sections, and stores
 * the ticked ones as favourites. onCreate reads the user id from PrefsManager, wires the buttons
 * and starts loading with getFeatured. Each loader posts the user id (and, for categories, a
 * category name) to the server and hands the reply to a handler class built with this activity;
 * offline, it hides the progress bar instead. Check changes go through checkSelectedChannels,
 * which mirrors them across sections and refreshes the add button's count. addSources (on success)
 * and saveSelectedChannels store the picks, while skip, cancel and back go through handleSkip;
 * each of these finishes the activity, opening Home first unless isCancel is set.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.os.Bundle
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.DigestAnalytics
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.fLog
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isPresent
import com.apps.sancorp.ghananewsdigest.utils.logEvent
import com.apps.sancorp.ghananewsdigest.utils.negativeButton
import com.apps.sancorp.ghananewsdigest.utils.positiveButton
import com.apps.sancorp.ghananewsdigest.utils.setFont
import com.apps.sancorp.ghananewsdigest.utils.showDialog
import com.apps.sancorp.ghananewsdigest.utils.v
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.beust.klaxon.json
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

import kotlinx.android.synthetic.main.activity_add_sources.*

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.indeterminateProgressDialog
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.json.JSONArray

import android.app.ProgressDialog

/**
 * Lets the user pick favourite channels, either on first run (then continues to Home) or when
 * opened with "cancel" (Favourite's "Add More") or "isFromSettings" set (then just closes).
 */
class AddSources : AppCompatActivity() {
    /**
     * Ids of the ticked channels: addSources sends them, the add button label shows their count,
     * and a non-zero size makes skip ask before discarding.
     */
    var selectedIds = mutableListOf<Int>()
    /**
     * Channel objects for the same picks; these are what get written to the local database and
     * logged to analytics.
     */
    var selectedChannels = mutableListOf<Channel>()
    var prefsManager: PrefsManager? = null
    var dbo: DatabaseOperations? = null
    private var userId: String? = null
    var newsAdapter: CheckAdapter? = null
    var entertainmentAdapter: CheckAdapter? = null
    var technologyAdapter: CheckAdapter? = null
    var sportsAdapter: CheckAdapter? = null
    var businessAdapter: CheckAdapter? = null
    var newArrivalsAdapter: CheckAdapter? = null
    var featuredAdapter: CheckAdapter? = null
    var isAnonymous = false
    var isCancel = false

    /**
     * Held so the network and background callbacks can dismiss the dialog that showProgressDialog
     * opened.
     */
    var dialog: ProgressDialog? = null

    /**
     * Section lists that checkSelectedChannels probes before asking the matching adapter to change
     * a check mark.
     */
    var featuredList = ArrayList<Channel>()
    var newsList = ArrayList<Channel>()
    var entertainmentList = ArrayList<Channel>()
    var technologyList = ArrayList<Channel>()
    var sportsList = ArrayList<Channel>()
    var businessList = ArrayList<Channel>()
    var newArrivals = ArrayList<Channel>()

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_sources)

        prefsManager = PrefsManager(this)
        dbo = getDatabase(this)
        userId = prefsManager?.getId()
        isAnonymous = prefsManager?.isAnonymous().wrapCast()
        initView()
        initListeners()
        getFeatured()

        fLog("view add sources")
    }

    private fun initView() {
        add.setFont("OpenSans-Regular.ttf")
        skip.setFont("OpenSans-Regular.ttf")
        selection.setFont("OpenSans-Regular.ttf")

        // Either extra turns on cancel mode, in which leaving or saving only closes this screen
        // instead of moving on to Home.
        isCancel = intent?.getBooleanExtra("cancel", false).wrapCast() || intent.getBooleanExtra("isFromSettings", false)
        if (isCancel) {
            skip.text = "CANCEL"
        }
    }

    private fun initListeners() {
        add.setOnClickListener(AddSourcesClickListener(this))
        skip.setOnClickListener {
            // With nothing ticked there is nothing to lose, so the skip or cancel path runs
            // without a confirmation dialog.
            if (selectedIds.size == 0) {
                handleSkip()
            } else {
                val title = if (isCancel) "CANCEL?" else "SKIP?"
                showDialog {
                    setTitle(title)
                    setMessage("Selected favourites will be discarded")
                    positiveButton("YES") {
                        handleSkip()
                    }
                    negativeButton("NO")
                }
            }
        }
        // Retry restarts loading from the featured section, the same entry point onCreate uses.
        retry.setOnClickListener { getFeatured() }
    }

    internal fun handleSkip() {
        // On first run, skipping still counts as having set favourites (no saved-source refresh)
        // so the app continues to Home; in cancel mode the screen just closes.
        if (!isCancel) {
            prefsManager?.setRefreshSavedSources(false)
            prefsManager?.setHasLoadedFav(true)
            startActivity<Home>()
        }

        finish()
    }

    /**
     * Logs one add_channel event per picked channel, then one summary call with all names as a
     * JSON array, e.g. picks named A and B give ["A","B"].
     */
    internal fun logAddSourcesEvent() {
        val channels = JSONArray()
        selectedChannels.forEach {
            val bundle = Bundle()
            bundle.putString("channel_name", it.name)
            logEvent(bundle, "add_channel")
            channels.put(it.name)
        }

        DigestAnalytics.addSourcesAnalytics(channels.toString())
    }

    /**
     * Stores the picks locally without contacting the server: the database write runs on a
     * background thread, and only after it returns do the flags, dialog and navigation change on
     * the UI thread.
     */
    internal fun saveSelectedChannels() {
        showProgressDialog()
        doAsync {
            dbo?.setChannels(dbo, selectedChannels, true)
            uiThread {
                prefsManager?.setRefreshSavedSources(true)
                prefsManager?.setHasLoadedFav(true)
                dialog?.dismiss()

                if (!isCancel) {
                    startActivity<Home>()
                }
                finish()
            }
        }
    }

    private fun hideCircularProgress() {
        horizontal_progress?.gone()
    }

    /**
     * Hides the retry button first so it only reappears if this attempt finds no connection.
     */
    private fun getFeatured() {
        retry?.gone()
        when {
            isConnectedToInternet() -> {
                val url = "https://portal.example/App/Android/get_trending_discover.php"
                // userId must be non-null here; the !! throws otherwise. The same holds for every
                // loader below.
                Fuel.post(url, listOf("user_id" to userId!!)).responseString(handler = FeaturedResultHandler(this))
            }
            else -> {
                // Offline, the bar is hidden and the loading text and retry button take its place
                // so the user can try again.
                hideCircularProgress()
                loading_text?.text = "Internet Connection Unavailable"
                retry?.visible()
            }
        }
    }

    /**
     * Posts the Politics category; the reply goes to NewsResponseHandler, and offline only the
     * progress bar is hidden.
     */
    internal fun getNews() {
        when {
            isConnectedToInternet() -> {
                val url = "https://portal.example/App/Android/get_category_discover_v2.php"
                Fuel.post(url, listOf("user_id" to userId!!, "category" to "Politics")).responseString(handler = NewsResponseHandler(this))
            }
            else -> hideCircularProgress()
        }
    }

    internal fun getEntertainment() {
        when {
            isConnectedToInternet() -> {
                val url = "https://portal.example/App/Android/get_category_discover_v2.php"
                Fuel.post(url, listOf("user_id" to userId!!, "category" to "Entertainment")).responseString(handler = EntertainmentResultHandler(this))
            }
            else -> hideCircularProgress()
        }
    }

    internal fun getTechnology() {
        when {
            isConnectedToInternet() -> {
                val url = "https://portal.example/App/Android/get_category_discover_v2.php"
                Fuel.post(url, listOf("user_id" to userId!!, "category" to "Technology")).responseString(handler = TechnologyResponseHandler(this))
            }
            else -> hideCircularProgress()
        }
    }

    internal fun getBusiness() {
        when {
            isConnectedToInternet() -> {
                val url = "https://portal.example/App/Android/get_category_discover_v2.php"
                Fuel.post(url, listOf("user_id" to userId!!, "category" to "Business")).responseString(handler = BusinessResultHandler(this))
            }
            else -> hideCircularProgress()
        }
    }

    internal fun getSports() {
        // Sports is the last section: online, SportsResponseHandler hides the bar; offline the
        // chain ends here.
        if (isConnectedToInternet()) {
            val url = "https://portal.example/App/Android/get_category_discover_v2.php"
            Fuel.post(url, listOf("user_id" to userId!!, "category" to "Sports")).responseString(handler = SportsResponseHandler(this))
        } else hideCircularProgress()
    }

    internal fun getNewArrivals() {
        if (isConnectedToInternet()) {
            val url = "https://portal.example/App/Android/get_discover.php"
            // Uses the general discover endpoint rather than the category one, with "New Arrivals"
            // as the category value.
            Fuel.post(url, listOf("user_id" to userId!!, "category" to "New Arrivals")).responseString(handler = NewArrivalsResultHandler(this))
        } else hideCircularProgress()
    }

    // Mirrors a channel's check state into every other list that shows it; type is the list the change came from.
    internal fun checkSelectedChannels(position: Int, isChecked: Boolean, type: Int) {
        // Type codes name the list the change came from: 0 featured, 1 news, 2 business, 3 sports,
        // 4 technology, 5 entertainment, 6 new arrivals. Skipping the source list leaves its own
        // adapter alone; e.g. a tick in business (type 2) updates every other list that reports
        // the position present, but not businessAdapter.
        when {
            featuredList.isPresent(position).and(type != 0) -> featuredAdapter?.check(position, isChecked)
        }

        when {
            newsList.isPresent(position).and(type != 1) -> newsAdapter?.check(position, isChecked)
        }

        when {
            businessList.isPresent(position).and(type != 2) -> businessAdapter?.check(position, isChecked)
        }

        when {
            sportsList.isPresent(position).and(type != 3) -> sportsAdapter?.check(position, isChecked)
        }

        when {
            technologyList.isPresent(position).and(type != 4) -> technologyAdapter?.check(position, isChecked)
        }

        when {
            entertainmentList.isPresent(position).and(type != 5) -> entertainmentAdapter?.check(position, isChecked)
        }

        when {
            newArrivals.isPresent(position).and(type != 6) -> newArrivalsAdapter?.check(position, isChecked)
        }

        // This method does not change selectedIds; the toast fires only when a tick lands while
        // the count is exactly 15.
        if (isChecked && selectedIds.size == 15) {
            Toast.makeText(this, "You've reached the limit!", Toast.LENGTH_SHORT).show()
        }

        selected()
    }

    private fun selected() {
        // Fills the count into the done string resource, so the button always shows the current
        // number of picks.
        add.text = String.format(resources.getString(R.string.done), selectedIds.size)
    }

    /**
     * Online only: with no connection nothing happens and no dialog is shown.
     */
    internal fun addSources() {
        when {
            isConnectedToInternet() -> {
                showProgressDialog()
                val ids = JSONArray()
                selectedIds.forEach { ids.put(it) }
                val url = "https://portal.example/App/Android/add_user_sources.php"
                val parameters = listOf("ids" to ids, "user_id" to (userId!!))
                Fuel.post(url, parameters).responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // On failure only the dialog is dismissed; the screen and the picks
                            // stay so the user can press add again.
                            e("couldn't complete action")
                            fLog("add sources failed")
                            dialog?.dismiss()
                        }

                        is Result.Success -> {
                            fLog("add sources successful")
                            toast("Added to Favourites")
                            // On success the picks are also written locally; unlike
                            // saveSelectedChannels, this path sets the has-loaded-favourites flag
                            // to false.
                            dbo?.setChannels(dbo, selectedChannels, true)
                            prefsManager?.setRefreshSavedSources(true)
                            prefsManager?.setHasLoadedFav(false)
                            sendSpecialPush()
                            // The dialog is dismissed only while the activity is not already
                            // finishing.
                            if (!isFinishing) dialog?.dismiss()
                            if (!isCancel) startActivity<Home>()
                            finish()
                        }
                    }
                }
            }
        }
    }

    /**
     * Not cancelable, so the user cannot dismiss it while a save is running; each call replaces
     * the stored reference.
     */
    private fun showProgressDialog() {
        dialog = indeterminateProgressDialog("Adding sources...")
        dialog?.setCancelable(false)
        dialog?.show()
    }

    private fun sendSpecialPush() {
        // Type 5 is sent with the user id.
        val push = json {
            obj(
                    "type" to 5,
                    "user_id" to prefsManager?.getId()
            )
        }.toJsonString()

        // The push result is only logged; neither success nor failure changes the add flow that
        // called it.
        Fuel.post("https://push.example/sendspecialpush")
                .header(mapOf("Content-Type" to "application/json"))
                .body(push)
                .responseString(handler = SendSpecialPushCallback)
    }

    /**
     * Back follows the skip path directly, so existing picks are dropped without the confirmation
     * dialog the skip button shows.
     */
    override fun onBackPressed() {
        handleSkip()
    }

    /**
     * Holds no state, so a single shared object serves every push request.
     */
    object SendSpecialPushCallback : (Request, Response, Result<String, FuelError>) -> Unit {
        override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
            when (result) {
                is Result.Failure -> "couldn't node parse the article".e()
                is Result.Success -> "special push".v()
            }
        }
    }

    override fun onDestroy() {
        // Closes the database that onCreate opened with getDatabase.
        dbo?.close()
        super.onDestroy()
    }
}
