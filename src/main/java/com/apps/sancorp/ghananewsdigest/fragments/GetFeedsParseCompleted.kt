package com.apps.sancorp.ghananewsdigest.fragments

import android.util.Log
import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import com.apps.sancorp.ghananewsdigest.rssParser.RssArticle
import com.apps.sancorp.ghananewsdigest.utils.convert
import org.jetbrains.anko.runOnUiThread

class GetFeedsParseCompleted(val parent: GetFeedsParseFinish): Parser.OnTaskCompleted {
    override fun onTaskCompleted(list: ArrayList<RssArticle>) {
        // Articles are tagged with the fragment's channel id and category before they reach the
        // adapter.
        parent.parent.parent.setupAdapter(parent.parent.type, list.convert(parent.parent.parent.channelId, parent.parent.parent.category))
    }

    override fun onError() {
        val retry = parent.parent.parent.retryCount++
        // While retryCount is below 2, the same type and url are fetched again, so a failing
        // feed is retried twice. Otherwise the loading indicators are cleared on the UI thread
        // and the failure is shown.
        if (retry < 2)
            parent.parent.parent.getFeeds(parent.parent.type, parent.parent.url)
        else {
            Log.v("error", "error")
            parent.parent.parent.context?.runOnUiThread(GetFeedsParseFailed(this))
        }
    }
}
