/*
 * Handles the reply to the news-channel request on AddSources. A failed request is logged and
 * hides the progress bar. A successful body is parsed into channels and shown in a horizontal
 * checkbox list, where each tick updates the activity's shared selectedIds and selectedChannels.
 * After any successful HTTP reply it calls getEntertainment, so the next section is only requested
 * once this one has been handled; a failed request stops there.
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

class NewsResponseHandler(private val sources: AddSources) : (Request, Response, Result<String, FuelError>) -> Unit {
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
                        // The body must parse and report success. Otherwise the section is hidden
                        // only when newsList is still empty, so channels shown earlier stay
                        // visible.
                        if (jsonObject?.isSuccessful().wrapCast()) {
                            sources.findViewById<TextView>(R.id.news_text)?.visible()
                            sources.findViewById<RecyclerView>(R.id.news).layoutManager = LinearLayoutManager(sources, LinearLayoutManager.HORIZONTAL, false)
                            val newsChannels = JSONUtils.getChannelWithCategories(jsonObject!!)
                            // For anonymous users, parsed channels are appended to newsList,
                            // keeping only those that hasChannel does not find under "Featured" in
                            // the local database. For signed-in users, newsList is replaced by the
                            // whole parsed list.
                            if (sources.isAnonymous) {
                                // Only offer channels that are not already stored locally
                                val newChannels: MutableList<Channel> = mutableListOf()
                                newsChannels.forEach({
                                    if (!sources.dbo!!.hasChannel(sources.dbo, it.id, true, "Featured")) {
                                        newChannels.add(it)
                                    }
                                })
                                newChannels.forEach({
                                    sources.newsList.add(it)
                                })
                            } else {
                                sources.newsList = newsChannels
                            }

                            // Ticking adds the channel only when its id is not yet in selectedIds,
                            // so a channel offered in several sections is stored once. Unticking
                            // removes it unconditionally. Either way checkSelectedChannels is
                            // given the id, the new state and this section's tag 1.
                            sources.newsAdapter = CheckAdapter(sources, sources.newsList) {
                                    isChecked, channel -> if (isChecked) {
                                if (!sources.selectedIds.hasId(channel.id))
                                {
                                    sources.selectedIds.add(channel.id)
                                    sources.selectedChannels.add(channel)
                                }
                                sources.checkSelectedChannels(channel.id, true, 1)
                            } else {
                                sources.selectedIds.remove(channel.id)
                                sources.selectedChannels.remove(channel)
                                sources.checkSelectedChannels(channel.id, false, 1)
                            }
                                }

                                sources.findViewById<RecyclerView>(R.id.news).adapter = sources.newsAdapter
                            } else if (sources.newsList.isEmpty()) {
                                sources.findViewById<RecyclerView>(R.id.news)?.gone()
                                sources.findViewById<TextView>(R.id.news_text)?.gone()
                        }
                        // Runs for every successful HTTP reply, even one whose body did not report
                        // success.
                        sources.getEntertainment()
                        }
                    }

                }
}
