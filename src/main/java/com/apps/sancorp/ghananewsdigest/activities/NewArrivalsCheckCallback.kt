/*
 * Mirrors the check state of a channel in the new-arrivals list into AddSources' selectedIds and
 * selectedChannels. It then reports the change to checkSelectedChannels with 6.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.hasId

class NewArrivalsCheckCallback(private val handler: NewArrivalsResultHandler) : Function2<Boolean, Channel, Unit> {
    override fun invoke(selected: Boolean, channel: Channel) {
        if (selected) {
            // Checking a channel that is already selected adds nothing, so each id is stored once.
            if(!handler.sources.selectedIds.hasId(channel.id)) {
                handler.sources.selectedIds.add(channel.id)
                handler.sources.selectedChannels.add(channel)
            }
            handler.sources.checkSelectedChannels(channel.id,true, 6)

        } else {
            handler.sources.selectedIds.remove(channel.id)
            handler.sources.selectedChannels.remove(channel)
            handler.sources.checkSelectedChannels(channel.id,false, 6)
        }
    }

}
