/*
 * Starts Home under Robolectric and checks its Discover fragment's seven sections. It covers which
 * backend paths are asked and with which user_id, what each row shows, what is stored in
 * DatabaseOperations, and when that cache replaces a request. start records how many requests each
 * Discover path already has, so asked() sees only later ones. row binds every adapter position
 * into a fresh view holder, so it reads whole lists, not just laid-out tiles, and it returns an
 * empty list while a section's row or header is hidden.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandIn

class DiscoverTest : AppTest() {

    private val dbo by lazy { DatabaseOperations(app) }
    /**
     * Channel names by id. The names() extension turns id lists into the labels tiles should
     * carry.
     */
    private val names = mapOf(1 to "Coastal Herald", 2 to "Volta Voice", 3 to "Showbiz Beat", 4 to "Savanna Times",
            5 to "Kumasi Chronicle", 6 to "Tech Harbour", 7 to "Stage and Screen", 8 to "Gold Coast Markets")
    /** The stand-in's channels per section, in the order it serves them to a user with none added. */
    private val served = linkedMapOf("Featured" to listOf(1, 3, 5, 6), "Politics" to listOf(1, 2), "Entertainment" to listOf(3, 7),
            "Technology" to listOf(6), "Business" to listOf(4, 8), "Sports" to listOf(5), "New Arrivals" to listOf(8, 7, 6))
    /**
     * Each section's RecyclerView id paired with its header text id; row() needs both visible.
     */
    private val rows = mapOf("Featured" to (R.id.featured to R.id.featured_text), "Politics" to (R.id.news to R.id.news_text),
            "Entertainment" to (R.id.entertainment to R.id.entertainment_text), "Technology" to (R.id.tech to R.id.tech_text),
            "Business" to (R.id.business to R.id.business_text), "Sports" to (R.id.sports to R.id.sports_text),
            "New Arrivals" to (R.id.new_arrival to R.id.new_arrival_text))

    private fun signIn(id: String, anonymous: Boolean = false) = PrefsManager(app).apply {
        setLoggedIn(true); setId(id); setAnonymous(anonymous); setHasLoadedFav(true)
    }

    /**
     * Channels stored here carry only a Home category, unlike the Home, Music and Movies the
     * backend gives id 3.
     */
    private fun channel(id: Int, name: String = names.getValue(id)) = Channel(id, name, "https://feeds.standin.example/images/$id.png", "",
            "https://feeds.standin.example/$id/feed", 1, arrayListOf(Categories("Home", "https://feeds.standin.example/$id/feed")))

    /**
     * An empty category stores the channels as saved ones, used as favourites below; any other
     * string files them under that Discover section.
     */
    private fun store(category: String, ids: List<Int>, name: (Int) -> String) =
            dbo.setChannels(dbo, ids.map { channel(it, name(it)) }, isSaved = category.isEmpty(), category = category)

    /**
     * The three Discover paths. asked() counts a request with no category field as the Featured
     * section.
     */
    private val paths = listOf("get_trending_discover.php", "get_category_discover_v2.php", "get_discover.php").map { "/App/Android/$it" }
    /**
     * Per-path request counts taken by start(); asked() drops that many from each recorded list.
     */
    private var before = emptyMap<String, Int>()
    /** The Discover requests since start(), as the section each asked for and the user_id sent. */
    private fun asked() = paths.flatMap { path -> StandIn.received(path).drop(before.getValue(path)).map { StandIn.form(it) } }
            .map { (it["category"] ?: "Featured") to it["user_id"] }

    /**
     * One controller per test, so the pause/resume calls later drive the same Home that start()
     * set up.
     */
    private val home = Robolectric.buildActivity(Home::class.java)
    private fun start(): Discover {
        before = paths.associateWith { StandIn.received(it).size }
        return home.setup().get().supportFragmentManager.fragments.filterIsInstance<Discover>().single()
    }

    /** The tiles a section shows (none while its header or row is hidden), as its adapter binds them. */
    private fun Discover.row(section: String): List<String> {
        val (list, header) = rows.getValue(section)
        val row = requireView().findViewById<RecyclerView>(list)
        val adapter = row.adapter as? ChannelAdapter
        // A missing adapter, hidden row or hidden header all read as an empty section, which is
        // how the emptied Sports section compares equal to an empty list.
        if (adapter == null || row.visibility != View.VISIBLE || requireView().findViewById<View>(header).visibility != View.VISIBLE) return emptyList()
        return (0 until adapter.itemCount).map { position ->
            adapter.createViewHolder(row, 0).also { adapter.bindViewHolder(it, position) }.itemView.findViewById<TextView>(R.id.source_name).text.toString()
        }
    }
    private fun Discover.shown() = served.keys.associateWith { row(it) }
    private fun Map<String, List<Int>>.names() = mapValues { (_, ids) -> ids.map { names.getValue(it) } }
    private val servedNames = served.names()

    @Test
    fun allSectionsComeFromTheBackendOnceEachForTheUserAndTilesOpenTheirFeed() {
        signIn("user-ama")
        // she has added 1 and 5: the backend leaves them out, so Sports (only 5) hides
        val forAma = linkedMapOf("Featured" to listOf(3, 6, 2, 4), "Politics" to listOf(2), "Entertainment" to listOf(3, 7),
                "Technology" to listOf(6), "Business" to listOf(4, 8), "Sports" to emptyList<Int>(), "New Arrivals" to listOf(8, 7, 6))
        val discover = start()
        // The condition needs exactly seven requests and every section matching, so an extra
        // request keeps it from holding.
        waitFor("all seven sections") { asked().size == served.size && discover.shown() == forAma.names() }
        assertEquals(served.keys.sorted(), asked().map { it.first }.sorted())
        assertEquals(setOf("user-ama"), asked().map { it.second }.toSet())
        // Each section's ids must be stored in the served order, for example Featured as 3, 6, 2,
        // 4 for this user.
        forAma.forEach { (section, ids) -> assertEquals(section, ids, dbo.getChannels(dbo, section).map { it.id }) }

        val featured = discover.requireView().findViewById<RecyclerView>(R.id.featured)
        waitFor("the first tile laid out") { featured.childCount > 0 }
        // The first Featured tile is id 3, and the channel it opens carries the three categories
        // from the backend.
        featured.getChildAt(0).performClick()
        val feed = shadowOf(discover.requireActivity()).nextStartedActivity
        assertEquals(ViewFeed::class.java.name, feed.component?.className)
        val opened = feed.getParcelableExtra<Channel>("channel")!!
        assertEquals(3 to listOf("Home", "Music", "Movies"), opened.id to opened.categories.map { it.name })
    }

    @Test
    fun aFilledCacheIsShownWithoutRequestsAndTheRefreshFlagFetchesAgain() {
        val prefs = signIn("user-esi") // has added none
        // Every section is filled with "Cached n" names, so tiles from the cache can be told from
        // fetched ones by their text.
        served.forEach { (section, ids) -> store(section, ids) { "Cached $it" } }
        val discover = start()
        waitFor("the cached sections") { discover.shown() == served.mapValues { (_, ids) -> ids.map { "Cached $it" } } }
        // No Discover request at all shows that the filled cache was used.
        assertEquals(emptyList<Any>(), asked())

        prefs.setRefreshDiscover(true)
        // After setRefreshDiscover(true), a pause and resume of the same Home must fetch all seven
        // sections, clear the flag and store the fresh lists.
        home.pause().resume()
        waitFor("the fetched sections") { discover.shown() == servedNames }
        assertFalse(prefs.getRefreshDiscover())
        assertEquals(served.keys.sorted(), asked().map { it.first }.sorted())
        assertEquals(setOf("user-esi"), asked().map { it.second }.toSet())
        // the cache now holds each section's fresh list, and the next start shows it without asking
        served.forEach { (section, ids) -> assertEquals(section, ids.sorted(), dbo.getChannels(dbo, section).map { it.id }.sorted()) }
        // A second Home built from scratch must show the stored sections, and asked() still
        // counting seven shows it sent nothing new.
        val again = Robolectric.buildActivity(Home::class.java).setup().get().supportFragmentManager.fragments.filterIsInstance<Discover>().single()
        waitFor("the sections from the cache") { again.shown().values.all { it.isNotEmpty() } }
        // Compared sorted, because only which channels each section holds matters here, not their
        // stored order.
        assertEquals(servedNames.mapValues { it.value.sorted() }, again.shown().mapValues { it.value.sorted() })
        assertEquals(served.size, asked().size)
    }

    @Test
    fun leavingBeforeTheSectionsArriveIsSafe() {
        signIn("user-esi")
        start()
        // Home is destroyed right after start, so the section replies come back with no fragment
        // alive. The two-second wait lets them land, and the test needs only that nothing throws.
        home.pause().stop().destroy()
        val end = System.currentTimeMillis() + 2000
        waitFor("the replies still on their way") { System.currentTimeMillis() > end }
    }

    @Test
    fun anonymousSectionsLeaveOutFavourites() {
        signIn("anon-1", anonymous = true)
        // The anonymous user's favourites 3, 5 and 1 are stored as saved channels, and
        // Entertainment is cached with 3 and 7.
        store("", listOf(3, 5, 1)) { names.getValue(it) }
        store("Entertainment", listOf(3, 7)) { names.getValue(it) }
        val discover = start()
        // With favourites left out, Sports (only 5) must hide, and the cached Entertainment keeps
        // just Stage and Screen.
        waitFor("the emptied Sports section to hide") { discover.requireView().findViewById<View>(R.id.sports).visibility == View.GONE }
        waitFor("the remaining sections") {
            discover.row("Politics") == listOf("Volta Voice") && discover.row("Technology") == listOf("Tech Harbour") &&
                    discover.row("New Arrivals") == listOf("Gold Coast Markets", "Stage and Screen", "Tech Harbour")
        }
        assertEquals(listOf("Stage and Screen"), discover.row("Entertainment"))
        assertEquals(emptyList<String>(), discover.row("Sports"))
        // Entertainment is filled from the cache, not asked for, yet it still loses favourite 3.
        assertFalse(asked().any { it.first == "Entertainment" })
        assertEquals(setOf("anon-1"), asked().map { it.second }.toSet())
    }
}
