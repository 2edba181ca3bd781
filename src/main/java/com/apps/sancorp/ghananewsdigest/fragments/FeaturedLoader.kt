/*
 * Loads the Featured row of a Discover fragment, working through the fragment's own fields: dbo
 * for the cache, and featuredList and featuredAdapter for the row. Invoked with an
 * AnkoAsyncContext, it reads cached Featured channels off the main thread. Then, on the UI thread,
 * it shows them, starts fragment.getNews and, when online, may post to the trending endpoint. A
 * successful reply replaces featuredList, is written back to dbo under Featured, and gets a fresh
 * horizontal ChannelAdapter whose clicks open ViewFeed.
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

class FeaturedLoader : (AnkoAsyncContext<Discover>) -> Unit {

	val fragment : Discover
	/**
	 * When true, the server is asked even if the cache had channels, and the old cached Featured
	 * rows are deleted first.
	 */
	val refresh : Boolean

	constructor(fragment : Discover, refresh : Boolean) {
		this.fragment = fragment
		this.refresh = refresh
	}

	override fun invoke(context : AnkoAsyncContext<Discover>) {
		// Cached channels are shown first; the server is only asked when online
		if (fragment.dbo != null) {
			// Anonymous users read a separate channel store; either way the result replaces
			// featuredList.
			fragment.featuredList = if (fragment.isAnonymous) fragment.dbo!!.getAnonymousChannels(fragment.dbo,
				"Featured"
			)
			else fragment.dbo!!.getChannels(fragment.dbo, "Featured")
		}

		// Everything below touches views, so it must run on the main thread, and stops if the
		// fragment's view is gone by then.
		context.uiThread {
			if (fragment.view == null) return@uiThread

			// With an empty cache the progress bar stays up and the row stays hidden until a
			// server reply fills it.
			if (fragment.featuredList.isNotEmpty()) {
				fragment.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
				fragment.requireView().findViewById<TextView>(R.id.featured_text)?.visible()

				fragment.requireView().findViewById<RecyclerView>(R.id.featured)
					?.setLayoutManager(LinearLayoutManager(fragment.context, LinearLayoutManager.HORIZONTAL,
						false
					))

				fragment.featuredAdapter = ChannelAdapter(false, fragment.featuredList
				) { channel ->
					fragment.context?.let { ctx ->
						ctx.startActivity<ViewFeed>("channel" to channel)
					}
				}

				fragment.requireView().findViewById<RecyclerView>(R.id.featured)?.adapter = fragment.featuredAdapter
			}

			// News loading starts here whatever the cache held, and it gets the same refresh flag.
			fragment.getNews(refresh)

			val featuredUrl = "https://api.example/App/Android/get_trending_discover.php"

			// For example, five cached channels with refresh false send no request; zero cached
			// channels, or refresh true, send one if connected.
			if (fragment.context?.isConnectedToInternet().wrapCast() && (refresh || fragment.featuredList.isEmpty())) {
				// The user id must be non-null here or this throws; the callback does nothing
				// once the fragment's view is gone.
				featuredUrl.httpPost(listOf("user_id" to fragment.userId!!)).responseString { _, _, result ->
					if (fragment.view == null) return@responseString
					when (result) {
						is Result.Failure -> {
							// Only logged; the row and the progress bar are left as they were.
							e("Couldn't load featured News")
						}
						is Result.Success -> {
							val jsonObject = result.value.toJsonObject()
							if (jsonObject?.isSuccessful().wrapCast()) {
								// Each old cached channel is deleted by id under Featured before
								// the reply is saved.
								if (refresh) {
									fragment.featuredList.forEach {
										fragment.dbo?.deleteChannel(fragment.dbo, it.id, category = "Featured")
									}
								}
								fragment.featuredList.clear()

								fragment.featuredList = JSONUtils.getChannelWithCategories(jsonObject!!)

								fragment.dbo?.setChannels(
									fragment.dbo, fragment.featuredList,
									false, "Featured"
								)

								fragment.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
								fragment.requireView().findViewById<TextView>(R.id.featured_text)?.visible()

								fragment.requireView().findViewById<RecyclerView>(R.id.featured)
									?.setLayoutManager(LinearLayoutManager(fragment.requireContext(), LinearLayoutManager.HORIZONTAL,
										false
									))

								fragment.featuredAdapter = ChannelAdapter(false, fragment.featuredList
								) { channel ->
									fragment.context?.let { ctx ->
										ctx.startActivity<ViewFeed>("channel" to channel)
									}
								}

								fragment.requireView().findViewById<RecyclerView>(R.id.featured)?.adapter = fragment.featuredAdapter


							} else {
								// A reply that is not successful is logged and leaves the shown
								// row unchanged.
								e("Couldn't get message")
							}

						}
					}
				}
			}
		}
	}
}
