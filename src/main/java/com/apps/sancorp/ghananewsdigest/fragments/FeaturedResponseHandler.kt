/*
 * Handles the reply to the Featured channel request, reading the fragment and the refresh flag
 * from its FeaturedLoader. On failure it logs and hides the progress bar. On success it hides the
 * bar and parses the channels, first deleting the cached Featured list if refresh is set. It then
 * rebuilds featuredList, filtering out matched channels for anonymous users, saves it and attaches
 * a new ChannelAdapter to the featured RecyclerView. When the reply is not successful and no
 * channels are held, the row and its heading are hidden.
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
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.core.FuelError
import com.github.kittinunf.fuel.core.Request
import com.github.kittinunf.fuel.core.Response
import com.github.kittinunf.result.Result
import org.jetbrains.anko.startActivity

/**
 * Response callback for the Featured row; Fuel calls it with the outcome of the featured request,
 * and it reads state through its loader, host.
 */
internal class FeaturedResponseHandler(private val host: FeaturedLoader)
    : (Request, Response, Result<String, FuelError>) -> Unit
{
    // request and response are not used; only result picks the path.
    override fun invoke(request: Request, response: Response, result: Result<String, FuelError>)
    {
        when (result)
        {
            is Result.Failure ->
            {
                e("featured couldn't complete action")
                // A failure leaves featuredList and any row already drawn unchanged.
                host.fragment.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
            }

            is Result.Success ->
            {
                // The bar is hidden before parsing, so it clears even when the payload reports
                // failure.
                host.fragment.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                val json = result.value.toJsonObject()
                // A body that does not parse, or is not flagged successful, takes the else branch.
                when (wrapCast(json?.isSuccessful()))
                {
                    true ->
                    {
                        host.fragment.requireView().findViewById<RecyclerView>(R.id.featured)?.layoutManager =
                                LinearLayoutManager(host.fragment.context, LinearLayoutManager.HORIZONTAL, false)
                        val channels = JSONUtils.getChannelWithCategories(json!!)
                        host.fragment.requireView().findViewById<TextView>(R.id.featured_text)?.visible()
                        when(host.refresh){
                            true ->{
                                // The old cached Featured channels are removed before the list is
                                // cleared, since they are passed in by reference.
                                host.fragment.dbo?.deleteChannels(host.fragment.dbo, host.fragment.featuredList, false)
                            }
                            else -> {}
                        }
                        // Cleared in place so the anonymous branch refills the same list; other
                        // users get the parsed list assigned directly.
                        host.fragment.featuredList.clear()
                        when(host.fragment.isAnonymous){
                            true->{
                                // Drops channels that hasChannel matches under "Featured". For
                                // example, 8 returned with 2 matched leaves 6.
                                for (channel in channels.filterNot {
                                    host.fragment.dbo!!.hasChannel(host.fragment.dbo, it.id, true, "Featured")
                                } )
                                {
                                    host.fragment.featuredList.add(channel)
                                }
                            }
                            else->host.fragment.featuredList = channels
                        }
                        // Saving under "Featured" lets a later load from dbo show these channels.
                        host.fragment.dbo?.setChannels(host.fragment.dbo, host.fragment
                                .featuredList, category = "Featured")
                        // A new adapter is built for each successful reply; a tap opens ViewFeed
                        // with the channel under "channel".
                        host.fragment.featuredAdapter = ChannelAdapter(
                                false, host.fragment.featuredList)
                        {
                            host.fragment.context?.startActivity<ViewFeed>("channel" to it)
                        }
                        host.fragment.requireView().findViewById<RecyclerView>(R.id.featured)?.adapter = host.fragment.featuredAdapter
                    }
                    else ->
                    {
                        when
                        {
                            // The row is hidden only when nothing is held, so a failed refresh
                            // keeps earlier channels visible.
                            host.fragment.featuredList.isNullOrEmpty() ->
                            {
                                host.fragment.requireView().findViewById<RecyclerView>(R.id.featured)?.gone()
                                host.fragment.requireView().findViewById<TextView>(R.id.featured_text)?.gone()
                            }
                        }
                    }
                }
            }
        }
    }
}
