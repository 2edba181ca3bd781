/*
 * Anko uiThread callback for a failed RssParser load. It stops the Feeds fragment's refresh
 * indicator, hides the horizontal progress bar if present, and shows an error toast.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import android.widget.Toast
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.stopRefreshing

class GetFeedsRssFailed(val parent: GetFeedsRss): (Feeds) -> Unit {
    override fun invoke(fragment: Feeds) {
        parent.parent.refresh?.stopRefreshing()
        parent.parent.view?.findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
        parent.parent.context?.let { context -> Toast.makeText(context, "Couldn't load new articles", Toast.LENGTH_SHORT).show() }
    }
}
