/*
 * Handles the reply to the technology-channel request on AddSources. A failure is logged and hides
 * the progress bar. A successful body is parsed into channels, filtered for anonymous users
 * against the local database, and shown in a horizontal checkbox list that updates the activity's
 * shared selectedIds and selectedChannels. Every successful HTTP reply then triggers getBusiness,
 * chaining the next section's request; a failed request ends the chain here.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.adapter.CheckAdapter
import com.apps.sancorp.ghananewsdigest.utils.Channel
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

class TechnologyResponseHandler(private val sources: AddSources) : (Request, Response, Result<String, FuelError>) -> Unit {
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
                // Requires the parsed body to report success. On any other body, the section's
                // views are hidden only if technologyList holds nothing from before.
                if (jsonObject?.isSuccessful().wrapCast()) {
                    sources.findViewById<TextView>(R.id.tech_text)?.visible()
                    sources.findViewById<RecyclerView>(R.id.tech).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                    val techChannels = JSONUtils.getChannelWithCategories(jsonObject!!)
                    // For anonymous users, technologyList is extended with only the channels that
                    // hasChannel does not find under "Technology"; for example, if three channels
                    // are parsed and one is already stored, two are appended. For signed-in users,
                    // the list is replaced with all parsed channels.
                    if (sources.isAnonymous) {
                        // Only offer channels that are not already stored locally
                        val newChannels: MutableList<Channel> = mutableListOf()
                        techChannels.forEach {
                            if (!sources.dbo!!.hasChannel(sources.dbo, it.id, true, "Technology"))
                                newChannels.add(it)
                        }
                        newChannels.forEach { sources.technologyList.add(it) }
                    } else {
                        sources.technologyList = techChannels
                    }

                    // Ticking adds the channel only if its id is not yet selected, so overlap with
                    // another section yields one entry. Unticking removes the id and the channel.
                    // checkSelectedChannels receives the id, the new state and this section's tag
                    // 4.
                    sources.technologyAdapter = CheckAdapter(sources, sources.technologyList) {isChecked, channel ->
                                if (isChecked) {
                                    if (!sources.selectedIds.hasId(channel.id))
                                    {
                                        sources.selectedIds.add(channel.id)
                                        sources.selectedChannels.add(channel)
                                    }
                                    sources.checkSelectedChannels(channel.id, true, 4)
                                } else {
                                    sources.selectedIds.remove(channel.id)
                                    sources.selectedChannels.remove(channel)
                                    sources.checkSelectedChannels(channel.id, false, 4)
                                }
                            }

                sources.findViewById<RecyclerView>(R.id.tech).adapter = sources.technologyAdapter
                } else if (sources.technologyList.isEmpty()) {
                sources.findViewById<RecyclerView>(R.id.tech)?.gone()
                sources.findViewById<TextView>(R.id.tech_text)?.gone()
                }
                // Called even when the body did not report success, so the next section still
                // loads.
                sources.getBusiness()
            }
        }
    }
}
