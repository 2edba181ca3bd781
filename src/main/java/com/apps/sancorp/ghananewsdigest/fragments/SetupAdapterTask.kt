/*
 * On a background thread, asks the database which of the given articles are new, puts them at the
 * top of the fragment's list and saves them. SetupAdapterUiTask then gets their count.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

internal class SetupAdapterTask(val feeds: Feeds,
                                private val list: ArrayList<DigestFeed>)
    : (AnkoAsyncContext<Feeds>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        val newArticles = feeds.dbo!!.getNewArticles(feeds.dbo, list)
        val size = newArticles.size
        if (newArticles.isNotEmpty()) {
            // Inserting at each item's own index keeps their order: new [a, b] take positions 0
            // and 1, ahead of the older items.
            newArticles.forEachIndexed { index, digestFeed ->
                feeds.articles.add(index, digestFeed)
            } //end forEach
            feeds.dbo?.setArticles(feeds.dbo, newArticles)
        } //end if
        // Runs even when nothing is new, with size 0.
        context.uiThread(SetupAdapterUiTask(this, size))
    } //end invoke
} //end SetupAdapterTask
