package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.utils.Channel
import org.jetbrains.anko.startActivity

/**
 * This opens the feed for a tapped entertainment channel.
 */
internal class EntertainmentChannelListener(private val owner: EntertainmentLookup) : (Channel) -> Unit {
    override fun invoke(channel: Channel) {
            // The call walks up four owner levels to reach the fragment. If the fragment is
            // detached and has no context, the tap does nothing.
            owner.owner.owner.owner.context?.startActivity<ViewFeed>("channel" to channel)
    }
}
