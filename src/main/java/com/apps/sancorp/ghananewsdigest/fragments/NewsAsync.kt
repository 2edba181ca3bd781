/*
 * Loads the Politics channel row of the Discover fragment. Cached channels are read from
 * discover.dbo off the main thread, shown on the UI thread, and then, when the device is online,
 * refreshed by a POST whose reply replaces both the cache and the shown list. invoke is the block
 * handed to an Anko async call, so it runs off the main thread until context.uiThread hands
 * control back. It reads and writes the fragment's newsList, newsAdapter and dbo, and chains the
 * next section through discover.getEntertainment(refresh).
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

/**
 * refresh decides three things: whether a network fetch happens even when a cache exists, whether
 * old rows are deleted after the fetch, and what is passed on to getEntertainment.
 */
internal class NewsAsync(private val discover: Discover,
                         private val refresh: Boolean) : Function1<AnkoAsyncContext<Discover>, Unit> {
    override fun invoke(context: AnkoAsyncContext<Discover>) {
        // With no dbo the cached read is skipped, and newsList keeps whatever it held before.
        if (discover.dbo != null) {
            // Anonymous users read a separate channel store; the same split decides the filtering
            // after the fetch.
            discover.newsList = if (discover.isAnonymous) discover.dbo!!.getAnonymousChannels(discover.dbo, "Politics")
            else discover.dbo!!.getChannels(discover.dbo, "Politics")
        }
        context.uiThread {
            // The fragment's view may be gone by the time this runs, and requireView below would
            // then throw, so the UI work stops here.
            if (discover.view == null) return@uiThread
            // An empty cache leaves the header and list untouched here, and the fetch below is
            // then attempted whenever the device is online.
            if (!discover.newsList.isEmpty()) {
                discover.requireView().findViewById<TextView>(R.id.news_text)?.visible()
                discover.requireView().findViewById<RecyclerView>(R.id.news)?.let {
                    it.layoutManager = LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                }

                // Tapping a channel opens ViewFeed with the channel under the "channel" extra.
                discover.newsAdapter = ChannelAdapter(false, discover.newsList) { channel ->
                    discover.context?.startActivity<ViewFeed>("channel" to channel)
                }
                discover.requireView().findViewById<RecyclerView>(R.id.news)?.adapter = discover.newsAdapter
            }
            // This is called whether or not a fetch follows, so the next section starts loading
            // without waiting for the Politics reply.
            discover.getEntertainment(refresh)

            // When offline, nothing more happens. When online, the POST sends discover.userId, and
            // the !! throws if it is null. The reply callback checks the view again because the
            // fragment may have been destroyed while waiting.
            if (discover.context?.isConnectedToInternet().wrapCast()) {

                // fetch only when refreshing or when nothing is cached yet
                if (!refresh && !discover.newsList.isEmpty()) return@uiThread

                "https://portal.example/App/Android/get_category_discover_v2.php".httpPost(listOf(
                        "user_id" to discover.userId!!,
                        "category" to "Politics"
                )).responseString { request, response, result ->
                    if (discover.view == null) return@responseString
                    when (result) {
                        is Result.Failure -> {
                            e("news couldn't complete action")
                            // On failure only the progress bar is hidden, and the cached list
                            // shown above stays as it is.
                            discover.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
                        }
                        is Result.Success -> {
                            val json = result.value.toJsonObject()
                            // A reply that does not pass this check falls to the else branch,
                            // which hides the row only if nothing was cached.
                            if (json?.isSuccessful().wrapCast()) {
                                val channels = JSONUtils.getChannelWithCategories(json!!)

                                discover.requireView().findViewById<TextView>(R.id.news_text)?.visible()
                                // The delete runs before clear so that it still sees the
                                // previously cached rows in newsList.
                                if (refresh) discover.dbo?.deleteChannels(discover.dbo, discover.newsList, false, "Politics")
                                discover.newsList.clear()
                                // For anonymous users, only channels not already stored are kept.
                                // For example, a reply of A, B, C where B is stored leaves
                                // newsList as A, C.
                                if (discover.isAnonymous) {
                                    // keep only channels that are not stored yet
                                    val list = ArrayList<Channel>()
                                    channels.forEach {
                                        if (discover.dbo!!.hasChannel(discover.dbo, it.id, true, "Politics").not()) {
                                            list.add(it)
                                        }
                                    }
                                    // newsList was cleared above, so after this it holds only the
                                    // filtered channels.
                                    list.forEach(discover.newsList::add)
                                } else discover.newsList = channels
                                // The shown list is written back as the new Politics cache.
                                discover.dbo?.setChannels(discover.dbo, discover.newsList, category = "Politics")

                                discover.requireView().findViewById<RecyclerView>(R.id.news)?.layoutManager =
                                        LinearLayoutManager(discover.context, LinearLayoutManager.HORIZONTAL, false)
                                // A fresh adapter is built because newsList may now be a different
                                // list object from the one the old adapter held.
                                discover.newsAdapter = ChannelAdapter(false, discover.newsList) {
                                    discover.context?.startActivity<ViewFeed>("channel" to it)
                                }
                                discover.requireView().findViewById<RecyclerView>(R.id.news)?.adapter = discover.newsAdapter

                                // An empty result, for example when every channel was filtered
                                // out, hides both the header and the list.
                                if (discover.newsList.isEmpty()) {
                                    discover.requireView().findViewById<RecyclerView>(R.id.news)?.gone()
                                    discover.requireView().findViewById<TextView>(R.id.news_text)?.gone()
                                }
                            } else if (discover.newsList.isEmpty()){
                                discover.requireView().findViewById<RecyclerView>(R.id.news)?.gone()
                                discover.requireView().findViewById<TextView>(R.id.news_text)?.gone()
                            }
                        }
                    }
                }
            }
        }
    }
}
