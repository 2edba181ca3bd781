/*
 * Drives the ViewFeed activity under Robolectric with a channel built here. It checks the action
 * bar title, the tab strip made from the channel's categories, scroll-to-top when a tab is
 * reselected, and where Back leads. open puts the channel and the from_notification flag into the
 * launch Intent and runs setup, so each test starts from a resumed activity.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.content.Intent
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.fragments.Feeds
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.google.android.material.tabs.TabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandIn

class ViewFeedTest : AppTest() {

    private val site = "https://feeds.standin.example"

    /**
     * Every channel gets a Home category first, pointing at the channel's main feed. Each extra
     * name adds a category whose feed path uses its lowercase form, so channel("Politics") yields
     * Home, then Politics at .../category/politics/feed.
     */
    private fun channel(vararg categories: String) = Channel(1, "Coastal Herald", "$site/images/coastal-herald.png", "$site/coastal-herald/",
            "$site/coastal-herald/feed", 1, arrayListOf(Categories("Home", "$site/coastal-herald/feed")).apply {
        categories.forEach { add(Categories(it, "$site/coastal-herald/category/${it.lowercase()}/feed")) }
    })

    private fun open(channel: Channel, fromNotification: Boolean = false) = Robolectric.buildActivity(ViewFeed::class.java,
            Intent(app, ViewFeed::class.java).putExtra("channel", channel).putExtra("from_notification", fromNotification)).setup().get()

    @Test
    fun oneTabPerCategoryAndReselectingScrollsToTheTop() {
        val feed = open(channel("Politics", "Business", "Sports"))
        assertEquals("Coastal Herald", feed.supportActionBar!!.title)
        val tabs = feed.findViewById<TabLayout>(R.id.tabs)
        assertEquals(View.VISIBLE, tabs.visibility)
        assertEquals(listOf("Home", "Politics", "Business", "Sports"), (0 until tabs.tabCount).map { tabs.getTabAt(it)!!.text.toString() })
        // The channel's logo URL must be requested, which shows up as a recorded request for
        // /images/coastal-herald.png.
        waitFor("the logo") { StandIn.received("/images/coastal-herald.png").isNotEmpty() }

        // The Home tab's fragment is found by the tag FragmentPagerAdapter gives page 0, so this
        // lookup depends on R.id.viewpager hosting that adapter.
        val home = feed.supportFragmentManager.findFragmentByTag("android:switcher:${R.id.viewpager}:0") as Feeds
        val list = home.requireView().findViewById<RecyclerView>(R.id.feeds)
        waitFor("the Home feed") { list.adapter?.itemCount == 10 }
        val layout = list.layoutManager as LinearLayoutManager
        // Jumping to the last of the ten rows moves the first visible row past 0. Selecting the
        // already-selected Home tab must then bring it back to 0.
        list.scrollToPosition(9)
        waitFor("the scroll") { layout.findFirstVisibleItemPosition() > 0 }
        tabs.getTabAt(0)!!.select()
        waitFor("the list back at the top") { layout.findFirstVisibleItemPosition() == 0 }
    }

    @Test
    fun oneCategoryHidesTheStripAndBackFromANotificationGoesHome() {
        // With only the Home category the strip is gone. Back after a notification launch must
        // start Home and finish, while an ordinary launch finishes without starting anything.
        val notified = open(channel(), fromNotification = true)
        assertEquals(View.GONE, notified.findViewById<TabLayout>(R.id.tabs).visibility)
        notified.onBackPressed()
        assertEquals(Home::class.java.name, shadowOf(notified).nextStartedActivity.component?.className)
        assertTrue(notified.isFinishing)

        val opened = open(channel())
        opened.onBackPressed()
        assertNull(shadowOf(opened).nextStartedActivity)
        assertTrue(opened.isFinishing)
    }
}
