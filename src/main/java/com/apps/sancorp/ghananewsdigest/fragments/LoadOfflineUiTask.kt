/*
 * Runs on the UI thread after LoadOfflineTask, which reloads the article list from the database
 * unless the type is 2. The next step depends on that list and the type code. With no articles, it
 * stops the refresh indicator, fetches from the network with type 1 and shows the loading text.
 * Otherwise, type 0 fetches directly, type 2 shows the horizontal progress bar and fetches, and
 * type 3 shows the stored list and the bar.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.TextView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing
import com.apps.sancorp.ghananewsdigest.utils.visible

internal class LoadOfflineUiTask(private val task: LoadOfflineTask) : (Feeds) -> Unit {
    override fun invoke(fragment: Feeds) {
        if (task.feeds.articles.isEmpty()) {
            task.feeds.refresh?.stopRefreshing()
            val horizontalProgressBar: ProgressBar? = task.feeds.view!!.findViewById(R.id.horizontal_progress)
            val isProgressShown = horizontalProgressBar?.isShown ?: false
            // Type 1 is used here whatever type the task carried.
            task.feeds.getFeeds(1, task.feeds.feedURL)
            val loadingTextView = task.feeds.view!!.findViewById<TextView>(R.id.loading_text)
            loadingTextView?.visible()
        } else {
            // Any type other than 0, 2 or 3 does nothing.
            when (task.type) {
                0 -> task.feeds.getFeeds(task.type, task.feeds.feedURL)
                2 -> {
                    val horizontalProgressBar: ProgressBar? = task.feeds.view!!.findViewById(R.id.horizontal_progress)
                    horizontalProgressBar?.visible()
                    task.feeds.getFeeds(task.type, task.feeds.feedURL)
                } //end type 2
                3 -> {
                    task.feeds.setupAdapter(task.type, task.feeds.articles)
                    val horizontalProgressBar: ProgressBar? = task.feeds.view!!.findViewById(R.id.horizontal_progress)
                    horizontalProgressBar?.visible()
                } //end type 3
            } // end when
        } //end is empty if-else
    } //end invoke
} //end LoadOfflineUiTask
