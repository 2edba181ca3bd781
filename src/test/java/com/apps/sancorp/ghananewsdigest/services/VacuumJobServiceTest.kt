/*
 * Seeds articles on two channels, bookmarks two of them and marks two as read, then runs the
 * VacuumJobService job and checks what remains. Unsaved articles 20 and 9 days old go, while the
 * saved ones (30 and 12 days old) and a 2-day-old one stay. In this test, then, the age cutoff
 * lies between 2 and 9 days, and a bookmark keeps an article whatever its age.
 */
package com.apps.sancorp.ghananewsdigest.services

import android.database.DatabaseUtils
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.SavedArticle
import com.firebase.jobdispatcher.JobParameters
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import java.util.Calendar
import java.util.concurrent.TimeUnit

class VacuumJobServiceTest : AppTest() {

    @Test
    fun oldUnsavedArticlesGoWhileSavedAndRecentOnesStay() {
        val dbo = DatabaseOperations(app)
        val now = Calendar.getInstance().timeInMillis
        fun article(id: String, channel: Int, daysOld: Long) = DigestFeed(id, channel, "Story $id", "", "https://feeds.standin.example/articles/$id",
                now - TimeUnit.DAYS.toMillis(daysOld), "", "https://feeds.standin.example/images/$id.png", "", "")
        // per channel the job goes oldest first, so each saved article comes before the one that goes
        dbo.setArticles(dbo, arrayListOf(article("saved-1", 1, 30), article("old-1", 1, 20), article("recent-1", 1, 2),
                article("saved-2", 2, 12), article("old-2", 2, 9)))
        // Passing false bookmarks each saved article.
        for (id in listOf("saved-1", "saved-2")) dbo.updateArticleSavedStatus(dbo, SavedArticle(id, "Coastal Herald", "", true), false)
        dbo.articleReadStatus(dbo, true, "old-2")
        dbo.articleReadStatus(dbo, true, "recent-1")

        val service = Robolectric.buildService(VacuumJobService::class.java).create().get()
        service.onStartJob(JobParameters("vacuum"))
        // The job counts as done once the service has stopped itself, so the test polls for that
        // before reading the database.
        waitFor("the job to finish") { shadowOf(service).isStoppedBySelf }
        assertTrue(dbo.getArticle(dbo, "old-1") == null && dbo.getArticle(dbo, "old-2") == null)
        for (id in listOf("saved-1", "saved-2", "recent-1")) assertNotNull(id, dbo.getArticle(dbo, id))
        // old-2's read mark is expected to go along with the article, leaving only recent-1's row.
        assertEquals(1, DatabaseUtils.queryNumEntries(dbo.readableDatabase, "table_read_articles"))
    }
}
