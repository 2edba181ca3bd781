/*
 * On the UI thread, clears the adapter's loading state and reports the rows that SetupAdapterTask
 * inserted at the top.
 */
package com.apps.sancorp.ghananewsdigest.fragments

internal class SetupAdapterUiTask(private val task: SetupAdapterTask,
                                  private val newArticlesSize: Int)
    : (Feeds) -> Unit {

    override fun invoke(fragment: Feeds) {
        task.feeds.feedAdapter?.setLoaded()
        task.feeds.feedAdapter?.notifyItemRangeInserted(0, newArticlesSize)
        // The bubble shows only if older articles were already listed: 5 new in an empty list (5 -
        // 5 = 0) stays silent, while 1 new over 10 shows "1 New Story".
        if (newArticlesSize > 0 && (task.feeds.articles.size - newArticlesSize > 0)) {
            val string = if (newArticlesSize == 1)"Story" else "Stories"
            task.feeds.popupBubble?.updateText("$newArticlesSize New $string")
            task.feeds.popupBubble?.show()
            task.feeds.popupBubble?.activate()
        } //end if
    } //end invoke
} //end SetupAdapterUiTask
