/*
 * Shows a paged list of articles for one tag, fetched from a feed URL passed in the starting
 * intent. onCreate reads the extras and calls getSources for stage 2, which picks one of four
 * fetching branches by the integer parser and hands the converted list to setupAdapter. Stage 2
 * builds a fresh adapter over that list, and the adapter's load-more callback appends a "PROGRESS"
 * row and calls getSources for stage 0 with the next page number; stage 0 removes that row and
 * appends the new items. Each failure branch calls pageFailed so that a failed page can be asked
 * for again. The articles list, the page counter and the adapter are the state these calls share.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.os.Bundle
import android.view.MenuItem
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.FeedAdapter
import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import com.apps.sancorp.ghananewsdigest.rssParser.RssArticle
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.OnLoadMoreListener
import com.apps.sancorp.ghananewsdigest.utils.convert
import com.apps.sancorp.ghananewsdigest.utils.convertArticle
import com.apps.sancorp.ghananewsdigest.utils.fLog
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.startRefreshing
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.v
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import com.pkmmte.pkrss.Article
import com.pkmmte.pkrss.Callback
import com.pkmmte.pkrss.PkRSS
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

class ViewTag : AppCompatActivity() {

    /**
     * Read from the "channel_id" extra and passed, together with category, into every list
     * conversion, so each built DigestFeed carries both.
     */
    internal var channelId = 0
    /**
     * Read from the "load" extra and only forwarded unchanged to ViewArticle.
     */
    private var loadURL = false
    /**
     * Chooses the fetching branch in getSources and, in the click handler, whether an article
     * opens with its link or its content. A value outside the listed ids matches no branch, so
     * nothing is fetched.
     */
    private var parser = 0
    /**
     * Holds the request of the JSON-service branch and is set again on each call of that branch.
     */
    private var request: CancellableRequest? = null
    /**
     * Backs the adapter: stage 2 replaces it whole and stage 0 grows it. While a page is loading,
     * its last element is the "PROGRESS" placeholder, and stage 0 relies on that row being last.
     */
    private var articles: ArrayList<DigestFeed>? = ArrayList<DigestFeed>()
    private var feedAdapter: FeedAdapter? = null
    /**
     * Last page asked for, where 1 is the initial unpaged load. onLoadMore raises it and
     * pageFailed lowers it again.
     */
    private var page = 1
    /**
     * Set to true by a stage-2 setup and never cleared here. Until it is set, a swipe refresh only
     * stops the spinner.
     */
    private var hasFinishedLoading = false
    /**
     * Base tag URL from the "url" extra, to which paging appends "&paged=N". The first load
     * lowercases it, while refresh and paging use it as given.
     */
    private var feedURL = ""
    internal var category = " "

    /**
     * The layout, toolbar and refresh listener are set first. The extras are then read before
     * getSources, because that call depends on parser, channelId and loadURL.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_tag)
        setupActionBar()
        initListeners()

        // These extras set the loading mode for the whole screen.
        loadURL = intent.getBooleanExtra("load",false)
        parser = intent.getIntExtra("parser",0)
        feedURL = intent.getStringExtra("url")
        channelId = intent.getIntExtra("channel_id",0)
        // The first load uses stage 2, so its result replaces the list and builds the adapter.
        getSources(2, feedURL.toLowerCase())
        fLog("view tag")
    }

    /**
     * The title comes from the "tag" extra. The up arrow enabled here is handled in
     * onOptionsItemSelected.
     */
    private fun setupActionBar() {
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        val actionbar = supportActionBar
        if (actionbar != null) {
            actionbar.setDisplayHomeAsUpEnabled(true)
            actionbar.title = intent.getStringExtra("tag")
        }
    }

    /**
     * A refresh reloads only when the device is online and a list has already been set up; it then
     * repeats stage 2, which replaces both the list and the adapter. In every other case the
     * spinner stops at once, and when offline the status text says so.
     */
    private fun initListeners() {
        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)

        if (swipeLayout != null) {
            swipeLayout.setOnRefreshListener {
                val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
                if (swipeLayout != null) startRefreshing(swipeLayout)

                if (isConnectedToInternet(this)) {

                    if (hasFinishedLoading) {

                        getSources(2, feedURL)

                        findViewById<TextView>(R.id.loading_text).text = "Loading articles..."

                    } else {
                        val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
                        if (swipeLayout != null) {
                            stopRefreshing(swipeLayout)
                        }
                    }

                } else {

                    val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
                    if (swipeLayout != null) {
                        stopRefreshing(swipeLayout)
                    }
                    findViewById<TextView>(R.id.loading_text).text = "Internet Connection Unavailable..."

                }

            }
        }


    }

    /**
     * The toolbar's up arrow acts like the back button.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Stage 2 hides the loading views and installs a new list and adapter, while stage 0 swaps the
     * trailing placeholder for the items of a page. Any other stage does nothing. The empty
     * default for items lets pageFailed remove only the placeholder.
     */
    internal fun setupAdapter(stage: Int, items: ArrayList<DigestFeed> = arrayListOf()) {
        when (stage) {
            2 -> {

                val loading = findViewById<ProgressBar>(R.id.loading)
                if (loading != null) {
                    loading.gone()
                }
                val loadingText = findViewById<TextView>(R.id.loading_text)
                if (loadingText != null) {
                    loadingText.gone()
                }
                val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
                if (swipeLayout != null) {
                    stopRefreshing(swipeLayout)
                }
                // This is set before the try block, so refresh is allowed from here on even if the
                // adapter setup below throws.
                hasFinishedLoading = true
                articles = items

                try {

                    val mLayoutManager = LinearLayoutManager(this)
                    findViewById<RecyclerView>(R.id.feeds).layoutManager = mLayoutManager
                    feedAdapter = articles?.let {

                        FeedAdapter(this, findViewById(R.id.feeds), false, it) { article ->
                            val feedValue = if (parser == 39 || parser == 8 || parser == 7 || parser == 19 || parser == 37 || parser == 41) {
                                article.link
                            } else {
                                article.content
                            }
                            startActivity<ViewArticle>(
                                    "feed" to feedValue,
                                    "load" to loadURL,
                                    "article_id" to article.id,
                                    "channel" to intent.getStringExtra("channel"),
                                    "image" to intent.getStringExtra("image"),
                                    "article" to article,
                                    "from_tag" to true
                            )
                        }
                    }
                    // The listener is attached to each adapter that stage 2 builds, so it also
                    // applies after a refresh.
                    feedAdapter?.setOnLoadMoreListener(object : OnLoadMoreListener {
                        override fun onLoadMore() {
                            // The page number is bumped before the request. The first scroll to
                            // the end asks for feedURL + "&paged=2" (the tag URL already holds
                            // "?s="), because page 1 was the unpaged initial load.
                            page++
                            articles?.add(DigestFeed("PROGRESS", 0, "", "", "", 0, "", "", "", ""))
                            // The placeholder is announced at the old size: in a 10-item list the
                            // row lands at index 10.
                            articles?.let {
                                val index = it.size - 1
                                feedAdapter?.notifyItemInserted(index)
                            }
                            getSources(0, feedURL+"&paged="+page)
                        }
                    })

                    findViewById<RecyclerView>(R.id.feeds).adapter = feedAdapter

                } catch (ignored: Exception) {
                }

            }

            // This assumes the last element is the placeholder that onLoadMore added. For example,
            // with 11 elements and the row at 10, removeAt(10) leaves a size of 10, so
            // notifyItemRemoved(10) names the removed position; addAll and a full change notice
            // follow.
            0 -> {

                articles?.let {
                    val index = it.size - 1
                    articles?.removeAt(index)
                }
                articles?.let {
                    val index = it.size
                    feedAdapter?.notifyItemRemoved(index)
                }
                articles?.addAll(items)
                feedAdapter?.notifyDataSetChanged()
                // setLoaded is called last, after the page's rows are already in the list.
                feedAdapter?.setLoaded()

            }
        }
    }

    /**
     * A page (stage 0) that could not be loaded is asked for again on the next scroll: the page
     * number steps back and its loading row goes.
     */
    private fun pageFailed(stage: Int) {
        // For example, if page 3 fails, page goes back to 2 and the next scroll asks for
        // "&paged=3" again. A failed stage-2 load leaves page and the list unchanged.
        if (stage == 0) { page--; setupAdapter(0) }
    }

    /**
     * The feedURL parameter shadows the field, so each branch fetches the URL it is given: the
     * whole tag URL for stage 2, or the same URL with "&paged=N" for stage 0. The stage is passed
     * through unchanged to setupAdapter or pageFailed.
     */
    private fun getSources(stage: Int, feedURL: String) {

        if (isConnectedToInternet(this)) {

            // Each parser id appears in at most one condition. Inside a branch, the local val
            // parser shadows the field, but the branch has already been chosen by then.
            if (parser == 1 || parser == 11 || parser == 19 || parser == 39) {
                //custom

                val parser = Parser()
                parser.execute(feedURL)
                parser.onFinish(object : Parser.OnTaskCompleted {
                    override fun onTaskCompleted(list: ArrayList<RssArticle>) {
                        setupAdapter(stage, list.convert(channelId, category))
                    }

                    // On an error, the loading views are hidden on the UI thread and pageFailed
                    // undoes a failed page.
                    override fun onError() {
                        runOnUiThread {
                            val loading = findViewById<ProgressBar>(R.id.loading)
                            if (loading != null) {
                                loading.gone()
                            }
                            val loadingText = findViewById<TextView>(R.id.loading_text)
                            if (loadingText != null) {
                                loadingText.gone()
                            }
                            pageFailed(stage)
                        }
                    }
                })
            } else if (parser == 2 || parser == 7 || parser == 23) {

                //another_rss_parser
                doAsync {

                    // The fetch and parse run on Anko's background thread, and each view update is
                    // posted back with runOnUiThread.
                    try {

                        val parser = RssParser(feedURL)
                        parser.parse()
                        // A feed that could not be fetched or read stays null and goes to the catch.
                        val list = parser.feed ?: error("no feed")
                        runOnUiThread {
                            setupAdapter(stage, list.convert(channelId, category))
                        }


                    } catch (e: Exception) {
                        runOnUiThread {
                            val loading = findViewById<ProgressBar>(R.id.loading)
                            if (loading != null) {
                                loading.gone()
                            }
                            val loadingText = findViewById<TextView>(R.id.loading_text)
                            if (loadingText != null) {
                                loadingText.gone()
                            }
                            pageFailed(stage)
                        }
                    }
                }

            } else if (parser == 3 || parser == 8 || parser == 29) {
                //PkRSS

                PkRSS.with(this).load(feedURL).skipCache().callback(object : Callback {
                    override fun OnPreLoad() {
                    }

                    // Results arrive through these callbacks after async(). The loaded articles
                    // are converted and set up on the UI thread.
                    override fun OnLoaded(articleList: List<Article>) {
                        runOnUiThread {
                            setupAdapter(stage, articleList.convertArticle(channelId, category))
                        }

                    }

                    // This has the same failure handling as the other branches: the loading views
                    // are hidden and pageFailed runs on the UI thread.
                    override fun OnLoadFailed() {
                        runOnUiThread {
                            val loading = findViewById<ProgressBar>(R.id.loading)
                            if (loading != null) {
                                loading.gone()
                            }
                            val loadingText = findViewById<TextView>(R.id.loading_text)
                            if (loadingText != null) {
                                loadingText.gone()
                            }
                            pageFailed(stage)
                        }
                    }
                }).async()

            } else if (parser == 31 || parser == 37 || parser == 41) {

                // The request body is the JSON object {"url": ...} with the URL of this stage's page.
                val body = JsonObject()
                body["url"] = feedURL
                // The body is POSTed as JSON and the response string is handled in the callback,
                // where each outcome posts its view work to the UI thread.
                request =
                    Fuel.post("https://feed-reader.example/readrss").header(mapOf("Content-Type" to "application/json")).body(body.toJsonString())
                        .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            v("failed " + result.error)
                            runOnUiThread {
                                val swipeLayout = findViewById<SwipeRefreshLayout>(R.id.refresh)
                                if (swipeLayout != null) {
                                    stopRefreshing(swipeLayout)
                                }
                                val loading = findViewById<ProgressBar>(R.id.loading)
                                if (loading != null) {
                                    loading.gone()
                                }
                                // Failure stops the refresh and progress views and shows a toast;
                                // a failed page drops its placeholder so the next scroll asks again.
                                Toast.makeText(this, "Couldn't load new articles", Toast.LENGTH_SHORT).show()
                                pageFailed(stage)
                            }
                        }
                        is Result.Success -> {
                            runOnUiThread {
                                // setupAdapter runs only when the response parses to a JSON object
                                // and getNodeFeed returns a list built with channelId and
                                // category.
                                val jsonResult = result.get().toJsonObject()
                                if (jsonResult != null) {
                                    val articles = JSONUtils.getNodeFeed(jsonResult, channelId, category)
                                    if (articles != null) {
                                        setupAdapter(stage, articles)
                                    }
                                }

                            }

                        }
                    }

                }
            }
        } else {
            // With no connection a toast is shown and a page's placeholder dropped. The loading
            // views are not hidden here.
            Toast.makeText(this, "Internet Connection Unavailable", Toast.LENGTH_SHORT).show()
            pageFailed(stage)
        }
    }

}
