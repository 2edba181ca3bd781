/*
 * Updates AddSources' selection state when a channel in the featured list is checked or unchecked.
 * A checked channel is added once to selectedIds and selectedChannels, an unchecked one is
 * removed, and in both cases 0 is passed to checkSelectedChannels.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.hasId

class FeaturedCheckCallback(private val handler: FeaturedResultHandler) : Function2<Boolean, Channel, Unit> {
    override fun invoke(selected: Boolean, channel: Channel) {
        if (selected) {
            // The hasId check keeps a channel that is checked again from being added twice.
            if(!handler.sources.selectedIds.hasId(channel.id)) {
                handler.sources.selectedIds.add(channel.id)
                handler.sources.selectedChannels.add(channel)
            }
            handler.sources.checkSelectedChannels(channel.id,true, 0)
        } else {
            handler.sources.selectedIds.remove(channel.id)
            handler.sources.selectedChannels.remove(channel)
            handler.sources.checkSelectedChannels(channel.id,false, 0)
        }
    }
}
