package com.apps.sancorp.ghananewsdigest.fragments

import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Background half of the offline load; assumes dbo is set before it runs, otherwise the
 * double-bang throws off the UI thread.
 */
internal class LoadOfflineTask(val feeds: Feeds,
                               val type: Int)

    : (AnkoAsyncContext<Feeds>) -> Unit {

    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        // A refresh (type 2) keeps the list the adapter shows, so new articles go on top of it.
        if (type != 2) feeds.articles = feeds.dbo!!.getArticles(feeds.dbo!!,
                feeds.channelId, feeds.category)
        // Articles are assigned before posting, so the UI task always sees the freshly loaded
        // list.
        context.uiThread(LoadOfflineUiTask(this))
    } //end invoke
} //end LoadOfflineTask
