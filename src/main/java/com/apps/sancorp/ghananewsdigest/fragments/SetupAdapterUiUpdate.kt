/*
 * On the UI thread, redraws the Feeds adapter after new articles and calls its setLoaded.
 */
package com.apps.sancorp.ghananewsdigest.fragments

class SetupAdapterUiUpdate(private val parent: SetupAdapterAsync) : (Feeds) -> Unit {
    override fun invoke(fragment: Feeds) {
        parent.feeds.feedAdapter?.notifyDataSetChanged()
        parent.feeds.feedAdapter?.setLoaded()
    }
}
