/*
 * Acts as a checkbox toggle handler that keeps the shared id and channel selection lists of the
 * given AddSources in step, then reports each change through checkSelectedChannels.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.hasId

internal class BusinessChannelCallback(private val sources: AddSources) : (Boolean, Channel) -> Unit {
    override fun invoke(isChecked: Boolean, channel: Channel) {
        if (isChecked) {
            // The duplicate check keeps both lists from gaining a second entry when an already
            // selected channel is checked again.
            if (!hasId(sources.selectedIds, channel.id)) {
                sources.selectedIds.add(channel.id)
                sources.selectedChannels.add(channel)
            }
            // Runs even when the id was already present, so the refresh still happens on a
            // repeated check.
            sources.checkSelectedChannels(channel.id, true, 2)
        } else {
            sources.selectedIds.remove(channel.id)
            sources.selectedChannels.remove(channel)
            sources.checkSelectedChannels(channel.id, false, 2)
        }
    }
}
