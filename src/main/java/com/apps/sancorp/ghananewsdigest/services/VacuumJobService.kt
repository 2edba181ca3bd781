package com.apps.sancorp.ghananewsdigest.services

import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.firebase.jobdispatcher.JobParameters
import com.firebase.jobdispatcher.JobService
import com.squareup.picasso.Picasso
import org.jetbrains.anko.doAsync

class VacuumJobService : JobService() {

    override fun onStartJob(job: JobParameters): Boolean {
        // Cleanup starts on a separate thread, and deleteOldArticles hands the work on again via
        // doAsync, so this thread returns almost at once; the job is finished when that work ends.
        Thread{
            articlesCleanUp(job)
        }.start()
        return true
    }

    override fun onStopJob(job: JobParameters): Boolean {
        return false
    }

    private fun articlesCleanUp(params: JobParameters){
        try {
            deleteOldArticles(params)
        } catch (e: InterruptedException) {
            e.printStackTrace()
        }
    }

    // Deletes old articles of every channel unless they were saved, dropping their cached images
    private fun deleteOldArticles(params: JobParameters){
        doAsync{
            // With no context or database every later step is skipped through the null-safe calls.
            val db = applicationContext?.getDatabase()
            val ids = db?.getAllChannelIds(db)
            val saved = db?.getSavedArticleIds(db)
            ids?.forEach { id ->
                val oldArticles = db.getOldArticles(db, id)
                oldArticles.forEach {
                    // Saved articles are kept regardless of age; the saved id set is read once
                    // before the loop.
                    if (!saved!!.contains(it.id)){
                        // The cached image is dropped first so Picasso does not keep serving a
                        // deleted article's picture.
                        Picasso.get().invalidate(it.image)
                        // A read article is marked unread before deletion so read state does not
                        // outlive the row.
                        if (it.isRead.wrapCast()) db.unreadArticle(db, it.id)
                        db.deleteArticle(db, it.id)
                    }
                }
            }
            jobFinished(params, false)
        }
    }

}
