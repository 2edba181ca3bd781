package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import org.jetbrains.anko.AnkoAsyncContext

/**
 * Download feed with the rss Parser
 */
class GetFeedsParse(val parent: Feeds,
                    val url: String,
                    val type: Int): (AnkoAsyncContext<Feeds>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Feeds>) {
        // The parser is stored on the fragment and its completion listener is registered before
        // it starts, so a fetch that fails at once still reaches onError.
        parent.rssParser = Parser()
        GetFeedsParseFinish(this)(parent)
        parent.rssParser?.execute(url)
    }
}
