/*
 * Tests for the source-picking screen, covering three paths: the first run reached from the login
 * skip, a signed-in add that posts the chosen ids to the backend and then a push, and the cancel
 * and back exits. The helpers read the cards in each section's RecyclerView by their name text and
 * read selection straight from the adapters. Assertions cover the local database through
 * DatabaseOperations, the PrefsManager flags and the requests and records held by the backend that
 * AppTest starts.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import standin.StandIn

class AddSourcesTest : AppTest() {

    /**
     * Lazy, so it is made on first use, after Robolectric has created the test's application.
     */
    private val dbo by lazy { DatabaseOperations(app) }

    /**
     * The wait ends once the sports row shows a card; the other rows are read afterwards without
     * waiting of their own.
     */
    private fun start(intent: Intent = Intent(app, AddSources::class.java)) =
            Robolectric.buildActivity(AddSources::class.java, intent).setup().get().also { add ->
                waitFor("the seven sections") { add.names(R.id.sports).isNotEmpty() }
            }

    /**
     * Only the cards currently attached to the RecyclerView, that is those laid out, not every
     * adapter item.
     */
    private fun AddSources.cards(row: Int) = findViewById<RecyclerView>(row).let { list -> (0 until list.childCount).map { list.getChildAt(it) } }
    private fun AddSources.names(row: Int) = cards(row).map { it.findViewById<TextView>(R.id.source_name).text.toString() }
    /**
     * Clicks the name of the first card with that text; it throws NoSuchElementException if the
     * row has no such card.
     */
    private fun AddSources.tick(row: Int, name: String) =
            cards(row).first { it.findViewById<TextView>(R.id.source_name).text == name }.findViewById<View>(R.id.source_name).performClick()
    /**
     * selectedIds is indexed in step with channels; the result lists the ticked names in adapter
     * order.
     */
    private fun ticked(adapter: CheckAdapter?) = adapter!!.channels.filterIndexed { i, _ -> adapter.selectedIds[i] }.map { it.name }
    private fun AddSources.button(id: Int) = findViewById<TextView>(id)
    /**
     * Idling the main looper after the click lets work posted by the button run before the next
     * assertion.
     */
    private fun answer(which: Int) {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(which).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun firstRunFromLoginSkipPicksChannelsAndOpensHome() {
        val login = Robolectric.buildActivity(Login::class.java).setup().get()
        login.findViewById<View>(R.id.skip).performClick()
        waitFor("AddSources") { shadowOf(login).peekNextStartedActivity() != null }
        val add = start(shadowOf(login).nextStartedActivity)
        // The featured row is compared as a set, so its order is not checked; the other rows are
        // lists, so their order is.
        assertEquals(setOf("Coastal Herald", "Showbiz Beat", "Kumasi Chronicle", "Tech Harbour"), add.names(R.id.featured).toSet())
        assertEquals(listOf("Gold Coast Markets", "Stage and Screen", "Tech Harbour"), add.names(R.id.new_arrival))
        assertEquals(listOf("Coastal Herald", "Volta Voice"), add.names(R.id.news))
        assertEquals(listOf("Showbiz Beat", "Stage and Screen"), add.names(R.id.entertainment))
        assertEquals(listOf("Tech Harbour"), add.names(R.id.tech))
        assertEquals(listOf("Savanna Times", "Gold Coast Markets"), add.names(R.id.business))
        assertEquals(listOf("Kumasi Chronicle"), add.names(R.id.sports))

        add.tick(R.id.tech, "Tech Harbour")
        add.tick(R.id.news, "Coastal Herald")
        add.tick(R.id.entertainment, "Showbiz Beat")
        // Ticking a channel in one row marks it in every row that shows it, so selection follows
        // the channel, not the card.
        assertEquals(listOf("Tech Harbour"), ticked(add.newArrivalsAdapter))
        assertEquals(setOf("Coastal Herald", "Showbiz Beat", "Tech Harbour"), ticked(add.featuredAdapter).toSet())
        add.tick(R.id.featured, "Showbiz Beat") // unticked in one section, unticked in all
        assertEquals(listOf<String>(), ticked(add.entertainmentAdapter))
        // Three ticks minus the one taken back leaves 2.
        assertEquals("DONE (2)", add.button(R.id.add).text.toString())

        add.button(R.id.add).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("Home") { shadowOf(add).peekNextStartedActivity() != null }
        assertEquals(Home::class.java.name, shadowOf(add).nextStartedActivity.component?.className)
        // Only the two channels left ticked are stored.
        assertEquals(listOf(1, 6), dbo.getChannels(dbo).map { it.id }.sorted())
        val prefs = PrefsManager(app)
        assertTrue(prefs.getRefreshSavedSources() && prefs.getHasLoadedFav())
    }

    @Test
    fun signedInAddSendsTheSourcesThenThePush() {
        // apply sets the signed-in state and the id before the screen starts, so AddSources reads
        // them on creation.
        val prefs = PrefsManager(app).apply { setLoggedIn(true); setId("user-esi") }
        val add = start()
        add.tick(R.id.sports, "Kumasi Chronicle")
        add.tick(R.id.business, "Gold Coast Markets")
        add.button(R.id.add).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        waitFor("Home") { shadowOf(add).peekNextStartedActivity() != null }
        assertEquals(Home::class.java.name, shadowOf(add).nextStartedActivity.component?.className)
        // The last request to the add endpoint is parsed as a form; the ids arrive as the JSON
        // array text [5,8].
        val sent = StandIn.form(StandIn.received("/App/Android/add_user_sources.php").last())
        assertEquals("[5,8]" to "user-esi", sent["ids"] to sent["user_id"])
        assertEquals(listOf(5, 8), StandIn.sources("user-esi"))
        assertEquals(listOf(5, 8), dbo.getChannels(dbo).map { it.id }.sorted())
        // Unlike the first-run path, a signed-in add leaves HasLoadedFav false.
        assertTrue(prefs.getRefreshSavedSources() && !prefs.getHasLoadedFav())
        // The push request can arrive after Home has started, so it gets its own wait.
        waitFor("the special push") { StandIn.received("/sendspecialpush").any { it.contains("\"user-esi\"") } }
    }

    @Test
    fun cancelAsksWhenSomethingIsTickedAndChangesNothing() {
        val prefs = PrefsManager(app).apply { setLoggedIn(true); setId("anon-3"); setAnonymous(true); setHasLoadedFav(true) }
        // One saved channel, id 1, so the screen can be checked for leaving it out of the offered
        // rows.
        dbo.setChannels(dbo, listOf(Channel(1, "Coastal Herald", "", "", "https://feeds.standin.example/coastal-herald/feed", 1,
                arrayListOf(Categories("Home", "https://feeds.standin.example/coastal-herald/feed")))), isSaved = true)
        val add = start(Intent(app, AddSources::class.java).putExtra("cancel", true))
        assertEquals("CANCEL", add.button(R.id.skip).text.toString())
        assertEquals(listOf("Volta Voice"), add.names(R.id.news)) // a saved favourite is not offered again

        add.tick(R.id.tech, "Tech Harbour")
        add.button(R.id.skip).performClick()
        // The discard question appears because a channel is ticked.
        val ask = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Selected favourites will be discarded", ask.findViewById<TextView>(android.R.id.message)!!.text.toString())
        // Answering no keeps the screen open and the tick in place.
        answer(DialogInterface.BUTTON_NEGATIVE)
        assertFalse(add.isFinishing)
        add.button(R.id.skip).performClick()
        answer(DialogInterface.BUTTON_POSITIVE)
        assertTrue(add.isFinishing)
        // Cancel just finishes; no other activity is started.
        assertNull(shadowOf(add).nextStartedActivity)
        // The saved channel is the only one stored, so the tick was discarded.
        assertEquals(listOf(1), dbo.getChannels(dbo).map { it.id })
        assertTrue(prefs.getHasLoadedFav() && !prefs.getRefreshSavedSources())

        // on first run, back with nothing ticked goes on to Home, marking the favourites as loaded
        prefs.setHasLoadedFav(false)
        // The default intent has no cancel extra, so this runs as a first run.
        val first = start()
        first.onBackPressed()
        assertEquals(Home::class.java.name, shadowOf(first).nextStartedActivity.component?.className)
        assertTrue(prefs.getHasLoadedFav())
    }
}
