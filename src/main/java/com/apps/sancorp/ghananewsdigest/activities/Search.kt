/*
 * Runs a news search screen. On start it fetches trending tags from a remote service and shows
 * them as a horizontal list. A keyboard search action or a tag tap posts the query as JSON to the
 * search endpoint. isLoading blocks overlapping searches: it is set before a request and cleared
 * in both result branches. Parsed results go to setupAdapter, which builds the list adapter the
 * first time and later hands new data to that adapter; pressing back cancels a pending search
 * request.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Context
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import androidx.appcompat.app.AppCompatActivity
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.FeedAdapter
import com.apps.sancorp.ghananewsdigest.adapter.TagsAdapter
import com.apps.sancorp.ghananewsdigest.utils.DigestAnalytics
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.WrapContentLinearLayoutManager
import com.apps.sancorp.ghananewsdigest.utils.capitalizeWords
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.invisible
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.logEvent
import com.apps.sancorp.ghananewsdigest.utils.showTut
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.v
import com.apps.sancorp.ghananewsdigest.utils.value
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wait
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import kotlinx.android.synthetic.main.activity_search.*
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast

class Search : AppCompatActivity() {
    /**
     * Whether this list is empty decides whether setupAdapter builds a new adapter or reuses the
     * existing one.
     */
    private var articles : ArrayList<DigestFeed>? = ArrayList()
    var isLoading : Boolean = false
    /**
     * channelId and category are passed to JSONUtils.getGnewsFeed each time a search response is
     * parsed.
     */
    var channelId = -2
    var category = "Search"
    private var feedAdapter: FeedAdapter? = null
    /**
     * Holds only the latest search request, so onBackPressed can cancel it; the trending request
     * is not stored.
     */
    private var request: CancellableRequest? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search)
        setupActionBar()
        initListeners()
        showTut(this, search, "Search for your favourite topics, celebrities, products, services, trending topics and more to get the latest news associated with them. Give it a try.", "S3RCH")
        getTags()

    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
    }

    private fun initListeners() {
        // Returns true only for the search action, which consumes it; other actions return false
        // and get default handling. An empty query or no connection only shows a toast, and a
        // search while another is loading shows a toast instead of sending a second request.
        search.setOnEditorActionListener({ v, actionId, event ->
            when (actionId) {
                EditorInfo.IME_ACTION_SEARCH -> {
                    if (search.value().length > 0) {
                        if (isConnectedToInternet(this)) {
                            DigestAnalytics.searchAnalytics(search.value(), "search")
                            if (!isLoading) performSearch() else toast("Loading previous results")
                        }else {
                            toast("Internet Connection Unavailable")
                        }

                    }else {
                        toast("Search can't be empty")
                    }
                    true }
                else -> false }})
    }

    private fun getTags() {
        Fuel.get("https://api.feedservice.example/gettrending")
                .header(mapOf("Content-Type" to "application/json"))
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            v("get trending tags failed ${result.error}")
                        }
                        is Result.Success -> {
                            // The tag list is made visible only when the trending call succeeds;
                            // if the body fails to parse, the adapter becomes null.
                            tags.visible()
                            tags.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                            tags.adapter = result.value.toJsonObject()?.let { JSONUtils.getTrendingTopics(it)
                            }?.let { TagsAdapter(it, { tag ->
                                if (!isLoading) {
                                    DigestAnalytics.searchAnalytics(search.value(), "trend")
                                    performSearch(tag.tag) } }) }
                        }
                    } }
    }

    /**
     * The default argument reads the search box when the call is made, so keyboard searches use
     * its current text.
     */
    fun performSearch(value: String = search.value()){
        isLoading = true
        val bundle = Bundle()
        bundle.putString("search_query", value)
        logEvent(this, bundle, "search")
        hideKeyboard()
        progress_loading.visible()
        val body = JsonObject()
        body["search"] = value
        request = Fuel.post("https://api.feedservice.example/search")
                .header(mapOf("Content-Type" to "application/json"))
                .body(body.toJsonString())
                .responseString { request, response, result ->
                    when (result) {
                        is Result.Failure -> {
                            // isLoading is cleared on the callback thread before the UI work, so a
                            // new search can start while the spinner is still hiding.
                            isLoading = false
                            v("failed ${result.error}")
                            runOnUiThread {
                                wait(this, 2, { progress_loading.invisible() })
                                toast("Couldn't load new articles") } }
                        is Result.Success -> {
                            isLoading = false
                            runOnUiThread {
                                wait(this, 2, { progress_loading.invisible() })
                                // If the body does not parse or no feed comes back, setupAdapter
                                // is not called and the list keeps its previous content.
                                result.value.toJsonObject()?.let { JSONUtils.getGnewsFeed(it, channelId, category) }
                                        ?.let { setupAdapter(it) }} } }
                }}

    fun setupAdapter(data: ArrayList<DigestFeed>? = ArrayList()) {
        // Example: on the first search, articles is the empty list from the field initializer, so
        // a new adapter is built. If that search returned items, later searches take the else
        // branch; if it returned an empty list, the next search builds the adapter again.
        if (wrapCast(articles?.isEmpty())) {
            articles?.clear()
            // From here articles refers to the caller's list, and the adapter is built on that
            // same list.
            articles = data
            try {
                val layoutManager = WrapContentLinearLayoutManager(this)
                feeds.layoutManager = layoutManager
                feedAdapter = articles?.let { FeedAdapter(this, feeds, false, feeds = it,
                        itemClick = {
                            val dbObj = getDatabase(this)
                            if (dbObj.hasChannel(dbObj, it.author.capitalizeWords())) {
                                // When the item's author is a known channel in the local database,
                                // the article opens in the app's own viewer with these extras.
                                startActivity<ViewArticle>(
                                        "feed" to it.link,
                                        "load" to true,
                                        "article_id" to it.id,
                                        "channel" to "Search",
                                        "image" to "https://cdn.feedsite.example/App/IOS/Channels/android_headline.png",
                                        "article" to it,
                                        "parser" to -2,
                                        "from_tag" to true)
                            } else {
                                // Otherwise the link opens in a custom tab tinted with the app's
                                // primary color.
                                val builder = CustomTabsIntent.Builder()
                                builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
                                val customTabsIntent = builder.build()
                                customTabsIntent.launchUrl(this, Uri.parse(it.link)) } })
                }
                feeds.adapter = feedAdapter
            } catch (e: Exception) { } }
        else {
            // Once results have been shown, new results go to the existing adapter; null data is
            // ignored.
            data?.let { feedAdapter?.onNewData(it) }
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            // The toolbar home arrow goes through onBackPressed, so a pending search is cancelled
            // here as well.
            onBackPressed()
            return true }
        return super.onOptionsItemSelected(item)
    }

    private fun hideKeyboard() {
        // Check if no view has focus:
        val view = this.currentFocus
        // If no view has focus, the keyboard is left as it is.
        if (view != null) {
            val inputManager = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
            inputManager.hideSoftInputFromWindow(view.windowToken, 0)
        }
    }

    override fun onBackPressed() {
        request?.let {
            try {
                // Failures while cancelling are swallowed, so back navigation always goes on.
                it.request.cancel() }
            catch (e: Exception) { }
        }
        super.onBackPressed() }
}
