/*
 * Opens ViewTag the way a tag chip in ViewArticle would, then checks the tagged article list. It
 * covers the feed request sent, the extras a tapped row hands to ViewArticle, paging on scroll,
 * recovery from a page missed offline, pull-to-refresh, and the loading views after a failed feed.
 * open builds the url as the channel's feed with the tag in its s query, and passes the parser,
 * load flag, tag, channel name, id and logo as extras. titles reads only laid-out children, so it
 * sees what is on screen, not the adapter's whole count.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Intent
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

class ViewTagTest : AppTest() {

    private val site = "https://feeds.standin.example"

    /** As ViewArticle opens it from a tag chip. */
    private fun open(id: Int, parser: Int, slug: String, name: String, tag: String) = Robolectric.buildActivity(ViewTag::class.java,
            Intent(app, ViewTag::class.java).putExtra("url", "$site/$slug/feed?s=$tag").putExtra("parser", parser)
                    .putExtra("load", true).putExtra("tag", tag).putExtra("channel", name).putExtra("channel_id", id)
                    .putExtra("image", "$site/images/$slug.png")).setup().get()

    private fun ViewTag.list() = findViewById<RecyclerView>(R.id.feeds)
    /**
     * Laid-out children without a normal_news_title view are skipped by mapNotNull.
     */
    private fun ViewTag.titles() = list().let { list ->
        (0 until list.childCount).mapNotNull { list.getChildAt(it).findViewById<TextView>(R.id.normal_news_title)?.text?.toString() }
    }

    @Test
    fun tagArticlesComeThroughTheChannelsParserAndOpenWithTheChannelsId() {
        // This channel's list must come through a /readrss request whose body names the feed with
        // the tag lowercased: agriculture, not Agriculture.
        val readrss = open(4, 31, "savanna-times", "Savanna Times", "Agriculture")
        waitFor("the readrss tag list") { readrss.titles().size == 3 }
        assertEquals(listOf("Rains bring hope to northern farmers", "Tamale market gets a new storage facility",
                "Irrigation dam to serve two thousand farmers"), readrss.titles())
        assertTrue(StandIn.received("/readrss").first().contains("savanna-times/feed?s=agriculture"))

        val tag = open(5, 39, "kumasi-chronicle", "Kumasi Chronicle", "Football")
        assertEquals("Football", tag.supportActionBar!!.title)
        waitFor("the tag list") { tag.titles().size == 2 }
        assertEquals(listOf("Asante Kotoko win the derby in Kumasi", "Black Stars striker completes move to Europe"), tag.titles())
        // Tapping the first row must start ViewArticle with the article and its link as feed. The
        // Intent also carries its id, the channel name and id from the launch extras, and from_tag
        // set to true.
        tag.list().getChildAt(0).performClick()
        val opened = shadowOf(tag).nextStartedActivity
        assertEquals(ViewArticle::class.java.name, opened.component?.className)
        val article = opened.getParcelableExtra<DigestFeed>("article")!!
        assertEquals(5, article.channelId)
        assertEquals("$site/articles/501", opened.getStringExtra("feed"))
        assertEquals(article.id, opened.getStringExtra("article_id"))
        assertEquals("Kumasi Chronicle", opened.getStringExtra("channel"))
        assertTrue(opened.getBooleanExtra("from_tag", false))
    }

    @Test
    fun scrollingToTheEndLoadsTheTagsNextPage() {
        // a word every Coastal Herald story has: two pages of them
        val tag = open(1, 1, "coastal-herald", "Coastal Herald", "the")
        // Ten rows make the first page. Reaching row 9 must send s=the&paged=2 and grow the list
        // to twelve.
        waitFor("the first page") { tag.list().adapter?.itemCount == 10 }
        tag.list().scrollToPosition(9)
        waitFor("the second page") { tag.list().adapter?.itemCount == 12 }
        assertTrue(StandIn.received("/coastal-herald/feed").contains("s=the&paged=2"))
        tag.list().scrollToPosition(11)
        waitFor("the last story") { tag.titles().lastOrNull() == "Mobile money transactions hit a new high" }
    }

    @Test
    fun aPageMissedOfflineComesOnTheNextScrollAPullReloadsAndAFailedFeedStopsTheSpinner() {
        val tag = open(1, 1, "coastal-herald", "Coastal Herald", "the")
        waitFor("the first page") { tag.list().adapter?.itemCount == 10 }
        // Counting earlier paged=2 requests lets the check below prove that exactly one more was
        // sent after reconnecting.
        val pageTwo = StandIn.received("/coastal-herald/feed").count { it == "s=the&paged=2" }
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        // With no active network, the scroll to the end must end in the offline toast and leave
        // exactly ten rows.
        network.setActiveNetworkInfo(null)
        tag.list().scrollToPosition(9)
        waitFor("the offline message") { ShadowToast.getTextOfLatestToast() == "Internet Connection Unavailable" }
        assertEquals(10, tag.list().adapter?.itemCount) // no loading row left behind
        network.setActiveNetworkInfo(online)
        // Going back to the top first lets the next jump to row 9 count as reaching the end again.
        tag.list().scrollToPosition(0)
        waitFor("the top") { (tag.list().layoutManager as LinearLayoutManager).findFirstVisibleItemPosition() == 0 }
        tag.list().scrollToPosition(9)
        waitFor("the second page") { tag.list().adapter?.itemCount == 12 }
        assertEquals(pageTwo + 1, StandIn.received("/coastal-herald/feed").count { it == "s=the&paged=2" })

        val asked = StandIn.received("/coastal-herald/feed").size
        val refresh = tag.findViewById<SwipeRefreshLayout>(R.id.refresh)
        (SwipeRefreshLayout::class.java.getDeclaredField("mListener").apply { isAccessible = true }
                .get(refresh) as SwipeRefreshLayout.OnRefreshListener).onRefresh()
        waitFor("the reload") { StandIn.received("/coastal-herald/feed").size > asked && !refresh.isRefreshing }
        waitFor("the first page again") { tag.list().adapter?.itemCount == 10 }

        // For a channel whose feed does not exist, both the loading text and the loading view must
        // end up gone.
        val missing = open(2, 2, "no-such-channel", "Nowhere", "roads")
        waitFor("the loading text to go") { missing.findViewById<View>(R.id.loading_text).visibility == View.GONE }
        assertEquals(View.GONE, missing.findViewById<View>(R.id.loading).visibility)
    }
}
