/*
 * Drives the Search screen: trending tags loaded on start, typed searches, and how a tapped result
 * opens. list finds a RecyclerView by id, and texts reads one TextView's text from each row
 * currently laid out. search sets the query and fires IME_ACTION_SEARCH as the keyboard would.
 * asked reads the search term from each JSON body StandIn got at /search, in the order they
 * arrived.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Intent
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.LZString
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import standin.StandIn

class SearchTest : AppTest() {

    private fun start() = Robolectric.buildActivity(Search::class.java).setup().get()
    private fun Search.list(id: Int) = findViewById<RecyclerView>(id)
    /**
     * Only rows laid out as children are read, so a long list yields just its visible part.
     */
    private fun RecyclerView.texts(id: Int) = (0 until childCount).map { getChildAt(it).findViewById<TextView>(id).text.toString() }
    private fun Search.search(query: String) = findViewById<EditText>(R.id.search).run { setText(query); onEditorAction(EditorInfo.IME_ACTION_SEARCH) }
    private fun asked() = StandIn.received("/search").map { JSONObject(it).getString("search") }

    @Test
    fun trendingTagsAreShownAndATagSearchesForIt() {
        val search = start()
        val tags = search.list(R.id.tags)
        waitFor("the trending tags") { tags.childCount > 0 }
        // The adapter holds all ten tags even when fewer rows are laid out; only the first two are
        // compared by text.
        assertEquals(10, tags.adapter!!.itemCount)
        assertEquals(listOf("Economy", "Accra"), tags.texts(R.id.tag_text).take(2))

        tags.getChildAt(0).performClick()
        val results = search.list(R.id.feeds)
        waitFor("the tag's results") { results.childCount > 0 }
        // Tapping a tag sends that tag's own text as the search term.
        assertEquals("Economy", asked().last())
        assertEquals("Stock exchange closes the week higher", results.texts(R.id.normal_news_title).first())
    }

    @Test
    fun typedSearchListsResultsOneAtATimeAndAnEmptyOneIsTurnedAway() {
        val search = start()
        // Counting earlier /search bodies lets the last check look only at this test's queries.
        val before = StandIn.received("/search").size
        // A blank query is refused with a toast; the final check shows it never reached /search.
        search.search("   ")
        assertEquals("Search can't be empty", ShadowToast.getTextOfLatestToast())
        search.search("cocoa")
        // Submitting while the cocoa results are still loading is refused with a toast, so this
        // kente sends no request and cannot replace the list.
        search.search("kente")
        assertEquals("Loading previous results", ShadowToast.getTextOfLatestToast())
        val results = search.list(R.id.feeds)
        waitFor("the results") { results.childCount > 0 }
        assertEquals(listOf("Cocoa farmers welcome higher farm-gate price"), results.texts(R.id.normal_news_title))
        assertEquals(listOf("Coastal Herald"), results.texts(R.id.normal_news_description))
        // The time line is relative to now, so the served article is nine hours old.
        assertEquals(listOf("9 hrs ago"), results.texts(R.id.normal_news_time))

        // Once cocoa's results are in, the same query is accepted and replaces the list.
        search.search("kente")
        waitFor("the new results") { results.texts(R.id.normal_news_title) == listOf("Kente weavers prepare for Agbamevo festival") }
        assertEquals(listOf("cocoa", "kente"), asked().drop(before))
    }

    @Test
    fun aStoredChannelsResultOpensInTheAppAndOthersOnTheirPage() {
        val dbo = DatabaseOperations(app)
        val feed = "https://feeds.standin.example/coastal-herald/feed"
        // Saving this channel is what makes its result open inside the app in the checks below.
        dbo.setChannels(dbo, listOf(Channel(1, "Coastal Herald", "https://feeds.standin.example/images/coastal-herald.png", "", feed, 1,
                arrayListOf(Categories("Home", feed)))), isSaved = true)
        val search = start()
        search.search("economy")
        val results = search.list(R.id.feeds)
        // At least two rows are needed because both the first and the second result get tapped.
        waitFor("the results") { results.childCount > 1 }
        assertEquals(listOf("Gold Coast Markets", "Coastal Herald"), results.texts(R.id.normal_news_description).take(2))

        results.getChildAt(1).performClick()
        val article = shadowOf(search).nextStartedActivity
        val link = "https://feeds.standin.example/articles/102"
        assertEquals(ViewArticle::class.java.name, article.component?.className)
        assertEquals(link, article.getStringExtra("feed"))
        // The article id is the LZString-compressed link, so ViewArticle receives it derived from
        // the link.
        assertEquals(LZString.compress(link), article.getStringExtra("article_id"))
        assertEquals("Cedi steadies against the dollar after a volatile month", article.getParcelableExtra<DigestFeed>("article")!!.title)
        assertTrue(article.getBooleanExtra("load", false) && article.getBooleanExtra("from_tag", false))
        assertEquals("Search", article.getStringExtra("channel"))
        assertEquals(-2, article.getIntExtra("parser", 0))

        // The first result's source is not stored, so it opens as a plain VIEW intent on the
        // article's own page.
        results.getChildAt(0).performClick()
        val page = shadowOf(search).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, page.action)
        assertEquals("https://feeds.standin.example/articles/801", page.dataString)
    }
}
