/*
 * Loads the Sports row of the Discover screen in two stages that share state through the discover
 * fragment. First it reads cached channels from discover.dbo and binds them to the horizontal
 * sports list on the UI thread, which then chains to getNewArrivals. Then, if the device is online
 * and a refresh was asked for or the cache was empty, it posts to the category endpoint. The reply
 * replaces sportsList, is written back to the database, and rebinds or hides the row. Both stages
 * stop once the fragment's view is gone.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Runs on a background thread from an Anko async block: reads cached Sports channels, shows them
 * on the UI thread, then starts the New Arrivals load and fetches fresh channels when online.
 */
class SportsLoader(val discover: Discover, val refresh: Boolean) : (AnkoAsyncContext<Discover>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Discover>) {
        // With no dbo the cache read is skipped and sportsList keeps whatever it held before, so
        // the UI step may bind that older list.
        if (discover.dbo != null) {
            discover.sportsList = with(discover.dbo!!) {
                // Anonymous and signed-in users read separate channel stores, and the network step
                // below applies the same split.
                if (discover.isAnonymous) {
                    getAnonymousChannels(discover.dbo, "Sports")
                } else {
                    getChannels(discover.dbo, "Sports")
                }
            }
        }

        context.uiThread {
            // The view can be destroyed while the cache is read, and requireView would throw then,
            // so this check must come before any view lookup.
            if (discover.view == null) return@uiThread
            // An empty cache shows nothing here and leaves the show-or-hide decision to the
            // network step.
            if (discover.sportsList.isNotEmpty()) {
                discover.requireView().findViewById<View>(R.id.sports_text)?.visible()
                discover.requireView().findViewById<RecyclerView>(R.id.sports)?.layoutManager = LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                discover.sportsAdapter = ChannelAdapter(false, discover.sportsList) { channel ->
                    discover.context?.startActivity<ViewFeed>("channel" to channel)
                }
                discover.requireView().findViewById<RecyclerView>(R.id.sports)?.adapter = discover.sportsAdapter
            }
            // New Arrivals loading is chained from here, so the sections start in order, each one
            // after the previous cache read, and the chain ends there.
            discover.getNewArrivals(refresh)
        }

        // This check runs at once on the background thread and does not wait for the UI block
        // posted above. For example, a normal open with five cached channels sends no request.
        if (discover.context?.isConnectedToInternet().wrapCast() && (refresh || discover.sportsList.isEmpty())) {
            "https://api.example/App/Android/get_category_discover_v2.php".httpPost(listOf("user_id" to discover.userId!!, "category" to "Sports"))
                .responseString { _, _, result ->
                    if (discover.view == null) return@responseString
                    // A failure is only logged, so the cached channels and their views stay on
                    // screen.
                    when(result) {
                        is Result.Failure -> {
                            e("sports couldn't complete action")
                        }
                        is Result.Success -> {
                            val jsonObject = result.value.toJsonObject()
                            if (jsonObject?.isSuccessful().wrapCast()) {
                                val channels = JSONUtils.getChannelWithCategories(jsonObject!!, false)
                                if (refresh) {
                                    // The old rows are deleted using sportsList before it is
                                    // cleared on the next line, so this order must be kept.
                                    discover.dbo?.deleteChannels(discover.dbo, discover.sportsList, false, "Sports")
                                }
                                // Signed-in users then get the list object replaced outright,
                                // while anonymous users refill this same list.
                                discover.sportsList.clear()
                                if (discover.isAnonymous) {
                                    // Keep only channels not already stored for this category
                                    val toAdd = channels.filter { discover.dbo!!.hasChannel(discover.dbo, it.id, true, "Sports").not() }
                                    // If the server returns A, B and C and B is already stored
                                    // under Sports, sportsList becomes [A, C].
                                    toAdd.forEach { channel ->
                                        discover.sportsList.add(channel)
                                    }
                                } else {
                                    discover.sportsList = channels
                                }
                                // The saved set matches what is shown next, so the next cache read
                                // shows the same channels.
                                discover.dbo?.setChannels(discover.dbo, discover.sportsList, category = "Sports")

                                // Unlike the cache path, this also makes the list view visible and
                                // hides both header and list when the result is empty.
                                if (discover.sportsList.isNotEmpty()) {
                                    discover.requireView().findViewById<View>(R.id.sports_text)?.visible()
                                    discover.requireView().findViewById<View>(R.id.sports)?.visible()
                                    discover.requireView().findViewById<RecyclerView>(R.id.sports)?.layoutManager = LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                                    discover.sportsAdapter = ChannelAdapter(false, discover.sportsList) { channel ->
                                        discover.context?.startActivity<ViewFeed>("channel" to channel)
                                    }
                                    discover.requireView().findViewById<RecyclerView>(R.id.sports)?.adapter = discover.sportsAdapter
                                } else {
                                    discover.requireView().findViewById<View>(R.id.sports)?.gone()
                                    discover.requireView().findViewById<View>(R.id.sports_text)?.gone()
                                }

                            }
                        }
                    }
                }
        }

    }
}
