/*
 * Handles the reply to the sports-channel request on AddSources in the same way as the other
 * section handlers. A failure is logged and hides the progress bar. A successful body is parsed
 * into channels, set as sportsList and shown in a horizontal checkbox list bound to the activity's
 * shared selection. Unlike the news and technology handlers, it does no local-database filtering
 * for anonymous users and starts no further request.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.hasId
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result

class SportsResponseHandler(private val sources: AddSources) : (Request, Response, Result<String, FuelError>) -> Unit {
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>) {
        val progressBar = sources.findViewById<ProgressBar>(R.id.horizontal_progress)
        when (result) {
            is Result.Failure -> {
                e("couldn't complete action")
                progressBar?.gone()
            }
            is Result.Success -> {
                val data = result.value
                val jsonObject = data.toJsonObject()

                // The parsed object must report success. If it does not, the section is hidden
                // only when sportsList is still empty.
                val successful = jsonObject?.isSuccessful().wrapCast()
                if (successful) {
                    sources.findViewById<TextView>(R.id.sports_text)?.visible()
                    sources.findViewById<RecyclerView>(R.id.sports).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                    val channels = JSONUtils.getChannelWithCategories(jsonObject!!)
                    // sportsList is replaced rather than appended, so a later reply discards the
                    // earlier channels.
                    sources.sportsList = channels

                    // A tick records the channel once, skipping it when its id is already in
                    // selectedIds from another section; an untick removes it. Both report to
                    // checkSelectedChannels with this section's tag 3. For example, a channel
                    // already ticked under news is not added again here, but
                    // checkSelectedChannels(id, true, 3) still runs.
                    sources.sportsAdapter = CheckAdapter(sources, sources.sportsList) {
                        isChecked, channel -> if (isChecked) {
                                    if (!sources.selectedIds.hasId(channel.id))
                                    {
                                        sources.selectedIds.add(channel.id)
                                        sources.selectedChannels.add(channel)
                                    }
                                    sources.checkSelectedChannels(channel.id, true, 3)
                                } else {
                                    sources.selectedIds.remove(channel.id)
                                    sources.selectedChannels.remove(channel)
                                    sources.checkSelectedChannels(channel.id, false, 3)
                                }
                            }

                    sources.findViewById<RecyclerView>(R.id.sports).adapter = sources.sportsAdapter
                } else if (sources.sportsList.isEmpty()) {
                    sources.findViewById<RecyclerView>(R.id.sports)?.gone()
                    sources.findViewById<TextView>(R.id.sports_text)?.gone()
                }
                // Sports is the last section of the chain, so the bar is hidden once its reply is in.
                progressBar?.gone()
            }
        }
    }
}
