/*
 * Starts Home under Robolectric and checks its Favourite fragment: the tile grid framed by
 * Headlines and Add More, where each tile leads, removal by long press, and when favourites are
 * fetched from the backend or read from DatabaseOperations. signIn's loaded flag goes to
 * setHasLoadedFav, and favourites() writes saved channels straight to the database. A test can
 * therefore start the fragment from stored favourites or from a download. tiles reads only the
 * grid's laid-out children, and tile returns a name label's parent so clicks hit the whole tile.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.DialogInterface
import android.net.ConnectivityManager
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.AddSources
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIn

class FavouriteTest : AppTest() {

    private val dbo by lazy { DatabaseOperations(app) }
    /**
     * Tests compare this path's request count before and after start to show whether the user's
     * sources were fetched.
     */
    private val userSources = "/App/Android/get_user_sources.php"

    private fun signIn(id: String, anonymous: Boolean = false, loaded: Boolean = false) = PrefsManager(app).apply {
        setLoggedIn(true); setId(id); setAnonymous(anonymous); setHasLoadedFav(loaded)
    }

    /** Favourites as AddSources stores them. */
    private fun favourites(vararg channels: Pair<Int, String>) = dbo.setChannels(dbo, channels.map { (id, name) ->
        Channel(id, name, "https://feeds.standin.example/images/$id.png", "", "https://feeds.standin.example/$id/feed", id,
                arrayListOf(Categories("Home", "https://feeds.standin.example/$id/feed")))
    }, isSaved = true)

    /**
     * One controller per test, so pause/resume reach the same fragment start() returned.
     */
    private val home = Robolectric.buildActivity(Home::class.java)
    private fun start(): Favourite = home.setup().get().supportFragmentManager.fragments.filterIsInstance<Favourite>().single()

    private fun Favourite.tiles(): List<TextView> = requireView().findViewById<RecyclerView>(R.id.sources).let { grid ->
        (0 until grid.childCount).map { grid.getChildAt(it).findViewById<TextView>(R.id.source_name) }
    }
    private fun Favourite.names() = tiles().map { it.text.toString() }
    private fun Favourite.tile(name: String) = tiles().single { it.text == name }.parent as android.view.View
    private fun Favourite.opened() = shadowOf(requireActivity()).nextStartedActivity

    @Test
    fun signedInFavouritesComeFromTheBackendBetweenHeadlinesAndAddMore() {
        // With loaded left false, start must fetch user-ama's sources and store them as ids 1 and
        // 5 in the returned order.
        signIn("user-ama")
        val favourite = start()
        waitFor("the user's sources") { favourite.names().size == 4 }
        assertEquals(listOf("Headlines", "Coastal Herald", "Kumasi Chronicle", "Add More"), favourite.names())
        assertEquals("user-ama", StandIn.form(StandIn.received(userSources).last())["user_id"])
        assertEquals(listOf(1, 5), dbo.getChannels(dbo).map { it.id })
        // Subscriptions follow from the favourites, with one topic per channel and one per
        // category. The check waits for category_sports, then checks the rest.
        waitFor("the favourite categories' topics") { dbo.getSubscriptions(dbo).contains("category_sports") }
        assertTrue(dbo.getSubscriptions(dbo).containsAll(listOf("coastal_herald_channel", "kumasi_chronicle_channel", "category_politics")))
    }

    @Test
    fun tilesOpenTheirFeedAndAddMoreOpensAddSources() {
        // With loaded true and one stored favourite, the grid must fill from the database and the
        // sources request count must not move.
        signIn("user-ama", loaded = true)
        favourites(1 to "Coastal Herald")
        val asked = StandIn.received(userSources).size
        val favourite = start()
        waitFor("the stored favourites") { favourite.names() == listOf("Headlines", "Coastal Herald", "Add More") }
        assertEquals(asked, StandIn.received(userSources).size)

        favourite.tile("Coastal Herald").performClick()
        val feed = favourite.opened()
        assertEquals(ViewFeed::class.java.name, feed.component?.className)
        assertEquals(1, feed.getParcelableExtra<Channel>("channel")!!.id)
        favourite.tile("Headlines").performClick()
        // Unlike the stored channels, the Headlines tile's channel has parser -2.
        assertEquals(-2, favourite.opened().getParcelableExtra<Channel>("channel")!!.parser)
        favourite.tile("Add More").performClick()
        val add = favourite.opened()
        assertEquals(AddSources::class.java.name, add.component?.className)
        // Add More opens AddSources with cancel set to true.
        assertTrue(add.getBooleanExtra("cancel", false))
    }

    @Test
    fun longPressAsksThenRemovesTheChannel() {
        signIn("user-kwesi", loaded = true)
        favourites(1 to "Coastal Herald", 3 to "Showbiz Beat", 6 to "Tech Harbour")
        val favourite = start()
        waitFor("the stored favourites") { favourite.names().size == 5 }

        favourite.tile("Showbiz Beat").performLongClick()
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        // Answering no first: the tile must still open its channel, parser 3 being Showbiz Beat's
        // id from favourites().
        ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        favourite.tile("Showbiz Beat").performClick() // answering no leaves the tile as it was
        assertEquals(3, favourite.opened().getParcelableExtra<Channel>("channel")!!.parser)

        favourite.tile("Showbiz Beat").performLongClick()
        val remove = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Remove Showbiz Beat from favourites?", remove.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Confirming must drop id 3 from the grid and the database, remove it from StandIn's
        // sources for user-kwesi, and send a /sendspecialpush request naming the user.
        remove.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitFor("the tile to go") { favourite.names() == listOf("Headlines", "Coastal Herald", "Tech Harbour", "Add More") }
        assertEquals(listOf(1, 6), dbo.getChannels(dbo).map { it.id })
        waitFor("the removal and its push") { StandIn.received("/sendspecialpush").isNotEmpty() }
        assertFalse(StandIn.sources("user-kwesi").contains(3))
        assertTrue(StandIn.received("/sendspecialpush").last().contains("user-kwesi"))
    }

    @Test
    fun aRefreshOfflineKeepsTheStoredFavouritesAndLeavingBeforeTheReplyIsSafe() {
        val prefs = signIn("user-ama", loaded = true)
        // The refresh flag with no network: the empty view must show, yet stored ids 1 and 5 must
        // remain.
        prefs.setRefreshFavourite(true)
        favourites(1 to "Coastal Herald", 5 to "Kumasi Chronicle")
        val network = shadowOf(app.getSystemService(ConnectivityManager::class.java))
        val online = app.getSystemService(ConnectivityManager::class.java).activeNetworkInfo
        network.setActiveNetworkInfo(null)
        val favourite = start()
        waitFor("the empty state") { favourite.requireView().findViewById<View>(R.id.empty_view).visibility == View.VISIBLE }
        assertEquals(listOf(1, 5), dbo.getChannels(dbo).map { it.id })

        network.setActiveNetworkInfo(online)
        // A second Home is destroyed straight after setup while online. The two-second wait lets
        // its reply arrive with no view, and nothing may throw.
        Robolectric.buildActivity(Home::class.java).setup().pause().stop().destroy()
        val end = System.currentTimeMillis() + 2000
        waitFor("the reply still on its way") { System.currentTimeMillis() > end }
    }

    @Test
    fun savedSourcesFlagReloadsFromTheDatabase() {
        val prefs = signIn("anon-1", anonymous = true, loaded = true)
        favourites(1 to "Coastal Herald")
        val favourite = start()
        waitFor("the stored favourites") { favourite.names().size == 3 }
        // A channel saved behind the fragment's back appears only after
        // setRefreshSavedSources(true) and a resume, which also clears the flag.
        favourites(3 to "Showbiz Beat") // as AddSources saves them
        prefs.setRefreshSavedSources(true)
        home.pause().resume()
        waitFor("the new favourite") { favourite.names() == listOf("Headlines", "Coastal Herald", "Showbiz Beat", "Add More") }
        assertFalse(prefs.getRefreshSavedSources())
    }

    @Test
    fun anonymousRefreshAsksByIdsAndSignedInByUser() {
        val prefs = signIn("anon-1", anonymous = true, loaded = true)
        prefs.setRefreshFavourite(true)
        favourites(1 to "Old Herald", 5 to "Kumasi Chronicle")
        val asked = StandIn.received(userSources).size
        val favourite = start()
        waitFor("the refreshed favourites") { !prefs.getRefreshFavourite() }
        // An anonymous refresh sends the stored ids joined as "1,5" to get_channels_from_ids.php.
        // It replaces the stale Old Herald name and never asks get_user_sources.
        assertEquals("1,5", StandIn.form(StandIn.received("/App/Android/get_channels_from_ids.php").last())["ids"])
        assertEquals(listOf("Headlines", "Coastal Herald", "Kumasi Chronicle", "Add More"), favourite.names())
        assertEquals(listOf("Coastal Herald", "Kumasi Chronicle"), dbo.getChannels(dbo).map { it.name }.sorted())
        assertEquals(asked, StandIn.received(userSources).size)

        // a signed-in user's refresh replaces the stored favourites with the user's sources
        prefs.setAnonymous(false); prefs.setId("user-ama"); prefs.setRefreshFavourite(true)
        // Volta Voice, stored before the signed-in refresh, must be dropped, leaving only the
        // user's 1 and 5.
        favourites(2 to "Volta Voice")
        home.pause().resume()
        waitFor("the user's sources") { !prefs.getRefreshFavourite() }
        assertEquals(listOf("Headlines", "Coastal Herald", "Kumasi Chronicle", "Add More"), favourite.names())
        assertEquals(listOf(1, 5), dbo.getChannels(dbo).map { it.id }.sorted())
    }
}
