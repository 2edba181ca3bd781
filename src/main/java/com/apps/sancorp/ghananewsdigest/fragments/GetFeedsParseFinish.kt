package com.apps.sancorp.ghananewsdigest.fragments

class GetFeedsParseFinish(val parent: GetFeedsParse): (Feeds) -> Unit{
    override fun invoke(p1: Feeds) {
        // This runs on the UI thread and attaches the completion listener to the parser that was
        // just started.
        parent.parent.rssParser?.onFinish(GetFeedsParseCompleted(this))
    }
}
