package com.apps.sancorp.ghananewsdigest.fragments

class GetFeedsParseFinish(val parent: GetFeedsParse): (Feeds) -> Unit{
    override fun invoke(fragment: Feeds) {
        // This attaches the completion listener to the parser that is about to be started.
        parent.parent.rssParser?.onFinish(GetFeedsParseCompleted(this))
    }
}
