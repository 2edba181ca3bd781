/*
 * Loads the Entertainment channel row for the Discover fragment as an Anko background task. It
 * first fills entertainmentList from the local database, choosing the anonymous or the user store.
 * Then, on the main thread, it draws any cached channels into a horizontal RecyclerView and hands
 * off to getTechnology(refresh). When the device is online and either a refresh was asked for or
 * nothing was cached, it posts the user id and category to the backend. A successful reply
 * replaces the list, is saved back to the database and gets a new adapter, while other outcomes
 * can hide the row. All state is shared through discover: dbo, entertainmentList and
 * entertainmentAdapter.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.TextView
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
import com.beust.klaxon.JsonObject
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * Called with the AnkoAsyncContext whose receiver is the Discover fragment; refresh decides
 * whether cached channels are dropped and fetched again from the server.
 */
internal class EntertainmentLoadTask(private val discover: Discover,
                                     private val refresh: Boolean):
    (AnkoAsyncContext<Discover>) -> Unit
{
    // This part runs on the worker thread behind the AnkoAsyncContext, so the database read
    // happens before any view is touched.
    override fun invoke(receiver: AnkoAsyncContext<Discover>) {
        // With no dbo the list keeps whatever it already held, so the checks below see those
        // earlier contents, which may be empty.
        when (discover.dbo != null) {
            true -> discover.entertainmentList =
                when (discover.isAnonymous) {
                    // The category string must match the one used by setChannels in onResponse, or
                    // the saved row will not be found on the next load.
                    true -> discover.dbo!!.getAnonymousChannels(
                        discover.dbo, "Entertainment")

                    false -> discover.dbo!!.getChannels(discover.dbo, "Entertainment")
                }
            else -> {
            }
        }
        // All view work from here runs on the main thread, and none once the fragment's view is
        // gone.
        receiver.uiThread {
            // Returning here also skips getTechnology, so the next row starts loading only while
            // this view exists.
            if (discover.view == null) return@uiThread
            // Cached channels are shown at once, before any network call, so the row is filled
            // even when offline.
            when (discover.entertainmentList.isNotEmpty()) {
                true -> {
                    discover.requireView().findViewById<TextView>(R.id.entertainment_text)?.visible()
                    discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.layoutManager =
                        LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                    discover.entertainmentAdapter = ChannelAdapter(
                        false, discover.entertainmentList) {
                        // Tapping a channel opens ViewFeed with that channel under the extra key
                        // "channel".
                        discover.context?.startActivity<ViewFeed>("channel" to it)
                    }
                    discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.adapter =
                        discover.entertainmentAdapter
                }
                else -> {
                }
            }
            // Chains the next category's load; it runs whether or not the cache had data, and
            // before the request below is sent.
            discover.getTechnology(refresh)
            // When offline nothing more happens, and the row keeps whatever the cache drew.
            if (wrapCast(discover.context?.isConnectedToInternet())) {
                // Fetch only on refresh or an empty cache: refresh=false with 5 cached channels
                // skips the request entirely. The request body needs discover.userId to be
                // non-null.
                when (refresh || discover.entertainmentList.isEmpty()) {
                    true -> {
                        // Logs and hides the shared progress bar, but leaves any cached row
                        // visible.
                        fun onFailure()
                        {
                            e("ent couldn't complete action")
                            discover.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                        }

                        // Replaces the row with the server's channels for this category.
                        fun onResponse(response: JsonObject)
                        {
                                discover.requireView().findViewById<TextView>(R.id.entertainment_text)?.visible()
                                val channels = JSONUtils.getChannelWithCategories(response)

                                when (refresh) {
                                    true -> {
                                        // On refresh the old cached channels are deleted before
                                        // the list is cleared, because deleteChannels is given
                                        // those old entries.
                                        discover.dbo?.deleteChannels(discover.dbo, discover
                                            .entertainmentList, false, "Entertainment")
                                    }
                                    else -> {
                                    }
                                }
                                // The list is cleared in place so the anonymous branch can refill
                                // the same list object.
                                discover.entertainmentList.clear()
                                when(discover.isAnonymous)
                                {
                                    true->{
                                        // Channels for which hasChannel(..., true,
                                        // "Entertainment") reports a match are dropped. For
                                        // example, 10 returned with 3 already matched gives 7 in
                                        // the row.
                                        for (channel in channels.filterNot {
                                            discover.dbo!!.hasChannel(discover.dbo, it.id,
                                                true, "Entertainment")
                                        })
                                        {
                                            discover.entertainmentList.add(channel)
                                        }
                                    }
                                    else->
                                        discover.entertainmentList = channels
                                }
                                discover.requireView().findViewById<TextView>(R.id.entertainment_text)?.visible()
                                // Saving under "Entertainment" lets the next load's read from dbo
                                // show these channels without a request.
                                discover.dbo?.setChannels(discover.dbo, discover
                                    .entertainmentList, category = "Entertainment")
                                discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.layoutManager =
                                    LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                                discover.entertainmentAdapter = ChannelAdapter(
                                    false, discover.entertainmentList) {
                                    discover.context?.startActivity<ViewFeed>("channel" to it)
                                }
                                discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.adapter =
                                    discover.entertainmentAdapter
                                // If filtering left nothing, the whole row and its heading are
                                // hidden.
                                when (discover.entertainmentList.isEmpty()) {
                                    true -> {
                                        discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.gone()
                                        discover.requireView().findViewById<TextView>(R.id.entertainment_text)?.gone()
                                    }
                                    else -> {
                                    }
                                }
                            }
                        "https://app-backend.example/App/Android/get_category_discover_v2.php"
                            .httpPost(listOf("user_id" to discover.userId!!, "category" to  "Entertainment"))
                            .responseString { _, _, result ->
                                if (discover.view == null) return@responseString
                                // The view check just above runs first because the reply can
                                // arrive after the fragment's view is gone.
                                when (result) {
                                    is Result.Failure -> onFailure()
                                    is Result.Success -> {
                                        val response = result.value.toJsonObject()
                                        // A body that parses but is not flagged successful is
                                        // treated as no data. The row is hidden only when nothing
                                        // is held, so a failed refresh keeps the old channels on
                                        // screen.
                                        when (wrapCast(response?.isSuccessful())) {
                                            true -> {
                                                onResponse(response!!)
                                            }
                                            else->
                                                when {
                                                    discover.entertainmentList.isNullOrEmpty() ->
                                                    {
                                                        discover.requireView().findViewById<RecyclerView>(R.id.entertainment)?.gone()
                                                        discover.requireView().findViewById<TextView>(R.id.entertainment_text)?.gone()
                                                    }
                                                }
                                        }
                                    }
                                }
                            }
                    }
                    else -> {
                    }
                }
            }
        }
    }
}
