/*
 * Handles the Fuel callback for the business channel request made by AddSources. When the
 * response's JSON reports success, the handler parses the channels into businessList and shows
 * them in a horizontal RecyclerView with a CheckAdapter. An unsuccessful response only hides the
 * section, and only when nothing was loaded before. Both success outcomes then call
 * sources.getSports(), so the next request still runs. A transport failure logs, hides the
 * progress bar and does not call getSports.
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

class BusinessResultHandler(val sources: AddSources) : Function3<Request, Response  , Result<String, FuelError>, Unit> {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        when(result){

            is Result.Success -> {
                val data = result.get()
                val obj = data.toJsonObject()
                // success is null when the body does not parse into a JSON object, and the
                // nullable flag goes through wrapCast to pick the branch below.
                val success = obj?.isSuccessful()

                if(success.wrapCast()){
                    sources.findViewById<TextView>(R.id.business_text)?.visible()
                    sources.findViewById<RecyclerView>(R.id.business).layoutManager = LinearLayoutManager(sources , LinearLayoutManager.HORIZONTAL, false)
                    // businessList is replaced, not appended to, so a repeated success shows only
                    // the newest channels.
                    sources.businessList = JSONUtils.getChannelWithCategories(obj!!)
                    sources.businessAdapter = CheckAdapter(sources , sources.businessList, BusinessChannelCallback(sources))
                    sources.findViewById<RecyclerView>(R.id.business).adapter = sources.businessAdapter
                }else{
                    // A section that already holds channels stays visible when a later response is
                    // unsuccessful.
                    if(sources.businessList.isEmpty()) {
                        sources.findViewById<RecyclerView>(R.id.business)?.gone()
                        sources.findViewById<TextView>(R.id.business_text)?.gone()
                    }

                }
                // This runs after both the successful and the unsuccessful branch, so the next
                // category loads either way.
                sources.getSports()
            }
            is Result.Failure -> {
                // The chain stops here, because no next category is requested after a failure.
                e("couldn't complete action")
                sources.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()

            }

        }
    }

}
