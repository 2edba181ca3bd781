/*
 * Handles the Fuel callback for the entertainment channel request. On a successful JSON response
 * it parses the channels and filters them against local storage for anonymous users. It then binds
 * them to a horizontal RecyclerView whose CheckAdapter reports toggles through
 * EntertainmentCheckCallback. An unsuccessful response hides the section only when
 * entertainmentList is empty, and both success outcomes continue to sources.getTechnology(). A
 * transport failure logs and hides the progress bar without continuing.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class EntertainmentResultHandler(val sources: AddSources): Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when(result) {
            is Result.Success -> {
                val data = result.get()
                val obj = data.toJsonObject()
                val success = obj?.isSuccessful()
                if (success.wrapCast()) {
                    sources.findViewById<TextView>(R.id.entertainment_text)?.visible()
                    sources.findViewById<RecyclerView>(R.id.entertainment).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                    val tempList = JSONUtils.getChannelWithCategories(obj!!)
                    // Anonymous users get the filtered channels appended to the existing
                    // entertainmentList, while other users get the list replaced by the full
                    // response.
                    if (sources.isAnonymous) {
                        // only channels not yet stored locally are offered
                        val newChannels = ArrayList<Channel>()
                        tempList.forEach {
                            // hasChannel is asked about each id under the Entertainment category,
                            // and dbo must be non-null here or the !! throws.
                            if (!sources.dbo!!.hasChannel(sources.dbo, it.id, true, "Entertainment")) {
                                newChannels.add(it)
                            }
                        }
                        // Entries are added one by one to the same list the adapter below is built
                        // on.
                        newChannels.forEach { channel ->
                            sources.entertainmentList.add(channel)
                        }
                    } else {
                        sources.entertainmentList = tempList
                    }
                    // The callback receives this handler so that it can reach the selection state
                    // held by sources.
                    sources.entertainmentAdapter = CheckAdapter(sources, sources.entertainmentList, EntertainmentCheckCallback(this))
                    sources.findViewById<RecyclerView>(R.id.entertainment).adapter = sources.entertainmentAdapter
                } else {
                    if (sources.entertainmentList.isEmpty()) {
                        sources.findViewById<RecyclerView>(R.id.entertainment)?.gone()
                        sources.findViewById<TextView>(R.id.entertainment_text)?.gone()
                    }
                }
                // This runs after both the successful and the unsuccessful branch, so the next
                // category still loads when the server reports no success.
                sources.getTechnology()
            }
            is Result.Failure -> {
                e("couldn't complete action")
                sources.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
            }
        }
    }

}
