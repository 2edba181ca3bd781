/*
 * Internal UI-thread failure handler for FeedsFetchCallback, which reaches the fragment through
 * its feeds property. It stops refreshing, hides the horizontal progress bar and shows a short
 * "Couldn't load new articles" toast.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing

internal class GetFeedsLoadFailed(val parent: FeedsFetchCallback): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        parent.feeds.refresh?.stopRefreshing()
        // A missing view or progress bar is tolerated.
        parent.feeds.view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        parent.feeds.context?.let { context -> Toast.makeText(context, "Couldn't load new articles", Toast.LENGTH_SHORT).show() }
    }
}
