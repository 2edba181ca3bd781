/*
 * Runs on Anko's background thread after an article tap. When the feed's isRead flag is set, it
 * stores the read status through the fragment's database object and reports a news_read event,
 * with channel and title details, to both logEvent and DigestAnalytics.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.os.Bundle
import com.apps.sancorp.ghananewsdigest.utils.DigestAnalytics
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.logEvent
import org.jetbrains.anko.AnkoAsyncContext

internal class ArticleReadTask(private val handler: ArticleClickHandler,
                               private val feed: DigestFeed)
    : (AnkoAsyncContext<Feeds>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        // A null isRead throws NullPointerException here.
        if (feed.isRead!!) {
            handler.feeds.dbo?.articleReadStatus(handler.feeds.dbo, true, feed.id)
            val params = Bundle()
            params.putString("channel_id", handler.feeds.channelId.toString())
            params.putString("channel_name", handler.feeds.name)
            params.putString("channel_category", handler.feeds.category)
            params.putString("title", feed.title)
            // An empty author is left out, so that event carries no author key.
            if (feed.author.isNotEmpty())
                params.putString("author", feed.author)
            handler.feeds.context?.logEvent(params, "news_read")
            DigestAnalytics.newsReadAnalytics(feed.author, handler.feeds.name, feed.title, handler.feeds.category)
        }
    } //end invoke
} //end ArticleReadTask
