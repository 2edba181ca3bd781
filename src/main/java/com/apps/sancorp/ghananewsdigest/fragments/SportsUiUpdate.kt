/*
 * Shows the cached Sports channels in a horizontal list, then starts the next section by calling
 * getNewArrivals with the same refresh flag.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.utils.visible

import org.jetbrains.anko.startActivity

class SportsUiUpdate(private val load:SportsLoader) : (Discover) -> Unit {

    /**
     * The fragment parameter is not read; every access goes through load.discover. An empty cache
     * leaves the row untouched, yet getNewArrivals is still called.
     */
    override fun invoke(fragment: Discover) {
        if (!load.discover.sportsList.isEmpty()) {
            load.discover.requireView().findViewById<TextView>(R.id.sports_text)?.visible()
            load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.layoutManager = LinearLayoutManager(load.discover.context, LinearLayoutManager.HORIZONTAL, false)
            // Tapping a channel opens ViewFeed with that channel under the "channel" extra.
            load.discover.sportsAdapter = ChannelAdapter(false, load.discover.sportsList) { channel ->
                load.discover.context?.startActivity<ViewFeed>("channel" to channel)
            }
            load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.adapter = load.discover.sportsAdapter
        }
        load.discover.getNewArrivals(load.refresh)
    }
}
