/*
 * Shows one channel's feeds, which it reads from a Channel passed in the launching intent: the
 * logo and name go into the header and toolbar, and each category gets its own tab.
 * FeedHomeAdapter is an inner class that reads the activity's channel field, so onCreate must
 * assign channel before setupTabs builds the adapter. Each page is a Feeds fragment made from that
 * category's feed URL and the channel's fields. Reselecting a tab finds the fragment the pager
 * already added and scrolls its list back to the top.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.os.Bundle
import android.view.MenuItem

import androidx.appcompat.app.AppCompatActivity
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.fragments.Feeds
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.displayRoundImage
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.logEvent
import com.apps.sancorp.ghananewsdigest.utils.fLog
import com.apps.sancorp.ghananewsdigest.utils.toStringArray
import com.google.android.material.tabs.TabLayout

import java.util.ArrayList

import kotlinx.android.synthetic.main.activity_view_feed.*

import org.jetbrains.anko.startActivity

class ViewFeed : AppCompatActivity() {

    private var channel: Channel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_view_feed)

        // The extra key "channel" must match the key used by whatever starts this activity.
        channel = intent.getParcelableExtra<Channel>("channel")
        displayRoundImage(logo, channel?.pic.wrapCast())

        setupActionBar()
        setupTabs()
    }

    private fun setupActionBar() {
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        supportActionBar?.title = channel?.name
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setupTabs() {

        // The double-bang throws if channel or its categories are null. With 5 categories the tabs
        // scroll; with 3 or fewer they fill the width.
        val count = channel?.categories?.size!!

        if (count > 3) tabs.tabMode = TabLayout.MODE_SCROLLABLE
        else tabs.tabGravity = TabLayout.GRAVITY_FILL

        val feedHomeAdapter =  FeedHomeAdapter(supportFragmentManager)
        viewpager.adapter = feedHomeAdapter

        // Setting the limit to the category count keeps every page's fragment alive, so switching
        // tabs does not rebuild their views.
        viewpager.offscreenPageLimit = channel?.categories?.size.wrapCast()
        tabs.setupWithViewPager(viewpager)

        val size = channel?.categories?.size!!

        // With a single category the tab strip is hidden, and no reselect listener is added.
        if (size == 1) {
            tabs.gone()
        }else {
        //manage view on reselected
        tabs.addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab?) {
            }
            override fun onTabReselected(tab: TabLayout.Tab?) {
                // The fragment is found by the tag the pager gave it when it was added, not
                // through getItem, which would create a new instance.
                val fragment = feedHomeAdapter.getFragment(viewpager, tab!!.position, supportFragmentManager) as Feeds
                val recyclerView = fragment.view?.findViewById<RecyclerView>(R.id.feeds)
                recyclerView?.smoothScrollToPosition(0)
            }
            override fun onTabUnselected(tab: TabLayout.Tab?) {
            }
        })
        }
    }

    inner class FeedHomeAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        private var titles: ArrayList<String>? = null

        init {
            titles = if (channel != null && channel!!.categories != null){
                channel!!.categories?.toStringArray()
            }else null
        }

        override fun getPageTitle(position: Int): CharSequence {
            return titles?.get(position).wrapCast()
        }

        override fun getCount(): Int {
            return titles?.size.wrapCast()
        }

        override fun getItem(position: Int)  : Fragment {
            // Categories are indexed by the same position as titles, so both lists must stay in
            // the same order.
            val feedURL = channel?.categories!![position].feedURL
            return Feeds.newInstance(
                feedURL,
                channel?.id.wrapCast(),
                titles?.get(position).wrapCast(),
                channel?.parser.wrapCast(),
                channel?.name.wrapCast(),
                channel?.pic.wrapCast()
            )
        }

        fun getFragment(container: ViewPager, position: Int, fm: FragmentManager): Fragment? {
            return fm.findFragmentByTag(makeFragmentName(container.id, position))
        }

        private fun makeFragmentName(viewId: Int, index: Int): String {
            // This matches the tag format FragmentPagerAdapter gives the fragments it adds. For
            // example, pager id 42 at position 1 gives "android:switcher:42:1".
            return "android:switcher:$viewId:$index"
        }

    }

    override fun onBackPressed() {
        // The flag defaults to false, so an ordinary launch falls back to normal back handling.
        if (intent.getBooleanExtra("from_notification", false)) {
            val bundle = Bundle()
            bundle.putString("notification_view_channel", "view_feed")
            logEvent(bundle, "notification_view_channel")
            fLog("notification click to view feed")
            startActivity<Home>()
            // Home is started first, and then this activity is finished so it leaves the back
            // stack.
            finish()
        } else super.onBackPressed()
    }
}
