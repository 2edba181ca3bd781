/*
 * Runs on the UI thread when a Fuel download fails: it stops the Feeds fragment's refresh
 * indicator, hides the horizontal progress bar and shows a short toast.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing

class GetFeedsFuelFailed(val parent: GetFeedsFuel): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        parent.parent.refresh?.stopRefreshing()
        // A missing view or progress bar is tolerated.
        parent.parent.view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        // Once the fragment has lost its context, no toast appears.
        parent.parent.context?.let { context -> Toast.makeText(context, "Couldn't load new articles", Toast.LENGTH_SHORT).show() }
    }
}
