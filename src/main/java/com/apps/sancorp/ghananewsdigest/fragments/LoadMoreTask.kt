/*
 * Reads the next page of stored articles on a background thread, then decides on the UI thread how
 * to continue. An empty page on a URL ending in "feed" starts a network fetch, while a non-empty
 * page goes to setupAdapter with type 4. Both paths advance the fragment's page counter.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class LoadMoreTask(private val listener: LoadMoreListener)
    : (AnkoAsyncContext<Feeds>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        //fetch the next page of stored articles
        val newList = listener.feeds.dbo?.getArticles(listener.feeds.dbo,
                listener.feeds.channelId, listener.feeds.category, listener.feeds.page)
        context.uiThread(LoadMoreUiTask(newList))
    } //end invoke

    private inner class LoadMoreUiTask(private val newList: ArrayList<DigestFeed>?) : (Feeds) -> Unit {

        override fun invoke(fragment: Feeds) {
            // A null list gives a null size, which is not 0, so it reaches the else branch.
            if (newList?.size == 0) {
                if (listener.feeds.feedURL.endsWith("feed", true)) {
                    listener.feeds.showLoadMoreProgressbar()
                    // Example: with page 2 and an empty result, page becomes 3 and feedURL?paged=3
                    // is fetched with type 0.
                    listener.feeds.page++
                    listener.feeds.getFeeds(0,
                            listener.feeds.feedURL + "?paged=" + listener.feeds.page)
                }
            } //end if
            else {
                listener.feeds.showLoadMoreProgressbar()
                listener.feeds.setupAdapter(4, newList!!)
                // Incremented after the adapter call, so the next load reads the following stored
                // page.
                listener.feeds.page++
            } //end if-else
        } //end invoke
    } //end LoadMoreUiTask
} //end LoadMoreTask
