/*
 * Background task for Saved: reads the saved articles from the database into the fragment, then
 * queues ShowSavedArticles to display them on the UI thread.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import org.jetbrains.anko.AnkoAsyncContext
import org.jetbrains.anko.uiThread

class LoadSavedArticles(val saved: Saved) : (AnkoAsyncContext<Saved>) -> Unit {
    override fun invoke(context: AnkoAsyncContext<Saved>) {
        val database = saved.context?.getDatabase()
        saved.savedArticles = database?.getSavedArticles(database)
        context.uiThread(ShowSavedArticles(this))
    }

}
