/*
 * On the UI thread, passes the loaded saved articles to setupAdapter unless the load gave null,
 * and hides the horizontal progress bar in either case.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.widget.ProgressBar
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone

class ShowSavedArticles(private val loader: LoadSavedArticles) : (Saved) -> Unit {
    override fun invoke(fragment: Saved) {
        if (loader.saved.savedArticles != null)
            loader.saved.setupAdapter(loader.saved.savedArticles!!)

        loader.saved.requireView().findViewById<ProgressBar>(R.id.horizontal_progress)?.gone()
    }

}
