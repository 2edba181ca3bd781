/*
 * Handles the Fuel callback for the new-arrivals request. A successful JSON response replaces
 * sources.newArrivals and binds it to a horizontal RecyclerView through a CheckAdapter that uses
 * NewArrivalsCheckCallback. An unsuccessful response hides the section only if newArrivals is
 * empty. Both success outcomes then call sources.getNews(), while a transport failure logs and
 * hides the progress bar without calling it.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.ProgressBar
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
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

class NewArrivalsResultHandler(val sources: AddSources) : Function3<Request, Response, Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when(result) {
        is Result.Success -> {
            val data = result.get()
            val obj = data.toJsonObject()
            val success = obj?.isSuccessful()
            if(success.wrapCast()){
                sources.findViewById<TextView>(R.id.new_arrival_text)?.visible()
                sources.findViewById<RecyclerView>(R.id.new_arrival).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                // No local-storage filtering is applied here, and the whole parsed list replaces
                // newArrivals.
                sources.newArrivals = JSONUtils.getChannelWithCategories(obj!!)
                sources.newArrivalsAdapter = CheckAdapter(sources, sources.newArrivals, NewArrivalsCheckCallback(this))
                sources.findViewById<RecyclerView>(R.id.new_arrival).adapter = sources.newArrivalsAdapter
            }else{
                // Channels loaded by an earlier response keep the section on screen.
                if(sources.newArrivals.isEmpty()) {
                    sources.findViewById<RecyclerView>(R.id.new_arrival)?.gone()
                    sources.findViewById<TextView>(R.id.new_arrival_text)?.gone()
                }

            }
            // This is called after either success branch, so the following request still runs when
            // the server reports no success.
            sources.getNews()

        }
        is Result.Failure -> {
            e("couldn't complete action")
            sources.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        }

    }

    }

}
