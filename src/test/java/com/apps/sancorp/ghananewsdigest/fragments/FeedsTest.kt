/*
 * Opens ViewFeed with a channel and exercises its first page, a Feeds fragment. It covers loading
 * for each parser value used here, cached articles shown offline, a refresh merged under a
 * new-stories bubble, and paging from the network and then from the cache. It also covers opening
 * an article, which marks it read, and retrying a failing feed. open finds the fragment by the tag
 * FragmentPagerAdapter gives page 0. titles reads the fragment's articles, skipping entries whose
 * id is PROGRESS, so it counts stories whether or not they are on screen.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

class FeedsTest : AppTest() {

    private val site = "https://feeds.standin.example"
    private val dbo by lazy { DatabaseOperations(app) }

    /**
     * The channel's Home category uses the same feed URL as the channel itself.
     */
    private fun channel(id: Int, parser: Int, slug: String, name: String) = Channel(id, name, "$site/images/$slug.png", "$site/$slug/",
            "$site/$slug/feed", parser, arrayListOf(Categories("Home", "$site/$slug/feed")))

    /** The channel's first tab, as ViewFeed shows it. */
    private fun open(channel: Channel): Feeds = Robolectric.buildActivity(ViewFeed::class.java,
            Intent(app, ViewFeed::class.java).putExtra("channel", channel)).setup().get()
            .supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:0") as Feeds

    private fun Feeds.titles() = articles.filter { it.id != "PROGRESS" }.map { it.title }
    private fun Feeds.list() = requireView().findViewById<RecyclerView>(R.id.feeds)

    @Test
    fun everyParserFamilyLoadsItsFeedIntoTheList() {
        // Headlines has id -1, parser -2 and a first category with an empty url, which matches the
        // empty category the /headlines request must carry.
        val headlines = Channel(-1, "Headlines", "https://portal.example/App/IOS/Channels/android_headline.png", "", "", -2,
                arrayListOf(Categories("Headlines", ""), Categories("Africa", "AFRICA")))
        val newest = listOf(
                Triple(channel(1, 1, "coastal-herald", "Coastal Herald"), 10, "Parliament approves funding for regional roads"),
                Triple(channel(2, 2, "volta-voice", "Volta Voice"), 4, "Volta MPs push for a new regional hospital"),
                Triple(channel(3, 3, "showbiz-beat", "Showbiz Beat"), 4, "Highlife legend announces farewell concert"),
                Triple(channel(4, 31, "savanna-times", "Savanna Times"), 4, "Shea butter exporters find new buyers"),
                Triple(headlines, 20, "Parliament approves funding for regional roads"))
        // Each channel must load exactly its expected count with its newest story first. The >= in
        // waitFor lets an overshoot fail on the assert below.
        for ((channel, count, first) in newest) {
            val feeds = open(channel)
            waitFor("${channel.name}'s feed") { feeds.titles().size >= count }
            assertEquals(channel.name, count, feeds.titles().size)
            assertEquals(channel.name, first, feeds.titles().first())
        }
        assertTrue(StandIn.received("/readrss").last().contains("savanna-times"))
        // The regex allows any spacing around {"category": ""}, fixing only its content.
        assertTrue(StandIn.received("/headlines").last().matches(Regex("""\{\s*"category"\s*:\s*""\s*}""")))
    }

    @Test
    fun cachedArticlesShowOfflineAndARefreshPutsNewOnesOnTop() {
        val volta = channel(2, 2, "volta-voice", "Volta Voice")
        val first = open(volta)
        waitFor("the first load") { first.titles().size == 4 }
        // the two newest stories were not out yet when the cache was made
        dbo.getArticles(dbo, 2, "Home").take(2).forEach { dbo.deleteArticle(dbo, it.id) }
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // Offline, the second open must show the two cached stories and toast "No Internet
        // Connection".
        network.setActiveNetworkInfo(null)

        val feeds = open(volta)
        waitFor("the cached stories") { feeds.list().adapter != null }
        assertEquals(listOf("Youth groups demand jobs in the new budget", "Kente weavers prepare for Agbamevo festival"), feeds.titles())
        assertEquals("No Internet Connection", ShadowToast.getTextOfLatestToast())

        network.setActiveNetworkInfo(online)
        val refresh = feeds.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh)
        // the pull gesture's listener
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        // After the refresh, the bubble counts two new stories placed above the cached ones, the
        // spinner stops, and the cache holds four again.
        val bubble = feeds.requireView().findViewById<TextView>(R.id.popup_bubble)
        waitFor("the new stories bubble") { bubble.visibility == View.VISIBLE }
        assertEquals("2 New Stories", bubble.text.toString())
        assertEquals(listOf("Volta MPs push for a new regional hospital", "Ferry service resumes on the Volta Lake",
                "Youth groups demand jobs in the new budget", "Kente weavers prepare for Agbamevo festival"), feeds.titles())
        assertFalse(refresh.isRefreshing)
        assertEquals(4, dbo.getArticles(dbo, 2, "Home").size)
    }

    @Test
    fun scrollingToTheEndPagesFromTheNetworkThenFromTheCache() {
        val herald = channel(1, 1, "coastal-herald", "Coastal Herald")
        val feeds = open(herald)
        waitFor("the first page") { feeds.list().adapter?.itemCount == 10 }
        // Reaching row 9 of ten must request paged=2 and add two stories, twelve in all.
        feeds.list().scrollToPosition(9)
        waitFor("the second page") { feeds.titles().size == 12 }
        assertEquals("Mobile money transactions hit a new high", feeds.titles().last())
        assertTrue(StandIn.received("/coastal-herald/feed").contains("paged=2"))

        // A second open must page from the cache, so the paged=2 count stays the same.
        val asked = StandIn.received("/coastal-herald/feed").count { it == "paged=2" }
        val again = open(herald)
        waitFor("the cached first page") { again.list().adapter?.itemCount == 10 }
        again.list().scrollToPosition(9)
        waitFor("the cached second page") { again.titles().size == 12 }
        assertEquals(asked, StandIn.received("/coastal-herald/feed").count { it == "paged=2" })
    }

    @Test
    fun clickOpensTheArticleAndMarksItRead() {
        // Kumasi Chronicle articles open by link with load true, and Coastal Herald ones by
        // content with load false. Each getBooleanExtra default is the opposite of the expected
        // value, so a missing extra fails.
        for ((channel, byLink) in listOf(channel(5, 39, "kumasi-chronicle", "Kumasi Chronicle") to true,
                channel(1, 1, "coastal-herald", "Coastal Herald") to false)) {
            val feeds = open(channel)
            waitFor("${channel.name}'s feed") { feeds.list().findViewHolderForAdapterPosition(0) != null }
            val article = feeds.articles[0]
            // The click goes to the row's container view, not the item view itself.
            feeds.list().findViewHolderForAdapterPosition(0)!!.itemView.findViewById<View>(R.id.container).performClick()
            val opened = shadowOf(feeds.requireActivity()).nextStartedActivity
            assertEquals(ViewArticle::class.java.name, opened.component?.className)
            assertEquals(if (byLink) article.link else article.content, opened.getStringExtra("feed"))
            assertEquals(byLink, opened.getBooleanExtra("load", !byLink))
            assertEquals(article.id, opened.getStringExtra("article_id"))
            assertEquals(channel.name, opened.getStringExtra("channel"))
            assertEquals(channel.pic, opened.getStringExtra("image"))
            assertEquals(channel.feedURL, opened.getStringExtra("url"))
            assertEquals(channel.parser, opened.getIntExtra("parser", 0))
            assertEquals(channel.id, opened.getIntExtra("channel_id", 0))
            assertFalse(opened.getBooleanExtra("is_saved", true))
            assertEquals("Home", opened.getStringExtra("channel_category"))
            // Opening must mark that article read in the database under the channel's Home
            // category.
            waitFor("the read mark") { dbo.getArticles(dbo, channel.id, "Home").single { it.id == article.id }.isRead == true }
        }
    }

    @Test
    fun aFailingFeedIsRetriedTwiceThenReported() {
        // This feed path fails: three requests, the first and two retries, must come before the
        // toast, and both the progress bar and the spinner must be stopped.
        val feeds = open(channel(9, 1, "gone-gazette", "Gone Gazette"))
        waitFor("the failure message") { ShadowToast.getTextOfLatestToast() == "Couldn't load new articles" }
        assertEquals(3, StandIn.received("/gone-gazette/feed").size)
        assertEquals(View.GONE, feeds.requireView().findViewById<ProgressBar>(R.id.horizontal_progress).visibility)
        assertFalse(feeds.requireView().findViewById<SwipeRefreshLayout>(R.id.refresh).isRefreshing)
    }
}
