/*
 * Handles the reply to the Sports channel request, doing for the Sports row what the Politics
 * callback does for news. On success it parses the channels, refreshes the database cache and
 * rebuilds the horizontal list; on failure it hides the progress bar. invoke has the shape of a
 * Fuel responseString callback and receives the request, response and result. All the state it
 * touches lives on load.discover, and load.refresh decides whether cached rows are dropped first.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response

import org.jetbrains.anko.startActivity

/**
 * load supplies both the fragment and the refresh flag; the handler keeps no state of its own.
 */
class SportsResultHandler(private val load:SportsLoader) : Function3<Request, Response, com.github.kittinunf.result.Result<String, FuelError>, Unit> {

    override fun invoke(request: Request, response: Response, result: com.github.kittinunf.result.Result<String, FuelError>) {
        // Both branches call requireView, so the fragment's view must still exist when this runs.
        when (result) {
            is com.github.kittinunf.result.Result.Failure -> {
                e("sports couldn't complete action")
                load.discover.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
            }
            is com.github.kittinunf.result.Result.Success -> {
                val json = result.value.toJsonObject()
                if (json?.isSuccessful().wrapCast()) {
                    val channels = JSONUtils.getChannelWithCategories(json!!)

                    load.discover.requireView().findViewById<TextView>(R.id.sports_text)?.visible()
                    // Deleting before clear lets the call see the old cached sports rows.
                    if (load.refresh) load.discover.dbo?.deleteChannels(load.discover.dbo, load.discover.sportsList, false)
                    load.discover.sportsList.clear()
                    // Anonymous users keep only channels not yet stored under Sports. For example,
                    // a reply of X, Y where Y is stored shows only X.
                    if (load.discover.isAnonymous) {
                        // keep only channels that are not stored yet
                        val list = ArrayList<Channel>()
                        channels.forEach {
                            if (load.discover.dbo!!.hasChannel(load.discover.dbo, it.id, true, "Sports").not()) {
                                list.add(it)
                            }
                        }
                        // sportsList was cleared above, so it ends up holding only the filtered
                        // channels.
                        list.forEach(load.discover.sportsList::add)
                    } else load.discover.sportsList = channels
                    // The kept list becomes the new Sports cache.
                    load.discover.dbo?.setChannels(load.discover.dbo, load.discover.sportsList, category = "Sports")

                    load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.layoutManager =
                            LinearLayoutManager(load.discover.context, LinearLayoutManager.HORIZONTAL, false)
                    // The adapter is rebuilt because sportsList may have been replaced by
                    // channels; tapping a channel opens ViewFeed with it under the "channel"
                    // extra.
                    load.discover.sportsAdapter = ChannelAdapter(false, load.discover.sportsList) {
                        load.discover.context?.startActivity<ViewFeed>("channel" to it)
                    }
                    load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.adapter = load.discover.sportsAdapter

                    // Nothing is left to show, for example when every channel was filtered out, so
                    // the row and its header are hidden.
                    if (load.discover.sportsList.isEmpty()) {
                        load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.gone()
                        load.discover.requireView().findViewById<TextView>(R.id.sports_text)?.gone()
                    }
                } else if (load.discover.sportsList.isEmpty()){
                    // An unsuccessful reply hides the row only when no cached sports channels are
                    // being shown.
                    load.discover.requireView().findViewById<RecyclerView>(R.id.sports)?.gone()
                    load.discover.requireView().findViewById<TextView>(R.id.sports_text)?.gone()
                }
            }
        }
    }
}
