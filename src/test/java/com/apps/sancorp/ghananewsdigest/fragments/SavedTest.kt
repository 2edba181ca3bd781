/*
 * Robolectric tests for the Saved fragment inside Home. Articles are stored and bookmarked through
 * DatabaseOperations before Home is built, and then the test reads back the rows of the fragment's
 * RecyclerView. The first test checks the order of the rows and the ViewArticle intent that each
 * row starts. The second test removes bookmarks, sets the refresh flag in PrefsManager, and pauses
 * and resumes Home; it expects the list to reload and the flag to be cleared.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.SavedArticle
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SavedTest : AppTest() {

    /**
     * lazy delays creating DatabaseOperations until a test first uses it.
     */
    private val dbo by lazy { DatabaseOperations(app) }
    private val herald = "https://feeds.standin.example/images/coastal-herald.png"
    /**
     * Milliseconds in an hour. article() subtracts age * hour from the current time, so age = 3
     * gives a publish time 10,800,000 ms in the past.
     */
    private val hour = 3_600_000L

    private fun article(id: Int, title: String, age: Long) = DigestFeed("a$id", 1, title, "Kofi Boateng",
            "https://feeds.standin.example/articles/$id", System.currentTimeMillis() - age * hour, "About $title", herald,
            "<p>$title in full.</p>", "Politics")

    /** Stores and bookmarks an article, as ViewArticle does; returns its bookmark for unsaving. */
    private fun save(article: DigestFeed, loadUrl: Boolean) = SavedArticle(article.id, "Coastal Herald", herald, loadUrl).also {
        // The article row is written before its bookmark. Passing false bookmarks the article; the
        // second test passes true to the same call to remove a bookmark.
        dbo.setArticle(dbo, article)
        dbo.updateArticleSavedStatus(dbo, it, false)
    }

    /**
     * JUnit builds a new test instance for each test method, so each test gets its own Home
     * controller, and start() and every later pause and resume act on that one controller.
     */
    private val home = Robolectric.buildActivity(Home::class.java)
    private fun start(): Saved {
        // These preferences are written before setup(), so Home and its fragments are created with
        // a logged-in user and with favourites marked as loaded.
        PrefsManager(app).apply { setLoggedIn(true); setId("user-ama"); setHasLoadedFav(true) }
        // single() fails the test unless exactly one Saved fragment is attached after setup.
        return home.setup().get().supportFragmentManager.fragments.filterIsInstance<Saved>().single()
    }
    private fun Saved.list() = requireView().findViewById<RecyclerView>(R.id.saved_articles)
    /**
     * Reads the titles of the child views currently laid out in the list, from top to bottom,
     * rather than the adapter's items.
     */
    private fun Saved.titles() = list().let { rows -> (0 until rows.childCount).map { rows.getChildAt(it).findViewById<TextView>(R.id.normal_news_title).text.toString() } }

    @Test
    fun savedArticlesShowLastSavedFirstAndOpenAsSaved() {
        val roads = article(101, "Parliament approves funding for regional roads", age = 1)
        val cedi = article(102, "Cedi steadies against the dollar", age = 3)
        // roads is published two hours after cedi but is bookmarked first, so ordering by publish
        // time would put roads on top; the expected order below follows bookmarking instead.
        save(roads, loadUrl = false)
        save(cedi, loadUrl = true)
        val saved = start()
        waitFor("the saved articles") { saved.titles() == listOf(cedi.title, roads.title) }
        assertEquals(View.GONE, saved.requireView().findViewById<View>(R.id.empty_view).visibility)

        saved.list().getChildAt(0).performClick()
        // nextStartedActivity removes the intent it returns, so the later call after the second
        // click sees only that click's intent.
        val open = shadowOf(saved.requireActivity()).nextStartedActivity
        assertEquals(ViewArticle::class.java.name, open.component?.className)
        // cedi was bookmarked with loadUrl true and is expected to open with its link in "feed"
        // and with "load" false. Because the default for "load" is true, a missing extra fails the
        // check.
        assertEquals(listOf(cedi.link, false, cedi.id, "Coastal Herald", herald, true), listOf(open.getStringExtra("feed"),
                open.getBooleanExtra("load", true), open.getStringExtra("article_id"), open.getStringExtra("channel"),
                open.getStringExtra("image"), open.getBooleanExtra("is_saved", false)))
        saved.list().getChildAt(1).performClick()
        // roads was bookmarked with loadUrl false, so its HTML content is expected in "feed"
        // instead of its link.
        assertEquals(roads.content, shadowOf(saved.requireActivity()).nextStartedActivity.getStringExtra("feed"))
    }

    @Test
    fun theRefreshFlagReloadsAfterAnUnsaveUntilTheEmptyViewShows() {
        val roads = article(101, "Parliament approves funding for regional roads", age = 1)
        val cedi = article(102, "Cedi steadies against the dollar", age = 3)
        val roadsMark = save(roads, loadUrl = false)
        val cediMark = save(cedi, loadUrl = true)
        val saved = start()
        waitFor("the saved articles") { saved.titles().size == 2 }

        val prefs = PrefsManager(app)
        dbo.updateArticleSavedStatus(dbo, cediMark, true)
        prefs.setRefreshSavedArticles(true)
        // The test expects the pause and resume of Home, together with the flag, to reload the
        // list.
        home.pause().resume()
        waitFor("the list without the unsaved article") { saved.titles() == listOf(roads.title) }
        // The fragment is expected to clear the flag once it has reloaded.
        assertFalse(prefs.getRefreshSavedArticles())

        dbo.updateArticleSavedStatus(dbo, roadsMark, true)
        prefs.setRefreshSavedArticles(true)
        home.pause().resume()
        // After the last bookmark is removed, the empty view should show and no rows should
        // remain.
        waitFor("the empty view") { saved.requireView().findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(emptyList<String>(), saved.titles())
    }
}
