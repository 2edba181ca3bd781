/*
 * Loads the New Arrivals row of a Discover fragment, sharing its dbo cache and its newArrivals and
 * newArrivalsAdapter fields. Cached channels are read off the main thread and shown on the UI
 * thread. The network check and the post to the discover endpoint with category New Arrivals start
 * from the calling thread without waiting for that UI step. A successful reply replaces the list,
 * with anonymous users keeping only channels not yet stored, then saves it to dbo and rebuilds the
 * adapter. When nothing is left, the row and its heading are hidden.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.adapter.ChannelAdapter
import com.apps.sancorp.ghananewsdigest.utils.e
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.isConnectedToInternet
import com.apps.sancorp.ghananewsdigest.utils.isSuccessful
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.startActivity
import org.jetbrains.anko.uiThread

class NewArrivalsLoader : (AnkoAsyncContext<Discover>) -> Unit {
	private val fragment : Discover
	/**
	 * True forces a server request even with cached channels, and deletes the cached New Arrivals
	 * rows before the reply is saved.
	 */
	private val refresh : Boolean

	constructor(fragment : Discover, refresh : Boolean) {
		this.fragment = fragment
		this.refresh = refresh
	}

	override fun invoke(context : AnkoAsyncContext<Discover>) {
		// Cached channels are shown first; the server is only asked when online
		if (fragment.dbo != null) {
			fragment.newArrivals = if (fragment.isAnonymous) fragment.dbo!!.getAnonymousChannels(
				fragment.dbo, "New Arrivals"
			)
			else fragment.dbo!!.getChannels(fragment.dbo, "New Arrivals")

		}

		context.uiThread {
			if (fragment.view == null) return@uiThread
			// With an empty cache nothing is shown here, and the row waits for the server reply.
			if (fragment.newArrivals.isNotEmpty()) {

				fragment.requireView().findViewById<TextView>(R.id.new_arrival_text)?.visible()

				fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)
					?.setLayoutManager(LinearLayoutManager(fragment.context, LinearLayoutManager.HORIZONTAL,
						false
					))

				fragment.newArrivalsAdapter = ChannelAdapter(false, fragment.newArrivals
				) { channel ->
					fragment.context?.let { ctx ->
						ctx.startActivity<ViewFeed>("channel" to channel)
					}
				}

				fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)?.adapter =
					fragment.newArrivalsAdapter
			}
		}

		// Runs outside uiThread, so it reads newArrivals as loaded above, not anything the UI step
		// changed. For example, three cached channels with refresh false skip the request.
		if (fragment.context?.isConnectedToInternet().wrapCast() && (refresh || fragment.newArrivals.isEmpty())) {

			val newArrivalUrl = "https://api.example/App/Android/get_discover.php"
			newArrivalUrl.httpPost(
				listOf(
					"user_id" to fragment.userId!!,
					"category" to "New Arrivals"
				)
			)
			.responseString { _, _, result ->
				if (fragment.view == null) return@responseString
				when (result) {
					is Result.Failure -> {
						e("new arrivals couldn't complete action")
						// The failure hides horizontal_progress, the same progress bar the
						// Featured row uses.
						fragment.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
					}
					is Result.Success -> {
						val jsonObject = result.value.toJsonObject()
						if (jsonObject?.isSuccessful().wrapCast()) {

							val channels = JSONUtils.getChannelWithCategories(jsonObject!!)

							fragment.requireView().findViewById<TextView>(R.id.new_arrival_text)?.visible()

							if (refresh) {
								// Deletes the whole cached list in one call, before it is cleared
								// below.
								fragment.dbo?.deleteChannels(fragment.dbo, fragment.newArrivals, false, "New Arrivals")
							}
							fragment.newArrivals.clear()
							// The filter runs after the refresh deletion above; for example, four
							// channels returned with three already stored leave one.
							if (fragment.isAnonymous) {
								// Anonymous users only get channels they don't have yet
								channels.filter {
									!fragment.dbo!!.hasChannel(
										fragment.dbo, it.id, true,
										"New Arrivals"
									)
								}.forEach {
									fragment.newArrivals.add(it)
								}
							} else {
								fragment.newArrivals = channels
							}
							fragment.dbo?.setChannels(
								fragment.dbo, fragment.newArrivals,
								false, "New Arrivals"
							)

							fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)
								?.setLayoutManager(LinearLayoutManager(fragment.context, RecyclerView.HORIZONTAL,
									false
								))

							fragment.newArrivalsAdapter = ChannelAdapter(false, fragment.newArrivals
							) { channel ->
								fragment.context?.let { ctx ->
									ctx.startActivity<ViewFeed>("channel" to channel)
								}
							}

							fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)?.adapter =
								fragment.newArrivalsAdapter

							// A reply with no usable channels hides both the list and its heading.
							if (fragment.newArrivals.isEmpty()) {
								fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)?.gone()
								fragment.requireView().findViewById<TextView>(R.id.new_arrival_text)?.gone()
							}

						} else {
							// The list was not cleared on this path, so cached channels stay on
							// screen; the row is hidden only if there were none.
							if (fragment.newArrivals.isEmpty()) {
								fragment.requireView().findViewById<RecyclerView>(R.id.new_arrival)?.gone()
								fragment.requireView().findViewById<TextView>(R.id.new_arrival_text)?.gone()
							}
						}

					}
				}
			}
		}


	}
}
