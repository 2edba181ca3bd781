/*
 * Shows one news article in an AdvancedWebView, built either from a locally stored DigestFeed
 * (initView) or from a notification's extras (getExtrasFromNotification). onCreate picks the path.
 * The notification path calls nodeParsing at once. The stored path loads the article in the
 * background and then rebuilds the options menu. HTML reaches the page only through renderHTML:
 * either straight from stored content via showContent, or after nodeParsing posts the article URL
 * to a remote parser. MyWebChromeClient's progress callbacks then allow saving, load tags and may
 * start one more parse through loadContentAgain. Shared flags such as loadURL, isLoading,
 * hasFinishedLoadingPage and loadContentAgain tie together swipe-to-refresh, retries, bookmarking
 * and cache clearing.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.text.Html
import android.text.TextUtils
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.view.WindowManager
import android.webkit.WebChromeClient
import android.webkit.WebResourceRequest
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.TagsAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.*
import com.apps.sancorp.ghananewsdigest.views.ImageDialog
import com.beust.klaxon.JsonObject
import com.facebook.share.model.ShareLinkContent
import com.facebook.share.widget.ShareDialog
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result
import com.google.firebase.perf.FirebasePerformance
import com.google.firebase.perf.metrics.Trace
import com.imangazaliev.circlemenu.CircleMenu
import com.imangazaliev.circlemenu.CircleMenuButton
import im.delight.android.webview.AdvancedWebView
import java.util.ArrayList
import kotlinx.android.synthetic.main.activity_view_article.*
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.toast
import org.jetbrains.anko.uiThread
import org.jsoup.Jsoup
import org.jsoup.select.Elements
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseSequence
import uk.co.deanwild.materialshowcaseview.ShowcaseConfig

/**
 * Implements AdvancedWebView.Listener so page events come back here; of the listener callbacks
 * overridden below, only onExternalPageRequest has a body.
 */
class ViewArticle : AppCompatActivity(), AdvancedWebView.Listener {

    /**
     * Never reset, so the tag loading and loadContentAgain call in onProgressChanged happen at
     * most once per activity instance, even if the WebView loads another page.
     */
    private var hasLoadedEnough = false
    var dbo: DatabaseOperations? = null
    /**
     * True when the article was bookmarked in this session or opened from saved articles;
     * onDestroy keeps the WebView cache only in that case.
     */
    private var isSaved = false
    private var isFromSavedArticles = false
    private var menuItem: MenuItem? = null
    /**
     * Holds different things by path: the feed extra in initView, the article URL on the
     * notification path and after loadContentAgain, and the stored article content once
     * showContent reads a parsed copy. nodeParsing posts whatever it holds as the url field.
     */
    private var content: String? = ""
    /**
     * When true, showContent fetches the article through nodeParsing unless the database marks it
     * parsed; when false the stored content is rendered directly. Read with !! in several places,
     * so it must stay non-null.
     */
    private var loadURL: Boolean? = false
    var article: DigestFeed? = null
    private var mWebChromeClient: MyWebChromeClient? = null
    private var mWebViewClient: MyWebViewClient? = null
    /**
     * Counts failed parse attempts and is never reset: a failure below 2 increments it and
     * retries, so one article gets at most three tries (0 → 1 → 2, then give up).
     */
    private var nodeParseCounter: Int = 0
    /**
     * Parser code from the intent: showContent sends 19, 23, 29 and 37 to nodeParsing type 1 and
     * any other value to type 2. With -2, a successful parse also replaces the image. With 11,
     * loadContentAgain starts the extra parse.
     */
    private var parser: Int = 0
    /**
     * Set when the WebView reports 100% progress; after that a swipe refresh stops immediately and
     * onStop no longer cancels the parse request.
     */
    private var hasFinishedLoadingPage = false
    /**
     * The Fuel call from the latest nodeParsing, kept so onStop can cancel it while the page
     * hasn't finished loading.
     */
    private var request: CancellableRequest? = null
    /**
     * True from showContent starting a parse until its response arrives; while set, the swipe
     * handler only stops the spinner.
     */
    private var isLoading: Boolean? = false
    /**
     * Created only in initView, so on the notification path it stays null and the start and stop
     * calls in nodeParsing do nothing.
     */
    private var nodeLoadingTrace: Trace? = null

    //fullscreen video
    private var mCustomView: View? = null
    /**
     * Callback handed over in onShowCustomView; onHideCustomView invokes it when the fullscreen
     * view is dismissed.
     */
    private var customViewCallback: WebChromeClient.CustomViewCallback? = null

    /**
     * Image URLs shown by the image dialog. getImages replaces the whole list after each render,
     * and showImageDialog adds URLs that are not yet in it.
     */
    var articleImages: ArrayList<String> = ArrayList()
    /**
     * Latest WebView load percentage (0 to 100); saveArticle refuses to save until it is above 50.
     */
    private var progress: Int? = 0
    private var fromNotifications: Boolean = false
    private var prefsManager: PrefsManager? = null
    /**
     * Starts true and is cleared by the first call to loadContentAgain(). While true, renderHTML
     * stores every rendered page as parsed content, and parse failures don't show the error
     * animation.
     */
    private var loadContentAgain: Boolean = true
    /**
     * Filled from the channel extra; used in the info line, analytics and saved-article records.
     */
    private var channelName = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        // Enabled before super.onCreate and setContentView so vector drawables referenced from
        // resources can be loaded while the layout inflates.
        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true)
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_article)
        setupActionBar()
        initListeners()
        // Both must exist before the load paths below; initView's background work and
        // onCreateOptionsMenu query dbo.
        dbo = getDatabase(this)
        prefsManager = PrefsManager(this)

        // This extra fixes the loading path for the whole activity: fromNotifications is also read
        // by nodeParsing, renderHTML, saveArticle and onBackPressed.
        fromNotifications = intent.getBooleanExtra("from_notification", false)

        if (fromNotifications) {
            fLog("view article through notification")
            horizontal_progress?.visible()
            // The progress bar is shown first because getExtrasFromNotification starts the network
            // parse straight away.
            getExtrasFromNotification()
            val b = Bundle()
            b.putString("notification_view_article", "view_feed")
            logEvent(this, b, "notification_view_article")
            fLog("notification click to view article")
        } else {
            initView()
        }
        fLog("view article")

        // The tutorial runs only until the flag is stored right after the sequence starts; any
        // exception inside the block passed to wait is swallowed so the article still shows.
        if (!wrapCast(prefsManager?.getHasSeenArticleTut())) {
            wait(this, 2) {
                try {
                    val config = ShowcaseConfig()
                    config.setDelay(500)

                    val sequence = MaterialShowcaseSequence(this, "view_article_tut")

                    sequence.setConfig(config)

                    // target_view is made visible so it can be highlighted as the first tutorial
                    // step.
                    target_view.visible()
                    sequence.addSequenceItem(target_view, "You can tap here to show all pictures in this article", "GOT IT")
                    sequence.addSequenceItem(info, "Long press on any empty space to show smart actions. Give it a try", "GOT IT")
                    sequence.start()
                    prefsManager?.setHasSeenArticleTut(true)
                } catch (e: Exception) {

                }
            }
        }
    }

    /**
     * Builds a DigestFeed from the notification extras, fills the header views and then parses the
     * URL with the parser extra (default 2). The url extra becomes both content and link, and the
     * id is derived by LZString.compress from that URL. Any exception, such as a missing url extra
     * reaching content!!, sends the user to Home and finishes this activity.
     */
    private fun getExtrasFromNotification(){
        try {
            content = intent.getStringExtra("url")
            // The remaining constructor values start blank or zero; most are filled from extras
            // below.
            article = DigestFeed(LZString.compress(content), -1, "", "", "", 0, "", "", "", "", false)
            article?.link = content!!
            article?.title = intent.getStringExtra("title")
            aritcle_title.text = article?.title
            channelName = intent.getStringExtra("channel")
            article?.author = intent.getStringExtra("author")
            article?.pubDate = intent.getLongExtra("pub_date", 0)
            article?.image = intent.getStringExtra("pic")
            article?.description = intent.getStringExtra("description")

            aritcle_title.setFont("SourceSansPro-SemiBold.ttf")
            info.setFont("OpenSans-Light.ttf")
            // The info line is the channel alone when the author is empty, otherwise "channel •
            // author"; a nonzero pub_date then appends " • " plus the formatted time.
            if (wrapCast(article?.author?.isEmpty())) {
                info.text = channelName
            } else {
                info.text = "$channelName • ${article?.author}"
            }
            // 0 is the default when pub_date is absent, so a missing date leaves the time part off
            // the info line.
            if (article != null && article?.pubDate!! != 0L) {
                info.text = "${info.text} • ${TimeUtils.convertLongToTime(article?.pubDate!!)}"
            }

            // Image errors are caught separately so a bad picture doesn't reach the outer catch
            // and send the user home.
            try {
                if (!wrapCast(article?.image?.isEmpty())) {
                    article_image.displayImage(article?.image, false, false, true)
                    article_image.setOnClickListener {
                        showImageDialog(article?.image!!, true)
                    }
                }
            } catch (e: Exception) {

            }

            if (article?.description!!.isNotEmpty()) {
                description.setFont("SourceSansPro-Regular.ttf")
                // FROM_HTML_MODE_COMPACT exists only from API 24; older devices use the deprecated
                // single-argument fromHtml.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    description.text = Html.fromHtml(article?.description, Html.FROM_HTML_MODE_COMPACT)
                } else {
                    description.text = Html.fromHtml(article?.description)
                }
            } else {
                description.gone()
            }
            DigestAnalytics.pushReadAnalytics(content!!)
            DigestAnalytics.newsReadAnalytics(wrapCast(article?.author), channelName, wrapCast(article?.title), "notification")
            // With the default 2, nodeParsing uses its second endpoint.
            nodeParsing(intent.getIntExtra("parser", 2))
        } catch (e: Exception) {
            startActivity<Home>()
            finish()
        }
    }

    /**
     * Reads launch extras, calls LoadArticle off the main thread, then finishes setup on the UI
     * thread. The UI block reads article, so it relies on the background step having set it; until
     * then article is null.
     */
    private fun initView() {
        // The trace exists only on this path; nodeParsing starts it and stops it when the response
        // arrives.
        nodeLoadingTrace = FirebasePerformance.getInstance().newTrace("node_article_loading")
        content = intent.getStringExtra("feed")
        loadURL = intent.getBooleanExtra("load", false)
        isFromSavedArticles = intent.getBooleanExtra("is_saved", false)
        // Articles opened from saved articles count as saved, so onDestroy keeps the WebView
        // cache.
        if (isFromSavedArticles) {
            isSaved = true
        }
        parser = intent.getIntExtra("parser", 0)
        doAsync {
            LoadArticle(this@ViewArticle)(this)
            uiThread {
                title = article?.title

                // Without a parsed copy in the database, article.content is replaced with the feed
                // extra. parseStatus!! throws if dbo is null.
                var parseStatus = dbo?.isArticleParsed(dbo, article?.id)

                if (!parseStatus!!) {
                    article?.content = wrapCast(content)
                }
                channelName = intent.getStringExtra("channel")

                if (article?.description!!.isNotEmpty()) {
                    description?.setFont("SourceSansPro-Regular.ttf")
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        description?.text = Html.fromHtml(article?.description, Html.FROM_HTML_MODE_COMPACT)
                    } else {
                        description?.text = Html.fromHtml(article?.description)
                    }
                } else {
                    description?.gone()
                }

                DigestAnalytics.pushReadAnalytics(wrapCast(article?.link))
                DigestAnalytics.newsReadAnalytics(wrapCast(article?.author), channelName, wrapCast(article?.title), wrapCast(intent.getStringExtra("channel_category")))
                // Rebuilding the menu makes onCreateOptionsMenu check the bookmark state now that
                // article.id is available.
                invalidateOptionsMenu()
            }
        }
    }

    /**
     * Opens the circle menu over a dimming overlay; both are hidden again only when the close
     * animation ends.
     */
    private fun showCircleMenu() {
        circleMenu.visible()
        circleMenu.toggle()
        dialog_overlay.visible()
    }

    private fun initListeners() {

        // Long presses on the WebView and on its parent both open the circle menu; the WebView
        // handler returns true to consume the event, the parent's returns false.
        mWebView.setOnLongClickListener {
            showCircleMenu()
            true
        }
        mWebView.isLongClickable = false
        mWebView.isHapticFeedbackEnabled = false
        relative_parent.setOnLongClickListener {
            showCircleMenu()
            false
        }

        circleMenu.setEventListener(object : CircleMenu.EventListener {
            override fun onMenuOpenAnimationStart() {

            }

            override fun onMenuOpenAnimationEnd() {

            }

            override fun onMenuCloseAnimationStart() {

            }

            // Hiding waits for the end of the close animation so the menu isn't removed while it
            // is still animating.
            override fun onMenuCloseAnimationEnd() {
                dialog_overlay.gone()
                circleMenu.gone()
            }

            override fun onButtonClickAnimationStart(menuButton: CircleMenuButton) {

            }

            override fun onButtonClickAnimationEnd(menuButton: CircleMenuButton) {

            }
        })

        circleMenu.setOnItemClickListener(CircleMenuItemClick(this))
        // Tapping the overlay toggles the open menu closed, and onMenuCloseAnimationEnd then hides
        // both.
        dialog_overlay.setOnClickListener {
            circleMenu.toggle()
        }

        // A pull retries loading only when online, no parse is pending and the page hasn't reached
        // 100%; otherwise just the spinner is stopped. An empty view left by an earlier failure is
        // hidden before retrying.
        swipe_refresh.setOnRefreshListener {
            swipe_refresh.startRefreshing()
            if (isConnectedToInternet(this)) {
                if (empty_view.visibility == View.VISIBLE) {
                    empty_animation.pauseAnimation()
                    empty_view.gone()
                }
                if (hasFinishedLoadingPage || wrapCast(isLoading)) {
                    swipe_refresh.stopRefreshing()
                } else
                    showContent()

            } else {
                toast("Internet Connection Unavailable")
                swipe_refresh?.stopRefreshing()
                horizontal_progress?.gone()
            }
        }

    }

    /**
     * Plays the bookmark animation from its JSON asset and attaches BookmarkAnimationListener to
     * its frame updates; saveArticle calls this only after a save, never after a delete.
     */
    private fun doBookmarkAnimation() {
        bookmark_animation.visible()
        bookmark_animation.scaleUp()
        bookmark_animation.setAnimation("bookmark_animation.json")
        bookmark_animation.playAnimation()
        bookmark_animation.addAnimatorUpdateListener(BookmarkAnimationListener(this))
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = ""
    }

    /**
     * Every branch falls through to super.onOptionsItemSelected, whose result is returned.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
            }
            R.id.bookmark -> {
                saveArticle()
            }
            R.id.share -> {
                share()
            }
            R.id.original -> {
                if (article?.link != null) {
                    openInChrome(article?.link)
                }
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Toggles the bookmark. The current state is read from the database, passed to
     * updateArticleSavedStatus, and the UI switches to the opposite state. Nothing happens if dbo
     * is null. Saving is refused until the page has loaded past 50%, so at progress 40 only a
     * toast appears. doAnimation controls the delayed animation after a save.
     */
    fun saveArticle(doAnimation: Boolean = true) {
        val isBookmarked = dbo?.isArticleBookmarked(dbo, article?.id)
        isBookmarked?.let {
            if (wrapCast(progress) > 50) {
                var image = ""
                // Articles built from notification extras, or opened from a tag, are written with
                // setArticle before the status update; the notification case stores a fixed image
                // name instead of an image extra.
                if (fromNotifications) {
                    dbo?.setArticle(dbo, article!!)
                    image = "somepic.png"
                } else {
                    if (intent.getBooleanExtra("from_tag", false)) dbo?.setArticle(dbo, article!!)
                    channelName = intent.getStringExtra("channel")
                    image = intent.getStringExtra("image")
                }
                // article.id!! and loadURL!! require both to be set, so this throws before the
                // article has loaded.
                dbo?.updateArticleSavedStatus(dbo, SavedArticle(article?.id!!, channelName, image, loadURL!!), isBookmarked)
                if (isBookmarked) {
                    toast("Article Deleted")
                    menuItem?.icon = ContextCompat.getDrawable(this,  R.drawable.ic_bookmark_save)
                    menuItem?.isChecked = false
                    ic_save.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_save)!!)
                    isSaved = false
                } else {
                    toast("Article saved")
                    isSaved = true
                    menuItem?.icon = ContextCompat.getDrawable(this,  R.drawable.ic_bookmark_saved)
                    menuItem?.isChecked = true
                    ic_save.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_saved)!!)
                    sendLog("news_saved")
                    DigestAnalytics.newsSavedOrSharedAnalytics(wrapCast(article?.author), channelName, wrapCast(article?.title), false, "")
                    if(doAnimation){
                        wait(this, 1){
                            doBookmarkAnimation()
                        }
                    }
                }

                // The saved-articles list is flagged for refresh after both saving and deleting.
                PrefsManager(this).setRefreshSavedArticles(true)
            } else {
                toast("Please wait for article to finish loading before you save.")
            }
        }
    }

    /**
     * Needs a connection; shareLink gets the article title and link, and the share is then logged
     * under the general provider.
     */
    fun share() {
        if (isConnectedToInternet(this)) {
            article?.let {
                shareLink(it.title, it.link)
            }
            sendSocialLog("general")
        } else {
            toast("Internet Connection Unavailable")
        }
    }

    /**
     * Builds the analytics bundle from the channel extra and the article. channel_category is left
     * out for saved articles, and author is added only when non-empty. article must be non-null.
     */
    private fun sendLog(key: String) {
        val b = Bundle()
        b.putString("channel_name", intent?.getStringExtra("channel"))
        if (!isFromSavedArticles) {
            b.putString("channel_category", intent?.getStringExtra("channel_category"))
        }
        b.putString("title", article!!.title)
        if (article!!.author.isNotEmpty()) {
            b.putString("author", article!!.author)
        }
        logEvent(this, b, key)
    }

    /**
     * Same bundle as sendLog plus the provider, logged under both news_shared and share, and also
     * sent to DigestAnalytics with the shared flag true.
     */
    private fun sendSocialLog(provider: String) {
        val b = Bundle()
        b.putString("social", provider)
        b.putString("channel_name", intent?.getStringExtra("channel"))
        if (!isFromSavedArticles) {
            b.putString("channel_category", intent?.getStringExtra("channel_category"))
        }
        b.putString("title", article!!.title)
        if (article!!.author.isNotEmpty()) {
            b.putString("author", article!!.author)
        }
        logEvent(this, b, "news_shared")
        logEvent(this, b, "share")
        DigestAnalytics.newsSavedOrSharedAnalytics(wrapCast(article?.author), channelName, wrapCast(article?.title), true, provider)
    }

    /**
     * Tries the Facebook SDK share dialog first; if that throws, it opens the web sharer URL with
     * the article link in a browser. The share is logged in both cases.
     */
    fun shareAppLinkViaFacebook() {
        if (isConnectedToInternet(this)) {
            try {
                val shareDialog = ShareDialog(this)
                shareDialog.show(
                        ShareLinkContent.Builder()
                                .setContentUrl(Uri.parse(article!!.link))
                                .setQuote("Sent from Ghana News Digest App")
                                .build()
                )
            } catch (e: Exception) {
                val shareUrl = "https://www.facebook.com/sharer/sharer.php?u=${article!!.link}"
                val intent = Intent(Intent.ACTION_VIEW, Uri.parse(shareUrl))
                startActivity(intent)
            }
            sendSocialLog("facebook")
        } else {
            toast("Internet Connection Unavailable")
        }
    }

    /**
     * Opens the Twitter web intent URL. Link and text go through Uri.encode, so spaces, & and the
     * newline can't break the query string.
     */
    fun shareTweet() {
        if (isConnectedToInternet(this)) {
            val url = "http://www.twitter.com/intent/tweet?url=${Uri.encode(article!!.link)}&text=${Uri.encode("${article!!.title}. \nShared with Ghana News Digest App")}"
            val intent = Intent(Intent.ACTION_VIEW)
            intent.data = Uri.parse(url)
            startActivity(intent)
            sendSocialLog("twitter")
        } else {
            toast("Internet Connection Unavailable")
        }
    }

    /**
     * Sends plain text only to the WhatsApp package; if no app can take it, startActivity throws,
     * which is caught and shown as a toast. The share is logged either way.
     */
    fun shareOnWhatsapp() {
        if (isConnectedToInternet(this)) {
            val intent = Intent()
            intent.action = Intent.ACTION_SEND
            intent.putExtra(Intent.EXTRA_TEXT, "${article!!.link}. \nShared with Ghana News Digest App")
            intent.type = "text/plain"
            intent.setPackage("com.whatsapp")
            try {
                startActivity(intent)
            } catch (e: Exception) {
                toast("Whatsapp not installed")
            }
            sendSocialLog("whatsapp")
        } else {
            toast("Internet Connection Unavailable")
        }
    }

    /**
     * Posts {"url": content} as JSON to one of two parser endpoints (type 1 picks the first, any
     * other value the second) and renders the returned article HTML. The response handler updates
     * views and the retry counter, and it clears isLoading on both outcomes.
     */
    private fun nodeParsing(type: Int = 1) {
        nodeLoadingTrace?.start()
        val url = if (type == 1) "https://article-parser.example/parsearticle2" else "https://article-parser.example/mercufy2"
        val data = JsonObject()
        data["url"] = content
        fLog("node parsing")

        // Stored in request so onStop can cancel it while the page is still loading.
        request = Fuel.post(url)
                .header(mapOf("Content-Type" to "application/json"))
                .body(data.toJsonString())
                .responseString { _, _, result ->
                    when (result) {
                        is Result.Failure -> {
                            // On failure the counter decides. At 2, loading stops, and the error
                            // animation shows only if loadContentAgain has already run. Below 2,
                            // it is incremented and the request repeated: directly for
                            // notifications, through showContent otherwise.
                            isLoading = false
                            e("couldn't node parse the article")
                            nodeLoadingTrace?.stop()
                            if (nodeParseCounter == 2) {
                                if (!loadContentAgain) {
                                    showWiperAnimation("Couldn't load full article. Please check your internet connection")
                                }
                                horizontal_progress.gone()
                                swipe_refresh.stopRefreshing()
                            } else {
                                nodeParseCounter++
                                if (fromNotifications) {
                                    nodeParsing(type)
                                } else {
                                    showContent()
                                }
                            }
                        }
                        is Result.Success -> {
                            nodeLoadingTrace?.stop()
                            isLoading = false
                            try {
                                // The response is a JSON object whose article field holds the HTML
                                // and whose optional image field holds a lead image; a missing
                                // article field throws from !! and lands in the catch below.
                                val data = result.value
                                val obj = data.toJsonObject()
                                // The parser's image is passed for notifications, for articles
                                // with a blank image and for parser -2; otherwise the current
                                // image is kept. For notifications renderHTML ignores the image
                                // argument.
                                if (fromNotifications) {
                                    renderHTML(purify(obj?.string("article")!!), obj.string("image").orEmpty(), true)
                                } else {
                                    if (article!!.image.isBlank()) {
                                        renderHTML(purify(obj?.string("article")!!), obj.string("image").orEmpty(), true)
                                    } else {
                                        if (parser == -2) {
                                            renderHTML(purify(obj?.string("article")!!), obj.string("image").orEmpty(), true)
                                        } else {
                                            renderHTML(purify(obj?.string("article")!!), isParsed = true)
                                        }
                                    }
                                }
                            } catch (e: Exception) {
                                horizontal_progress?.gone()
                                swipe_refresh?.stopRefreshing()
                                if (!loadContentAgain) showWiperAnimation("Couldn't load full article")
                            }
                        }
                    }
                }
    }

    private fun purify(content: String) : String{
        // Removes every pair of adjacent backslashes, because the literal "\\\\" is two characters
        // and String.replace matches it literally; a single backslash is left alone.
        return content.replace("\\\\", "")
    }

    /**
     * Chooses where the HTML comes from. When loadURL is true and no parsed copy is stored, it
     * needs a connection, starts nodeParsing and returns; offline it shows the empty view. In
     * every other case it renders content, first switching to the stored article.content when the
     * article is marked parsed. dbo and loadURL must be non-null.
     */
    fun showContent() {
        if (loadURL!!) {
            if (!dbo!!.isArticleParsed(dbo, article?.id)) {
                if (isConnectedToInternet(this)) {
                    isLoading = true
                    // The description stays visible while the parse runs; renderHTML hides it once
                    // content arrives.
                    if (wrapCast(article?.description).isNotEmpty()) {
                        description.setFont("SourceSansPro-Regular.ttf")
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            description.text = Html.fromHtml(article!!.description, Html.FROM_HTML_MODE_COMPACT)
                        } else {
                            description.text = Html.fromHtml(article!!.description)
                        }
                    } else {
                        description.gone()
                    }
                    horizontal_progress?.visible()
                    when (parser) {
                        19 -> nodeParsing()
                        23 -> nodeParsing()
                        29 -> nodeParsing()
                        37 -> nodeParsing()
                        else -> nodeParsing(2)
                    }
                } else {
                    horizontal_progress.gone()
                    swipe_refresh.stopRefreshing()
                    showWiperAnimation("Internet Connection Unavailable")
                }
                // Returning here keeps the raw content from rendering while the parse is pending;
                // the response handler calls renderHTML instead.
                return
            }
        }
        if (dbo!!.isArticleParsed(dbo, article?.id))
            content = article?.content
        renderHTML(content!!)
    }

    /**
     * Shows the empty-state view with its animation and message; the swipe handler hides it again
     * before a retry.
     */
    private fun showWiperAnimation(emptyText : String){
        empty_view.visible()
        empty_animation.playAnimation()
        empty_text.text = emptyText
        empty_text.setFont("OpenSans-Regular.ttf")
    }

    /**
     * Persists html where needed and loads it into the WebView. Outside the notification path, a
     * non-blank imageURL replaces the article image in memory and in the database and shows it.
     * Parsed results with loadURL set are stored as parsed content, and while loadContentAgain is
     * still true the html is stored as parsed in any case. Notification articles keep html only in
     * memory.
     */
    private fun renderHTML(html: String, imageURL: String = "" , isParsed : Boolean = false) {

        description?.gone()

        if (!fromNotifications) {
            if (imageURL.isNotBlank()) {
                article?.image = imageURL
                article?.content = html
                dbo?.updateArticleImage(dbo, imageURL, article?.id)
                article_image.visible()
                article_image.displayImage(article!!.image, false, false, true)
                article_image.setOnClickListener {
                    showImageDialog(article!!.image, true)
                }
            }

            if (isParsed && loadURL!!) {
                article?.content = html
                dbo?.updateParseStatus(dbo, true, article?.id)
                dbo?.updateArticleContent(dbo, html, article?.id)
            }

            if (loadContentAgain) {
                dbo?.updateParseStatus(dbo, true, article?.id)
                dbo?.updateArticleContent(dbo, html, article?.id)
            }
        } else {
            article?.content = html
        }
        // New clients are created on each render: MyWebViewClient loads requested URLs in this
        // WebView, and MyWebChromeClient drives the progress bar and fullscreen video.
        mWebViewClient = MyWebViewClient()
        mWebView.webViewClient = mWebViewClient
        mWebChromeClient = MyWebChromeClient()
        mWebView.webChromeClient = mWebChromeClient

        mWebView.setDesktopMode(false)
        mWebView.addPermittedHostname("www.g.com")
        // Routes AdvancedWebView events, including onExternalPageRequest, back to this activity.
        mWebView.setListener(this, this)
        mWebView.isHorizontalScrollBarEnabled = false
        horizontal_progress.gone()
        swipe_refresh.stopRefreshing()
        progress_bar.visible()
        // The max is 10000 because onProgressChanged passes the 0 to 100 progress multiplied by
        // 100; for example, 45% becomes 4500.
        progress_bar.max = 10000
        val webSettings: WebSettings = mWebView.settings
        webSettings.javaScriptEnabled = true
        webSettings.builtInZoomControls = true
        mWebView.setInitialScale(getScale())
        // Pages with embedded Instagram or Twitter posts load with that site as the base URL, so
        // relative URLs resolve against it; these skip the injected styles and font size. All
        // other HTML gets CSS for images, iframes, the bundled font and the chosen paragraph size
        // prepended.
        if (html.contains("class=\"instagram-media\"", ignoreCase = true)) {
            mWebView.loadDataWithBaseURL("https://www.instagram.com", html, "text/html", "utf-8", null);
        } else if (html.contains("class=\"twitter-tweet\"", ignoreCase = true)) {
            mWebView.loadDataWithBaseURL("https://www.twitter.com", html, "text/html", "utf-8", null);
        } else
            mWebView.loadHtml("<style>img{display:block;height: auto; max-width: 90%;width: auto;border-radius: 8px; background-color: white;box-shadow: 0 1px 4px 0 rgba(0, 0, 0, 0.2), 0 6px 20px 0 rgba(0, 0, 0, 0.19);margin-left: auto;margin-right: auto;margin-bottom:10px;margin-top:10px;} </style>" +
                    "<style>div{max-width: 100%;}</style>" +
                    "<style>html,body{    margin:0;    padding:0;    min-width: 100%;    LINE-HEIGHT: 150%;}</style>" +
                    "<style>iframe{ max-width: 80%;width: auto;height: auto; width: auto;}</style>" +
                    "<style type=\"text/css\">@font-face{font-family: \"mavenpro_regular\";src: url(\'file:///android_asset/fonts/SourceSansPro-Regular.ttf\');}body {font-family: \"mavenpro_regular\";    LINE-HEIGHT: 150%;}.videoWrapper {    position: relative;    padding-bottom: 56.25%; /* 16:9 */    padding-top: 25px;    height: 0;}.videoWrapper iframe {    position: absolute;    top: 0;    left: 0;    width: 100%;    height: 100%;}.video{    width: 100%;}</style>" +
                    getFontSize() + html)
        // The image list is rebuilt from the rendered HTML in the background.
        getImages(html)
    }

    /**
     * Maps the article size preference to a paragraph font-size rule: "0" gives small, "2" gives
     * large, and any other value, including unset, gives medium.
     */
    private fun getFontSize(): String {
        return when (getStringPreference(this, stringRes(this, R.string.article_size_key))) {
            "0" -> {
                "<style>p{font-size: small;}</style>"
            }
            "2" -> {
                "<style>p{font-size: large;}</style>"
            }
            else -> {
                "<style>p{font-size: medium;}</style>"
            }
        }
    }

    /**
     * Shows the article's tags in a horizontal list. Tapping a tag opens ViewTag with the url
     * extra plus "?s=" and the tag, with & removed and spaces turned into +, so "Rock & Roll"
     * becomes "?s=Rock++Roll". Exceptions are swallowed, leaving tags hidden.
     */
    fun loadTags() {
        try {
            if (wrapCast(article?.tags?.isNotEmpty())) {
                tags.layoutManager = LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false)
                tags.adapter = article?.tags?.let {
                    if (article!!.tags!!.size > 0) {
                        tag.visible()
                    }
                    TagsAdapter(it) {
                        DigestAnalytics.newsTagAnalytics(it.tag, channelName)
                        val url = "${intent.getStringExtra("url")}?s=${it.tag.replace("&", "").replace(" ", "+")}"
                        startActivity<ViewTag>("url" to url, "parser" to intent.getIntExtra("parser", 0), "load" to loadURL!!,
                                "channel" to intent.getStringExtra("channel"), "channel_id" to intent.getIntExtra("channel_id", 0), "image" to intent.getStringExtra("image"), "tag" to it.tag)

                    }
                }
            }
        } catch (e: Exception) {
        }
    }

    /**
     * Every URL the WebView asks about is loaded in this same WebView, and true marks the request
     * handled.
     */
    inner class MyWebViewClient : WebViewClient() {
        override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
            view.loadUrl(request.url.toString())
            return true
        }
    }

    /**
     * Adds url to articleImages if it is missing (at the front when isFirst, as for the header
     * image) and opens the dialog at its index. Offline, the dialog opens only for saved articles,
     * which also get the saved flag.
     */
    fun showImageDialog(url: String, isFirst: Boolean = false) {
        val dialog = ImageDialog(this)
        if (!articleImages.contains(url)) {
            if (isFirst) {
                articleImages.add(0, url)
            } else {
                articleImages.add(url)
            }
        }
        if (isConnectedToInternet(this) || isFromSavedArticles)
            dialog.showImage(articleImages, articleImages.indexOf(url), isFromSavedArticles)
        else
            toast("Internet Connection Unavailable")
    }

    /**
     * Collects each distinct img src in document order off the main thread. On the UI thread the
     * finished list replaces the activity field, dropping any URL showImageDialog added before.
     */
    private fun getImages(html: String) {
        doAsync {
            var articleImages = ArrayList<String>()
            var document = Jsoup.parse(html)
            var elements: Elements = document.select("img")
            for (el in elements) {
                var imageUrl = el.attr("src")
                if (articleImages.isNullOrEmpty() && imageUrl.isNotEmpty())
                    articleImages.add(imageUrl)
                else
                    imageUrl.let { articleImages.let { it1 -> if (!it1.contains(imageUrl)) it1.add(imageUrl) } }
            }
            uiThread { it.articleImages = articleImages }
        }
    }

    /**
     * Initial WebView scale in percent, treating 360 pixels of width as 100%; a 1080-pixel-wide
     * display gives 1080 / 360 × 100 = 300.
     */
    private fun getScale(): Int {
        val width = (getSystemService(Context.WINDOW_SERVICE) as WindowManager).defaultDisplay.width.toDouble()
        return (width / 360 * 100).toInt()
    }

    override fun onResume() {
        super.onResume()
        mWebView.onResume()
    }

    override fun onPause() {
        // The WebView is paused before the activity's own pause handling, mirroring onResume,
        // which resumes it afterwards.
        mWebView.onPause()
        super.onPause()
    }

    /**
     * Unless the article is saved, the WebView cache is cleared, including files on disk, before
     * the WebView is destroyed.
     */
    override fun onDestroy() {
        if (!isSaved)
            mWebView.clearCache(true)
        mWebView.onDestroy()
        super.onDestroy()
    }

    /**
     * Results are forwarded so AdvancedWebView can handle results of activities it launched.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        mWebView.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * AdvancedWebView.onBackPressed returns false when it handled back itself, for example by
     * going back in its history; in that case nothing else happens.
     */
    override fun onBackPressed() {
        if (!mWebView.onBackPressed()) {
            return
        }

        if (fromNotifications) {
            startActivity<Home>()
            finish()
        } else {
            super.onBackPressed()
        }
    }

    /**
     * Only the saved state is applied here. menuItem is kept so saveArticle can flip the icon
     * later, and dbo!! requires onCreate to have set the database.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.view_article, menu)
        menuItem = menu.findItem(R.id.bookmark)
        if (dbo!!.isArticleBookmarked(dbo, wrapCast(article?.id))) {
            menuItem?.icon = ContextCompat.getDrawable(this,  R.drawable.ic_bookmark_saved)
            menuItem?.isChecked = true
            ic_save.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_bookmark_saved)!!)
        }
        return true
    }

    override fun onDownloadRequested(url: String?, suggestedFilename: String?, mimeType: String?, contentLength: Long, contentDisposition: String?, userAgent: String?) {

    }

    /**
     * AdvancedWebView calls this for links outside its permitted hostnames. Image URLs open in the
     * image dialog and anything else in a Custom Tab; url!! assumes a non-null URL.
     */
    override fun onExternalPageRequest(url: String?) {
        if (isImage(url!!)) {
            showImageDialog(url)
        } else {
            openInChrome(url)
        }
    }

    /**
     * Opens url in a Custom Tab with the toolbar tinted to the primary colour, and only when
     * online.
     */
    private fun openInChrome(url: String?) {
        if (isConnectedToInternet(this)) {
            val builder = CustomTabsIntent.Builder()
            builder.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary))
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(this, Uri.parse(url))
        } else {
            toast("Internet Connection Unavailable")
        }
    }

    override fun onPageError(errorCode: Int, description: String?, failingUrl: String?) {
    }

    override fun onPageFinished(url: String?) {

    }

    override fun onPageStarted(url: String?, favicon: Bitmap?) {

    }

    /**
     * Reports load progress to the activity and handles fullscreen video by swapping the WebView
     * for customViewContainer.
     */
    inner class MyWebChromeClient : WebChromeClient() {
        private var mVideoProgressView: View? = null
        override fun onProgressChanged(view: WebView, newProgress: Int) {
            // progress feeds saveArticle's check against 50; the bar gets newProgress × 100 to
            // match its max of 10000, so 73% becomes 7300.
            progress = newProgress
            AnimUtils.setProgressWithAnimation(newProgress * 100, progress_bar)
            if (newProgress == 100) {
                // At 100%, swipe refresh is disabled, so a fully loaded page can't be reloaded by
                // pulling.
                hasFinishedLoadingPage = true
                swipe_refresh.isEnabled = false
                progress_bar?.gone()
            }

            // The first callback above 70% schedules loadTags and runs loadContentAgain;
            // hasLoadedEnough stops later callbacks from repeating them.
            if(newProgress > 70 && !hasLoadedEnough){
                wait(this@ViewArticle, 2) {
                    loadTags()
                }

                loadContentAgain()
                hasLoadedEnough = true
            }
        }

        override fun onShowCustomView(view: View, callback: WebChromeClient.CustomViewCallback) {
            // Only one custom view is allowed at a time; a second request is dismissed at once
            // through its own callback.
            if (mCustomView != null) {
                callback.onCustomViewHidden()
                return
            }

            mCustomView = view
            mWebView.visibility = View.GONE
            customViewContainer?.visible()
            customViewContainer?.addView(view)
            customViewCallback = callback
        }

        /**
         * Inflated on first use and reused for every later video load.
         */
        override fun getVideoLoadingProgressView(): View {
            if (mVideoProgressView == null) {
                val inflater = LayoutInflater.from(this@ViewArticle)
                mVideoProgressView = inflater.inflate(R.layout.video_progress, null)
            }
            return mVideoProgressView!!
        }

        /**
         * Restores the WebView and removes the fullscreen view; it returns early when none is
         * showing, so onStop and the back key can call it at any time.
         */
        override fun onHideCustomView() {
            super.onHideCustomView()
            if (mCustomView == null)
                return

            mWebView.visible()
            customViewContainer?.gone()
            mCustomView?.gone()
            customViewContainer?.removeView(mCustomView)
            customViewCallback?.onCustomViewHidden()
            mCustomView = null
        }
    }

    private fun inCustomView(): Boolean {
        return mCustomView != null
    }

    private fun hideCustomView() {
        mWebChromeClient?.onHideCustomView()
    }

    /**
     * Stopping leaves fullscreen video and, if the page never reached 100%, cancels the pending
     * parse request.
     */
    override fun onStop() {
        super.onStop()
        if (inCustomView()) {
            hideCustomView()
        }
        if (!hasFinishedLoadingPage)
            request?.request?.cancel()
    }

    /**
     * Back first closes fullscreen video, then steps back in WebView history; only when neither
     * applies does normal handling, and with it onBackPressed, run.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (inCustomView()) {
                hideCustomView()
                return true
            } else if ((mCustomView == null) && mWebView.canGoBack()) {
                mWebView.goBack()
                return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    /**
     * Runs at most once, since the flag is cleared first. For parser 11 it switches content to the
     * article link, sets loadURL and parses with type 2, so the parsed page replaces the one
     * shown. For any other parser it only clears the flag, which stops renderHTML storing every
     * render and lets parse failures show the error view.
     */
    private fun loadContentAgain(){
        if(loadContentAgain){
            loadContentAgain = false
            if(parser == 11){
                content = article!!.link
                loadURL = true
                nodeParsing(2)
            }
        }
    }
}
