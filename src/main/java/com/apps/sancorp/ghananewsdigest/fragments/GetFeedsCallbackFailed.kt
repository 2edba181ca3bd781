/*
 * Runs on the UI thread after the RSS library reports a failed load, stopping the Feeds fragment's
 * refresh indicator, hiding the horizontal progress bar and showing a short error toast.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing

class GetFeedsCallbackFailed(val parent: GetFeedsCallback): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        parent.parent.refresh?.stopRefreshing()
        // Each step is null-safe, so a missing view or progress bar just skips it.
        parent.parent.view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        parent.parent.context?.let { context -> Toast.makeText(context, "Couldn't load new articles", Toast.LENGTH_SHORT).show() }
    }
}
