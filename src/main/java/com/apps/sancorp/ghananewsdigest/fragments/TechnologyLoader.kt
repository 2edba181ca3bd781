/*
 * Fills the Technology row of the Discover screen with cached channels first and then, when
 * needed, with channels fetched from the server. After the cache read, the UI block binds the
 * list, starts getBusiness and only then sends the request, so the Business load never waits for
 * this network reply. A failed request is logged and hides the shared horizontal progress view. A
 * successful reply replaces technologyList, saves it and always rebinds before the empty check. An
 * unsuccessful reply hides the row only when nothing was cached.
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
 * Holds only the fragment and the refresh flag; the lists, adapters and database handle are all
 * read from and written back to discover.
 */
internal class TechnologyLoader(private val discover: Discover, private val refresh: Boolean) : (AnkoAsyncContext<Discover>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Discover>) {
        // With no dbo the cache read is skipped and technologyList keeps its previous contents.
        if (discover.dbo != null) {
            discover.technologyList = with(discover.dbo!!) {
                if (discover.isAnonymous) {
                    getAnonymousChannels(discover.dbo, "Technology")
                } else {
                    getChannels(discover.dbo, "Technology")
                }
            }
        }


        // Everything after the cache read runs on the UI thread, including sending the request, so
        // the connectivity check sees the list that was just bound.
        context.uiThread {
            if (discover.view == null) return@uiThread
            if (discover.technologyList.isNotEmpty()) {
                discover.requireView().findViewById<View>(R.id.tech_text)?.visible()
                discover.requireView().findViewById<RecyclerView>(R.id.tech)?.layoutManager = LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                discover.technologyAdapter = ChannelAdapter(false, discover.technologyList) { channel ->
                    discover.context?.startActivity<ViewFeed>("channel" to channel)
                }
                discover.requireView().findViewById<RecyclerView>(R.id.tech)?.adapter = discover.technologyAdapter
            }
            // The next section starts here, before the Technology request is sent.
            discover.getBusiness(refresh)

            // For example, a normal open with an empty cache sends the request, while one with
            // cached channels and refresh false does not.
            if (discover.context?.isConnectedToInternet().wrapCast() && (refresh || discover.technologyList.isEmpty())) {
                "https://api.example/App/Android/get_category_discover_v2.php".httpPost(listOf("user_id" to discover.userId!!, "category" to "Technology"))
                    .responseString { _, _, result ->
                        if (discover.view == null) return@responseString
                        when(result) {
                            is Result.Failure -> {
                                e("tech couldn't complete action")
                                // The horizontal progress view is hidden only on this failure
                                // path, not on success.
                                discover.requireView().findViewById<View>(R.id.horizontal_progress)?.gone()
                            }
                            is Result.Success -> {
                                val jsonObject = result.value.toJsonObject()
                                if (jsonObject?.isSuccessful().wrapCast()) {
                                    // Unlike the Sports loader, this parses the reply without the
                                    // second argument.
                                    val channels = JSONUtils.getChannelWithCategories(jsonObject!!)
                                    if (refresh) {
                                        // The old rows are deleted using technologyList before it
                                        // is cleared below, so these steps must stay in this
                                        // order.
                                        discover.dbo?.deleteChannels(discover.dbo, discover.technologyList, false, "Technology")
                                    }
                                    discover.technologyList.clear()
                                    if (discover.isAnonymous) {
                                        // Keep only channels not already stored for this category
                                        val toAdd = channels.filter { discover.dbo!!.hasChannel(discover.dbo, it.id, true, "Technology").not() }
                                        // If the server returns A, B and C and B is already stored
                                        // under Technology, technologyList becomes [A, C].
                                        toAdd.forEach { channel ->
                                            discover.technologyList.add(channel)
                                        }
                                    } else {
                                        discover.technologyList = channels
                                    }

                                    // The header is shown before the empty check below. If every
                                    // returned channel was already stored for an anonymous user,
                                    // the list ends up empty and the check hides the row again.
                                    discover.requireView().findViewById<View>(R.id.tech_text)?.visible()
                                    discover.dbo?.setChannels(discover.dbo, discover.technologyList, category = "Technology")
                                    discover.requireView().findViewById<RecyclerView>(R.id.tech)?.layoutManager = LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                                    discover.technologyAdapter = ChannelAdapter(false, discover.technologyList) { channel ->
                                        discover.context?.startActivity<ViewFeed>("channel" to channel)
                                    }
                                    discover.requireView().findViewById<RecyclerView>(R.id.tech)?.adapter = discover.technologyAdapter
                                    // An empty result still gets an adapter bound, and then both
                                    // views are hidden.
                                    if (discover.technologyList.isEmpty()) {
                                        discover.requireView().findViewById<View>(R.id.tech)?.gone()
                                        discover.requireView().findViewById<View>(R.id.tech_text)?.gone()
                                    }

                                } else if (discover.technologyList.isEmpty()) {
                                    // With cached channels still in the list, a reply that isn't
                                    // successful leaves them shown.
                                    discover.requireView().findViewById<View>(R.id.tech)?.gone()
                                    discover.requireView().findViewById<View>(R.id.tech_text)?.gone()
                                }
                            }
                        }
                    }

            }
        }
    }
}
