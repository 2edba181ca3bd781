/*
 * Opens ViewArticle with the extras each entry point sends (Feeds, a tag search result, Saved and
 * a push notification). It checks parsing, storage, offline reading, bookmarks, sharing, the
 * tutorial, the video view and parser retries. Articles come from RssParser reading a feed and are
 * converted with a channel id and the Home category. stored saves the first article of channel 6
 * to the database, and fromFeeds builds the intent for an article like it. Helpers read the
 * WebView's last loadDataWithBaseURL data, select menu items, drive the long-press circle menu,
 * report the page as loaded and cut the network through the ConnectivityManager shadow.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.app.NotificationManager
import android.content.Intent
import android.net.ConnectivityManager
import android.os.Bundle
import android.os.Looper
import android.preference.PreferenceManager
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.pushnotifications.MyFirebaseMessagingService
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.convert
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import standin.StandIn
import java.time.Duration

class ViewArticleTest : AppTest() {

    private val dbo by lazy { DatabaseOperations(app) }
    /**
     * Base of every feed, image and article address these tests build.
     */
    private val site = "https://feeds.standin.example"

    /** A channel's articles as Feeds reads them from the stand-in's feed. */
    private fun feed(slug: String, channelId: Int, query: String = "") =
            RssParser("$site/$slug/feed$query").apply { parse() }.feed!!.convert(channelId, "Home")

    /** The extras ArticleClickHandler sends for an article of a channel whose parser opens the link. */
    private fun fromFeeds(a: DigestFeed, slug: String, name: String, parser: Int) = Intent(app, ViewArticle::class.java)
            .putExtra("feed", a.link).putExtra("load", true).putExtra("article_id", a.id).putExtra("channel", name)
            .putExtra("image", "$site/images/$slug.png").putExtra("url", "$site/$slug/feed").putExtra("parser", parser)
            .putExtra("channel_id", a.channelId).putExtra("is_saved", false).putExtra("channel_category", "Home")

    /**
     * Storing the article first gives ViewArticle a row to mark parsed and to serve again when
     * offline.
     */
    private fun stored(): DigestFeed = feed("tech-harbour", 6).first().also { dbo.setArticles(dbo, arrayListOf(it)) }

    private fun open(intent: Intent): ViewArticle = Robolectric.buildActivity(ViewArticle::class.java, intent).setup().get()

    private fun ViewArticle.web() = findViewById<WebView>(R.id.mWebView)
    /**
     * Stays null until the activity pushes HTML into the WebView, which is what the tests wait on.
     */
    private fun ViewArticle.html(): String? = shadowOf(web()).lastLoadDataWithBaseURL?.data
    private fun ViewArticle.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ViewArticle.item(id: Int) = findViewById<Toolbar>(R.id.toolbar).menu.findItem(id)
    private fun ViewArticle.menu(id: Int) = onOptionsItemSelected(item(id))
    /** The page reports it has loaded, as the WebView does. */
    private fun ViewArticle.loaded() = shadowOf(web()).webChromeClient.onProgressChanged(web(), 100)
    /**
     * Long-pressing the empty parent opens the circle menu, then the button with this id is
     * clicked.
     */
    private fun ViewArticle.circle(id: Int) {
        findViewById<View>(R.id.relative_parent).performLongClick()
        findViewById<View>(id).performClick()
    }
    private fun ViewArticle.started() = shadowOf(this).nextStartedActivity
    /** The bookmark icon, in the menu and on the circle menu's save button. */
    private fun ViewArticle.shows(id: Int) = ContextCompat.getDrawable(this, id)!!.constantState.let {
        it === item(R.id.bookmark).icon?.constantState && it === findViewById<ImageView>(R.id.ic_save).drawable.constantState
    }
    /**
     * Searches the view tree depth first for a TextView whose text is exactly this; returns the
     * first match or null.
     */
    private fun View.find(text: String): View? = if (this is TextView && this.text.toString() == text) this
            else (this as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { g.getChildAt(it).find(text) } }
    private fun offline() = shadowOf(app.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)

    @Test
    fun feedsArticleIsParsedStoredAndReadOfflineTheSecondTime() {
        // Text size "2" is Large, which gives the HTML a large paragraph font-size style.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(app.getString(R.string.article_size_key), "2").apply()
        val article = stored()
        // Baseline so the later checks count only this test's parser requests.
        val asked = StandIn.received("/mercufy2").size
        val view = open(fromFeeds(article, "tech-harbour", "Tech Harbour", 7))
        waitFor("the parsed article") { view.html() != null }
        // Exactly one parser request is made for the first open.
        assertEquals(asked + 1, StandIn.received("/mercufy2").size)
        assertEquals(article.title, view.text(R.id.aritcle_title))
        // The info line joins channel, author and age with bullets; the feed's newest article is
        // three hours old.
        assertEquals("Tech Harbour • Edem Tetteh • 3 hrs ago", view.text(R.id.info))
        assertTrue(view.text(R.id.description).startsWith("An Accra startup that uses drones"))
        val html = view.html()!!
        // The HTML opens with the size style and a paragraph holding the header image, and it ends
        // with the content stored in the article's row.
        assertTrue(html.contains("<style>p{font-size: large;}</style><p><img src=\"${article.image}\""))
        assertTrue(dbo.isArticleParsed(dbo, article.id))
        assertTrue(html.endsWith(dbo.getArticle(dbo, article.id)!!.content))
        val image = view.findViewById<ImageView>(R.id.article_image)
        // The class name shows Picasso has put its drawable into the header view.
        waitFor("the header image") { image.drawable.javaClass.simpleName == "PicassoDrawable" }

        // Offline, the second open rebuilds identical HTML from the parsed row and sends no new
        // parser request.
        offline()
        val again = open(fromFeeds(article, "tech-harbour", "Tech Harbour", 7))
        waitFor("the stored article") { again.html() != null }
        assertEquals(html, again.html())
        assertEquals(asked + 1, StandIn.received("/mercufy2").size)
    }

    @Test
    fun tagResultIsBookmarkedThenOpenedFromSavedAndRemoved() {
        // The s query asks the feed for a tag's articles, as a tag search result would.
        val article = feed("tech-harbour", 6, "?s=Gadgets").first()
        // A tag result carries the whole article as a parcelable plus from_tag, with no channel id
        // or parser.
        val view = open(Intent(app, ViewArticle::class.java).putExtra("feed", article.link).putExtra("load", true)
                .putExtra("article_id", article.id).putExtra("channel", "Tech Harbour").putExtra("image", "$site/images/tech-harbour.png")
                .putExtra("article", article).putExtra("from_tag", true))
        waitFor("the parsed article") { view.html() != null }
        assertEquals(article.title, view.text(R.id.aritcle_title))
        view.menu(R.id.bookmark)
        // Before loading ends, the bookmark only shows a toast and saves nothing.
        assertEquals("Please wait for article to finish loading before you save.", ShadowToast.getTextOfLatestToast())
        assertFalse(dbo.isArticleBookmarked(dbo, article.id))

        view.loaded()
        view.menu(R.id.bookmark)
        assertTrue(dbo.isArticleBookmarked(dbo, article.id))
        // Saving also sets the flag that asks the saved list to refresh.
        assertTrue(PrefsManager(app).getRefreshSavedArticles())
        assertTrue(view.item(R.id.bookmark).isChecked && view.shows(R.drawable.ic_bookmark_saved))
        val animation = view.findViewById<LottieAnimationView>(R.id.bookmark_animation)
        // The animation is first shown, then hidden again when it ends.
        waitFor("the bookmark animation") { animation.visibility == View.VISIBLE }
        waitFor("the animation to end and hide") { animation.visibility == View.GONE }
        assertEquals(listOf(article.id), dbo.getSavedArticles(dbo).map { it.id })
        // The saved event's form body carries the article title.
        waitFor("the saved analytics") { StandIn.received("/App/Analytics/news_saved.php").any { StandIn.form(it)["title"] == article.title } }

        // Saved's extras, offline
        offline()
        val saved = dbo.getSavedArticle(dbo, article.id)!!
        // These are Saved's extras: the link when the row says to load the URL, otherwise the
        // stored content, always with load false.
        val again = open(Intent(app, ViewArticle::class.java).putExtra("feed", if (saved.loadURL) article.link else article.content)
                .putExtra("load", false).putExtra("article_id", article.id).putExtra("channel", saved.channelName)
                .putExtra("image", saved.channelImage).putExtra("is_saved", true))
        // The bookmark item becomes checked once the activity finds the saved row.
        waitFor("the bookmarked article") { again.item(R.id.bookmark)?.isChecked == true }
        assertEquals(view.html(), again.html())
        // Cleared so that the delete below has to set it again.
        PrefsManager(app).setRefreshSavedArticles(false)
        again.loaded()
        again.findViewById<View>(R.id.relative_parent).performLongClick()
        assertEquals(View.VISIBLE, again.findViewById<View>(R.id.circleMenu).visibility)
        again.findViewById<View>(R.id.ic_save).performClick()
        assertEquals("Article Deleted", ShadowToast.getTextOfLatestToast())
        assertFalse(dbo.isArticleBookmarked(dbo, article.id))
        assertTrue(PrefsManager(app).getRefreshSavedArticles())
        assertTrue(!again.item(R.id.bookmark).isChecked && again.shows(R.drawable.ic_bookmark_save))
        // The overlay behind the circle menu is hidden after the delete.
        assertEquals(View.GONE, again.findViewById<View>(R.id.dialog_overlay).visibility)
    }

    @Test
    fun notificationOpensTheArticleAndBackLeavesTheVideoThenGoesHome() {
        val link = "$site/articles/502"
        // pubdate is two hours back in milliseconds, so the info line reads 2 hrs ago.
        val data = """{"channel":"Kumasi Chronicle","title":"Kumasi hosts schools athletics championship","author":"Akosua Frimpong",""" +
                """"pubdate":${System.currentTimeMillis() - 2 * 3600_000},"description":"Schools meet in Kumasi.","link":"$link","parser":39}"""
        // The article JSON sits under data, inside the message string that the service reads from
        // the bundle.
        val message = """{"title":"Athletics","message":"Kumasi hosts schools athletics championship","pic":"$site/images/article-502.png","type":3,"data":$data}"""
        // The service is built and handed the message directly, so exactly one notification is
        // posted.
        Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get()
                .onMessageReceived(RemoteMessage(Bundle().apply { putString("message", message) }))
        val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.single()
        // The notification's PendingIntent is opened with its saved intent, as a tap would open
        // it.
        val view = open(shadowOf(notification.contentIntent).savedIntent)
        waitFor("the parsed article") { view.html() != null }
        assertEquals("Kumasi hosts schools athletics championship", view.text(R.id.aritcle_title))
        assertEquals("Kumasi Chronicle • Akosua Frimpong • 2 hrs ago", view.text(R.id.info))
        assertEquals("Schools meet in Kumasi.", view.text(R.id.description))
        assertTrue(view.html()!!.contains("<img src=\"$site/images/article-502.png\""))
        // The last mercufy2 request names this article, so parser 39 is sent to that service as
        // well.
        assertTrue(StandIn.received("/mercufy2").last().contains("articles/502"))
        waitFor("the push read analytics") { StandIn.received("/App/Analytics/push_read.php").any { StandIn.form(it)["push_link"] == link } }

        val chrome = shadowOf(view.web()).webChromeClient
        val video = View(view)
        var hidden = 0
        // The lambda is the custom view callback; counting its calls shows when the activity
        // releases a view.
        chrome.onShowCustomView(video) { hidden++ }
        val container = view.findViewById<ViewGroup>(R.id.customViewContainer)
        assertTrue(container.visibility == View.VISIBLE && container.getChildAt(0) === video)
        assertEquals(View.GONE, view.web().visibility)
        chrome.onShowCustomView(View(view)) { hidden += 10 } // a second one while showing is refused
        // The refused view has its callback run at once, adding 10.
        assertEquals(10, hidden)
        // Back while a video is shown releases it: its callback runs, the container empties and
        // the WebView returns.
        view.onKeyDown(KeyEvent.KEYCODE_BACK, KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK))
        assertEquals(11, hidden)
        assertTrue(container.visibility == View.GONE && container.childCount == 0)
        assertEquals(View.VISIBLE, view.web().visibility)

        // With no video shown, back from a notification-opened article starts Home and finishes.
        view.onBackPressed()
        assertEquals(Home::class.java.name, view.started().component?.className)
        assertTrue(view.isFinishing)
    }

    @Test
    fun sharesGoThroughTheChooserFacebookTwitterAndWhatsApp() {
        val article = stored()
        val view = open(fromFeeds(article, "tech-harbour", "Tech Harbour", 7))
        waitFor("the parsed article") { view.html() != null }
        // Baseline for the share events this test adds.
        val shared = StandIn.received("/App/Analytics/news_shared.php").size

        view.menu(R.id.share)
        val chooser = view.started()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The chooser is titled with the article title, and its shared text starts with the link.
        assertEquals(article.title, chooser.getCharSequenceExtra(Intent.EXTRA_TITLE))
        assertTrue(chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.startsWith(article.link))
        view.circle(R.id.ic_fb)
        val facebook = view.started()
        assertEquals("Share on Facebook", facebook.getCharSequenceExtra(Intent.EXTRA_TITLE))
        // The Facebook share is a chooser titled for Facebook whose text ends with the link.
        assertTrue(facebook.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(article.link))
        view.circle(R.id.ic_twitter)
        val tweet = view.started()
        assertEquals(Intent.ACTION_VIEW, tweet.action)
        // The Twitter share is a VIEW of a twitter.com address that carries the link in its url
        // parameter.
        assertEquals("www.twitter.com", tweet.data!!.host)
        assertEquals(article.link, tweet.data!!.getQueryParameter("url"))
        // checkActivities(true) makes starting an intent that nothing resolves throw, which the
        // activity answers with the toast.
        shadowOf(app).checkActivities(true) // no installed app takes WhatsApp's package
        view.circle(R.id.ic_whatsapp)
        assertEquals("Whatsapp not installed", ShadowToast.getTextOfLatestToast())
        // Four events are expected, one each for the chooser, Facebook, Twitter and the failed
        // WhatsApp attempt.
        waitFor("the shares' analytics") { StandIn.received("/App/Analytics/news_shared.php").size == shared + 4 }
        assertEquals(setOf("general", "facebook", "twitter", "whatsapp"),
                StandIn.received("/App/Analytics/news_shared.php").drop(shared).map { StandIn.form(it)["source"] }.toSet())

        offline()
        view.menu(R.id.share)
        // Offline, sharing is refused with a toast and no intent is started.
        assertEquals("Internet Connection Unavailable", ShadowToast.getTextOfLatestToast())
        assertNull(view.started())
    }

    @Test
    fun tutorialOnceThenOriginalGalleryAndTagsOpenTheirScreens() {
        val article = stored()
        val view = open(fromFeeds(article, "tech-harbour", "Tech Harbour", 7))
        waitFor("the parsed article") { view.html() != null }
        val decor = view.window.decorView
        // The tutorial text is searched across the whole window, since it is not part of the
        // activity's layout.
        waitFor("the tutorial") { decor.find("You can tap here to show all pictures in this article") != null }
        decor.find("GOT IT")!!.performClick()
        waitFor("its second step") { decor.find("Long press on any empty space to show smart actions. Give it a try") != null }
        decor.find("GOT IT")!!.performClick()
        // Finishing both steps records the tutorial as seen.
        assertTrue(PrefsManager(app).getHasSeenArticleTut())

        view.menu(R.id.original)
        val original = view.started()
        assertEquals(Intent.ACTION_VIEW, original.action)
        assertEquals(article.link, original.dataString)
        // EXTRA_SESSION marks a Custom Tabs intent, so the original page opens in a custom tab.
        assertTrue(original.hasExtra(CustomTabsIntent.EXTRA_SESSION))

        // The gallery needs articleImages, which fill in after parsing, hence the wait.
        waitFor("the article's images") { view.articleImages.isNotEmpty() }
        view.findViewById<View>(R.id.article_image).performClick()
        // The gallery is a dialog whose content is a ViewPager holding one page per image.
        val gallery = ShadowDialog.getLatestDialog().findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as ViewPager
        assertEquals(listOf(article.image), view.articleImages)
        assertEquals(1, gallery.adapter!!.count)

        // Tags appear only after the page reports loaded.
        view.loaded()
        val tags = view.findViewById<RecyclerView>(R.id.tags)
        waitFor("the tags") { tags.childCount == 3 }
        assertEquals(listOf("Startups", "Drones", "Agriculture"), (0 until 3).map { (tags.getChildAt(it).findViewById<TextView>(R.id.tag_text)).text.toString() })
        tags.getChildAt(0).performClick()
        val tag = view.started()
        assertEquals(ViewTag::class.java.name, tag.component?.className)
        // The tag's url is the channel feed with the tag as the s query, with the channel id and
        // parser passed along.
        assertEquals("$site/tech-harbour/feed?s=Startups", tag.getStringExtra("url"))
        assertEquals(6, tag.getIntExtra("channel_id", 0))
        assertEquals(7, tag.getIntExtra("parser", 0))
        assertEquals("Startups", tag.getStringExtra("tag"))

        val again = open(fromFeeds(article, "tech-harbour", "Tech Harbour", 7))
        // Four seconds of main-looper time pass with no GOT IT button, because the tutorial was
        // already seen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4))
        assertNull(again.window.decorView.find("GOT IT"))
    }

    @Test
    fun parserFailureIsRetriedTwiceThenGivenUp() {
        // an article whose page the stand-in does not have: its parser answers 502
        val missing = feed("stage-and-screen", 7).first().copy(id = "missing7", link = "$site/articles/999")
        dbo.setArticles(dbo, arrayListOf(missing))
        val asked = StandIn.received("/parsearticle2").size
        val view = open(fromFeeds(missing, "stage-and-screen", "Stage and Screen", 29))
        val progress = view.findViewById<View>(R.id.horizontal_progress)
        // Three requests are the first attempt plus two retries, and the hidden progress bar marks
        // that the retrying has ended.
        waitFor("three attempts") { StandIn.received("/parsearticle2").size == asked + 3 && progress.visibility == View.GONE }
        // Sleeping and then idling give any late fourth attempt a chance to run before the count
        // is checked again.
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(asked + 3, StandIn.received("/parsearticle2").size)
        // Nothing is marked parsed and no HTML is loaded, while the feed's description stays on
        // screen.
        assertFalse(dbo.isArticleParsed(dbo, missing.id))
        assertNull(view.html())
        assertTrue(view.text(R.id.description).startsWith("An award-winning drama"))
    }
}
