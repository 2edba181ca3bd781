/*
 * Runs on the UI thread after GetFeedsParseCompleted has used up its retries. It reaches the Feeds
 * fragment through four parent hops (completion, finish, parse, fragment) to stop refreshing and
 * report the failure.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import android.widget.ProgressBar
import android.widget.Toast
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing

class GetFeedsParseFailed(val parent: GetFeedsParseCompleted): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        parent.parent.parent.parent.refresh?.stopRefreshing()
        // The view may be gone and the progress bar absent from the layout.
        parent.parent.parent.parent.view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        // The toast needs a context; a fragment without one shows nothing.
        parent.parent.parent.parent.context?.let { context -> Toast.makeText(context, "Couldn't load new articles", Toast.LENGTH_SHORT).show() }
    }
}
