package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.jetbrains.anko.startActivity

/**
 * This opens the feed for a tapped entertainment channel.
 */
internal class EntertainmentChannelListener(private val owner: Discover) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
            // The call goes through the Discover fragment. If the fragment is
            // detached and has no context, the tap does nothing.
            owner.context?.startActivity<ViewFeed>("channel" to channel)
    }
}
