/*
 * Shows one news channel's articles in a swipe-to-refresh list, filled first from the local
 * database and then from the network. onCreate reads the channel's arguments, and loading starts
 * only once the view exists and the fragment has been shown. loadOffline hands the fragment to
 * LoadOfflineTask. getFeeds picks a fetch route by parser id and passes the fragment, URL and a
 * type code to a callback object. setupAdapter acts on that type code: 1 and 3 fill the list the
 * first time, 2 puts new stories on top, and 4 or 0 append a page. The articles list and the
 * hasFinishedLoading and hasSetupAdapter flags are shared across these steps.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.FeedAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import com.apps.sancorp.ghananewsdigest.utils.DigestAnalytics
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.startRefreshing
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.apps.sancorp.ghananewsdigest.utils.WrapContentLinearLayoutManager
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.pkmmte.pkrss.PkRSS
import com.webianks.library.PopupBubble

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread

class Feeds: Fragment() {

    /**
     * These four strings, channelId and parser come from the arguments in onCreate and stay empty
     * or zero until then.
     */
    internal var feedURL = ""
    internal var category = ""
    internal var image = ""
    internal var name = ""
    /**
     * Given to FeedAdapter when it is built; showLoadMoreProgressbar and the type 4/0 branch of
     * setupAdapter change this list and then tell the adapter which position changed.
     */
    internal var articles = ArrayList<DigestFeed>()
    /**
     * Set back to 1 in onDestroyView, so a recreated view starts from the first page.
     */
    internal var page = 1
    internal var channelId = 0
    /**
     * Chooses the fetch route in getFeeds and the result of loadURL.
     */
    internal var parser = 0
    internal var rssParser: Parser? = null
    internal var dbo: DatabaseOperations? = null
    internal var feedAdapter: FeedAdapter? = null
    private var linearLayoutManager: WrapContentLinearLayoutManager? = null
    private var request : CancellableRequest? = null
    internal var retryCount = 0
    /**
     * Keeps setUpFeedAdapter, and with it initListeners, to one run per view.
     */
    private var hasSetupAdapter = false
    /**
     * The first setupAdapter call sets this to true. Pull-to-refresh starts a load only while it
     * is true and clears it first, so a refresh during a pending load just stops the spinner.
     */
    private var hasFinishedLoading: Boolean? = false
    /**
     * This flag and mViewCreated must both be true before the first load runs.
     */
    private var mUserSeen: Boolean = false
    private var mViewCreated: Boolean = false
    internal var refresh: SwipeRefreshLayout? = null
    internal var popupBubble : PopupBubble? = null


    /**
     * Only the first change to visible counts; later hints do nothing until onDestroyView clears
     * mUserSeen.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (!mUserSeen && isVisibleToUser) {
            mUserSeen = true
            tryViewCreatedFirstSight()
        }
    }

    private fun onViewCreatedFirstSight() {
        loadOffline()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            // The arguments must come from newInstance, which puts every key; a missing string key
            // returns null here and the !! throws.
            feedURL = it.getString(ARG_FEED_URL)!!
            category = it.getString(ARG_CATEGORY)!!
            channelId = it.getInt(ARG_CHANNEL_ID)
            parser = it.getInt(ARG_PARSER)
            name = it.getString(ARG_CHANNEL_NAME)!!
            image = it.getString(ARG_CHANNEL_IMAGE)!!
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        // When container is null, v is null and the view fields below stay null.
        val v = container?.inflate(R.layout.fragment_feeds)
        popupBubble = v?.findViewById(R.id.popup_bubble)
        // The bubble stays hidden until new stories arrive.
        popupBubble?.gone()
        refresh = v?.findViewById(R.id.refresh)
        dbo = context?.getDatabase()
        return v
    }

    /**
     * Called once per view from setUpFeedAdapter, after the RecyclerView has its adapter.
     */
    private fun initListeners() {
        popupBubble?.setRecyclerView(requireView().findViewById(R.id.feeds))
        popupBubble?.setPopupBubbleListener(object : PopupBubble.PopupBubbleClickListener {
            override fun bubbleClicked(context: Context?) {
                // A tap scrolls to the top only while the bubble is activated.
                if (popupBubble?.isActivated.wrapCast()){
                    requireView().findViewById<RecyclerView>(R.id.feeds).smoothScrollToPosition(0)
                    popupBubble?.hide()
                    popupBubble?.deactivate()
                }
            }

        })
        requireView().findViewById<RecyclerView>(R.id.feeds).addOnScrollListener(object:RecyclerView.OnScrollListener(){

            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                // Once the first item is fully visible, the new stories are in view, so the bubble
                // is hidden and deactivated. This check needs linearLayoutManager, which
                // setUpFeedAdapter assigns.
                if (linearLayoutManager?.findFirstCompletelyVisibleItemPosition().wrapCast() == 0
                    && popupBubble?.isActivated.wrapCast()){
                    popupBubble?.hide()
                    popupBubble?.deactivate()
                }
            }

        })
        // A refresh reloads only when online and the previous load has finished; it runs
        // LoadOfflineTask with type 2.
        refresh?.setOnRefreshListener {
            refresh?.startRefreshing()
            if (context!!.isConnectedToInternet()) {
                if (hasFinishedLoading.wrapCast()) {
                    hasFinishedLoading = false
                    loadOffline(2)
                } else {
                    refresh?.stopRefreshing()
                }
            } else {
                refresh?.stopRefreshing()
            }


        }
    }

    /**
     * Example: type 3 with 20 cached articles stops the spinner and hides the loading text,
     * reports a reach of 20 and stores the 20 articles. It then builds the adapter and calls
     * getFeeds with type 2, which passes that type to its callback.
     */
    internal fun setupAdapter(type: Int, list: ArrayList<DigestFeed> = ArrayList()) {
        if (!hasFinishedLoading.wrapCast())
            hasFinishedLoading = true
        when (type) {
            1, 3 -> {
                refresh?.stopRefreshing()
                val messageTV = requireView().findViewById<TextView>(R.id.loading_text)
                messageTV?.gone()
                if (context != null)
                    DigestAnalytics.newsReach(list.size, context!!)
                if (type == 1) {
                    val horizontalProgressBar = requireView().findViewById<ProgressBar>(R.id.horizontal_progress)
                    horizontalProgressBar?.gone()
                }
                articles = list
                if (articles.size > 0) {
                    // Only a non-empty list is written to the database.
                    this.dbo?.setArticles(dbo!!, articles)
                    articles = list
                }
                setUpFeedAdapter()
                if (type == 3)
                    getFeeds(2, feedURL)

            }
            2 -> {
                requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                refresh?.stopRefreshing()
                if (context != null) {
                    DigestAnalytics.newsReach(list.size, context!!)
                }
                // Articles not stored yet are stored and put on top off the UI thread; the UI step
                // notifies the adapter and shows the "N New Stories" bubble.
                doAsync(task = SetupAdapterTask(this, list))
            }
            // Example: 21 items, the last being the placeholder from showLoadMoreProgressbar. The
            // code removes index 20, the size becomes 20, and notifyItemRemoved(20) names the old
            // index.
            4, 0 -> {
                // Drop the trailing load-more item before appending the new page
                if (articles != null) {
                    context?.runOnUiThread {
                            val position = articles.size - 1
                            if (articles != null)
                                articles.removeAt(position)

                            if (articles != null) {
                                val size = articles.size
                                feedAdapter?.notifyItemRemoved(size)
                            }

                    }
                }
                // The page is written to the database off the UI thread and then appended to the
                // adapter on the UI thread.
                doAsync {
                    dbo?.setArticles(dbo!!, list)
                    context?.runOnUiThread {
                        feedAdapter?.addLoadedArticles(list)
                    }
                }
            }
        }

    }

    /**
     * Runs only once per view; later pages reach the adapter through
     * addLoadedArticles instead of a new adapter.
     */
    private fun setUpFeedAdapter() {
        if (!hasSetupAdapter) {
            hasSetupAdapter = true
            // The layout manager is kept in a field so the scroll listener can ask for the first
            // fully visible position.
            linearLayoutManager = WrapContentLinearLayoutManager(context)
            requireView().findViewById<RecyclerView>(R.id.feeds)?.layoutManager  = linearLayoutManager
            try {
                feedAdapter = articles.let {
                    FeedAdapter(context!!, requireView().findViewById<RecyclerView>(R.id.feeds)!!,
                        saved = false, feeds = it, itemClick = ArticleClickHandler(this) )
                }
                // The load-more listener gets this fragment so it can ask for the next page.
                feedAdapter?.setOnLoadMoreListener(LoadMoreListener(this))
                requireView().findViewById<RecyclerView>(R.id.feeds)!!.adapter = feedAdapter
                requireView().findViewById<RecyclerView>(R.id.feeds)!!.setHasFixedSize(true)
                initListeners()

            } catch (e: Exception) {
            }

        }
    }

    /**
     * Appends a placeholder item marked "PROGRESS" as the load-more row. The type 4/0 branch of
     * setupAdapter removes it by dropping the last item, so nothing else may be added after it.
     */
    internal fun showLoadMoreProgressbar() {
        articles.add(
            DigestFeed(
                "PROGRESS",
                0,
                "",
                "",
                "",
                0,
                "",
                "",
                "",
                ""
            )
        )
        feedAdapter?.notifyItemInserted(articles.size - 1)
    }

    /**
     * Returns true only for the parser ids listed here.
     */
    internal fun loadURL(): Boolean {
        return if (parser == 39
            || parser == 8
            || parser == 7
            || parser == 19
            || parser == 37
            || parser == 37
            || parser == 29
            || parser == 23
            || parser == 41
            || parser == -2
        )
            true
        else
            false
    }

    /**
     * Called with type 3 at first sight and with type 2 on pull-to-refresh.
     */
    private fun loadOffline(type: Int = 3) {
        doAsync(task = LoadOfflineTask(this, type))
    }

    /**
     * Returns without fetching when the fragment has no context. Offline, it stops the spinner,
     * hides the progress bar and shows a toast. A parser id not listed below starts no request.
     */
    internal fun getFeeds(type: Int, url: String) {
        context ?: return
        if (context!!.isConnectedToInternet()) {
            // The parser id decides how the feed is fetched
            when (parser) {
                // Fetched by PkRSS with its cache skipped.
                29, 3, 8 -> {
                    PkRSS.with(context).load(url).skipCache().callback(GetFeedsCallback(this, url, type)).async()

                }
                // Sends the feed URL in a JSON body {"url": url} by POST; the response string goes
                // to GetFeedsFuel.
                31, 37, 41 -> {
                    val parameters = JsonObject()
                    parameters["url"] = url
                    // The request is kept so onDestroy can cancel it.
                    request = Fuel.post("https://feeds-api.example/readrss")
                        .header(mapOf("Content-Type" to "application/json"))
                        .body(parameters.toJsonString())
                        .responseString(GetFeedsFuel(this, url, type))
                }
                // Runs GetFeedsRss on a background thread.
                23, 7, 2 -> {
                    doAsync(task = GetFeedsRss(this, url, type))
                }
                // Runs GetFeedsParse on a background thread.
                11, 19, 39, 1 -> {
                    doAsync(task = GetFeedsParse(this, url, type))
                }
                -2 -> {
                    // For id -2, the url argument is sent as a category name rather than a feed
                    // address.
                    val categoryGroup = JsonObject()
                    categoryGroup["category"] = url
                    request = Fuel.post("https://feeds-api.example/headlines")
                        .header(mapOf("Content-Type" to "application/json"))
                        .body(categoryGroup.toJsonString())
                        .responseString(FeedsFetchCallback(this, url, type))
                }
            }
        } else {
            refresh?.stopRefreshing()
            requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
            context?.let {
                Toast.makeText(it, "No Internet Connection", Toast.LENGTH_SHORT).show()
            }

        }
    }


    /**
     * Cancels a pending Fuel request and the rssParser task, so neither finishes into a destroyed
     * fragment.
     */
    override fun onDestroy() {
        super.onDestroy()
        this.request?.cancel()
        this.rssParser?.cancel(true)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // Along with mUserSeen, this must be true before loading starts.
        mViewCreated = true
        tryViewCreatedFirstSight()
    }

    /**
     * Resets the flags so a recreated view loads again, from the first page and into a new
     * adapter, the next time it becomes visible.
     */
    override fun onDestroyView() {
        super.onDestroyView()
        mViewCreated = false
        mUserSeen = false
        hasSetupAdapter = false
        page = 1
    }

    /**
     * Whichever of the view being created or the fragment becoming visible happens second triggers
     * the load.
     */
    private fun tryViewCreatedFirstSight() {
        if (mUserSeen && mViewCreated) {
            onViewCreatedFirstSight()
        }
    }

    companion object {
        private const val ARG_FEED_URL = "feed_url"
        private const val ARG_CHANNEL_ID = "channel_id"
        private const val ARG_CHANNEL_NAME = "name"
        private const val ARG_CATEGORY = "category"
        private const val ARG_PARSER = "parser"
        private const val ARG_CHANNEL_IMAGE = "img"


        /**
         * Puts every argument that onCreate reads into the fragment's Bundle, so the values
         * survive the fragment being recreated.
         */
        fun newInstance(
            feedURL: String,
            channelId: Int,
            category: String,
            parser: Int,
            name: String,
            image: String
        ): Feeds {
            return Feeds().apply {
                arguments = Bundle().apply {
                    putString(ARG_FEED_URL, feedURL)
                    putString(ARG_CATEGORY, category)
                    putInt(ARG_CHANNEL_ID, channelId)
                    putInt(ARG_PARSER, parser)
                    putString(ARG_CHANNEL_NAME, name)
                    putString(ARG_CHANNEL_IMAGE, image)
                }
            }
        }
    }
}
