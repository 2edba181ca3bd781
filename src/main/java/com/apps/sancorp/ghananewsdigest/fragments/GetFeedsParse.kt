package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

/**
 * Download feed with the rss Parser
 */
class GetFeedsParse(val parent: Feeds,
                    val url: String,
                    val type: Int): (AnkoAsyncContext<Feeds>) -> Unit {
    override fun invoke(it: AnkoAsyncContext<Feeds>) {
        // The parser is stored on the fragment so that the UI-thread step can register its
        // completion listener on this same instance.
        parent.rssParser = Parser()
        parent.rssParser?.execute(url)
        it.uiThread(GetFeedsParseFinish(this))
    }
}
