/*
 * Turns a Discover fragment into a channel-click handler that starts ViewFeed with the chosen
 * channel as the "channel" extra.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.utils.Channel

import org.jetbrains.anko.startActivity

class ChannelFeedOpener : (Channel) -> Unit {

	private val fragment : Discover

	constructor(fragment : Discover) {
		this.fragment = fragment
	}

	override fun invoke(channel : Channel) {
		// Does nothing once the fragment has no context.
		fragment.context?.let { ctx ->
			ctx.startActivity<ViewFeed>("channel" to channel)
		}
	}
}
