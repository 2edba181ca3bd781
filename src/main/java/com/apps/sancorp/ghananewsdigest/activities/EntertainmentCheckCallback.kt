/*
 * Keeps AddSources' selectedIds and selectedChannels in step with a channel's check state in the
 * entertainment list. It then calls checkSelectedChannels with 5 whether the channel was checked
 * or unchecked.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.hasId

class EntertainmentCheckCallback(private val handler: EntertainmentResultHandler) : Function2<Boolean, Channel, Unit> {
    override fun invoke(selected: Boolean, channel: Channel) {
        if (selected) {
            // The hasId guard keeps a channel that is checked again from adding its id and channel
            // a second time.
            if(!handler.sources.selectedIds.hasId(channel.id)) {
                handler.sources.selectedIds.add(channel.id)
                handler.sources.selectedChannels.add(channel)
            }
            handler.sources.checkSelectedChannels(channel.id,true, 5)

        } else {
            handler.sources.selectedIds.remove(channel.id)
            handler.sources.selectedChannels.remove(channel)
            handler.sources.checkSelectedChannels(channel.id,false, 5)
        }
    }

}
