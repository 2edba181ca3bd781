/*
 * Answers the list's load-more event by starting LoadMoreTask on a background thread bound to the
 * Feeds fragment.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.OnLoadMoreListener
import org.jetbrains.anko.doAsync

internal class LoadMoreListener(val feeds: Feeds) : OnLoadMoreListener {

    override fun onLoadMore() {
        feeds.doAsync(task = LoadMoreTask(this))
    } //end onLoadMore
} //end LoadMoreListener
