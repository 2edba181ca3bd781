/*
 * On the UI thread, converts a parsed RssFeed with the fragment's channelId and category and
 * passes it to setupAdapter; a null feed changes nothing.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import com.apps.sancorp.ghananewsdigest.utils.convert

class GetFeedsRssFeed(val parent: GetFeedsRss,
                      val feed: RssParser.RssFeed?): (Feeds) -> Unit {
    override fun invoke(fragment: Feeds) {
        feed?.let { parent.parent.setupAdapter(parent.type, it.convert(parent.parent.channelId, parent.parent.category)) }
    }
}
