/*
 * Background body run through Anko's async context. It parses the feed at url with RssParser, then
 * posts either the feed or the failure back to the fragment's UI thread.
 */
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
    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        try {
            val parser = RssParser(url)
            parser.parse()
            val feed = parser.feed
            context.uiThread(GetFeedsRssFeed(this, feed))
        } catch (e: Exception) {
            context.uiThread(GetFeedsRssFailed(this))
        }
    }
}
