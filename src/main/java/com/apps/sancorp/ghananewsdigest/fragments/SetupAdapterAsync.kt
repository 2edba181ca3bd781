/*
 * Background step for Feeds: appends a batch of items to its article list and, when type is 0,
 * also stores them through dbo, then refreshes the adapter on the UI thread.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class SetupAdapterAsync(val feeds: Feeds, private val items: ArrayList<DigestFeed>, private val type: Int) : (AnkoAsyncContext<Feeds>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        feeds.articles.addAll(items)

        if (type == 0)
            feeds.dbo?.setArticles(feeds.dbo,items)

        context.uiThread(SetupAdapterUiUpdate(this))
    }

}
