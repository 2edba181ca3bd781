/*
 * Receives load callbacks from the RSS library for one request and forwards each outcome to the
 * Feeds fragment's UI thread as GetFeedsCallbackLoaded or GetFeedsCallbackFailed.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.util.Log
import com.pkmmte.pkrss.Article
import com.pkmmte.pkrss.Callback
import org.jetbrains.anko.runOnUiThread

class GetFeedsCallback(val parent: Feeds,
                       val url: String,
                       val type: Int): Callback {
    override fun OnPreLoad() {
        Log.v("norristest", "preload")
    }

    override fun OnLoaded(articleList: MutableList<Article>) {
        // If the fragment has no context, the loaded articles are dropped and nothing is
        // scheduled.
        parent.context?.runOnUiThread(GetFeedsCallbackLoaded(this, articles = articleList))
    }

    override fun OnLoadFailed() {
        Log.v("norristest", "failed")
        parent.context?.runOnUiThread(GetFeedsCallbackFailed(this))
    }
}
