/*
 * Handles the Fuel callback for the featured channel request. On any success it hides the loading
 * text. If the JSON also reports success, it parses the channels, keeps only those not stored
 * locally for anonymous users, and binds them through a CheckAdapter wired to
 * FeaturedCheckCallback. Both success outcomes continue with sources.getNewArrivals(). A failure
 * instead logs, hides the progress bar and shows the retry button, so the rest of the chain does
 * not run.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.Button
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

class FeaturedResultHandler(val sources: AddSources) : Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when(result) {
            is Result.Success -> {
                // The loading text goes away on any received response, even one whose JSON reports
                // no success.
                sources.findViewById<TextView>(R.id.loading_text)?.gone()
                val data = result.get()
                val obj = data.toJsonObject()
                val success = obj?.isSuccessful()
                if(success.wrapCast()){
                    sources.findViewById<TextView>(R.id.featured_text)?.visible()
                    sources.findViewById<RecyclerView>(R.id.featured).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                    val tempList = JSONUtils.getChannelWithCategories(obj!!)
                    // For anonymous users the filtered channels are appended to featuredList, and
                    // otherwise featuredList is replaced outright.
                    if (sources.isAnonymous) {
                        // only channels not yet stored locally are offered
                        val newChannels = ArrayList<Channel>()
                        tempList.forEach {
                            // Each channel id is checked against the local store under the
                            // Featured category, and dbo must be set or the !! throws.
                            if(!sources.dbo!!.hasChannel(sources.dbo, it.id, true, "Featured")){
                                newChannels.add(it)
                            }
                        }
                        newChannels.forEach { channel ->
                            sources.featuredList.add(channel)
                        }
                    } else {
                        sources.featuredList = tempList
                    }
                    sources.featuredAdapter = CheckAdapter(sources, sources.featuredList, FeaturedCheckCallback(this))
                    sources.findViewById<RecyclerView>(R.id.featured).adapter = sources.featuredAdapter
                }else{
                    // An unsuccessful response hides the section only if no featured channels were
                    // loaded earlier.
                    if(sources.featuredList.isEmpty()) {
                        sources.findViewById<RecyclerView>(R.id.featured)?.gone()
                        sources.findViewById<TextView>(R.id.featured_text)?.gone()
                    }
                }
                sources.getNewArrivals()
            }
            is Result.Failure -> {
                e("couldn't complete action")
                sources.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                // Of the handlers here, only this failure path shows a retry button.
                sources.findViewById<Button>(R.id.retry)?.visible()
            }
        }
    }

}
