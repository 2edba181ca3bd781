package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Download feed with rss parser
 */
class GetFeedsRss(val parent: Feeds,
                  val url: String,
                  val type: Int): (AnkoAsyncContext<Feeds>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Feeds>) {
        // Any Exception from building, parsing or reading the feed is routed to the failure step
        // on the UI thread.
        try {
            val parser = RssParser(url)
            parser.parse()
            val feed = parser.feed
            it.uiThread(GetFeedsRssFeed(this, feed))
        } catch (e: Exception) {
            it.uiThread(GetFeedsRssFailed(this))
        }
    }
}
