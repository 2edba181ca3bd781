/*
 * Drives MyFirebaseMessagingService.onMessageReceived with RemoteMessages built in the test, and
 * reads what it posts through Robolectric's NotificationManager shadow. Most pushes carry a JSON
 * string under "message". Its "type" picks the notification channel, the screen a tap opens, and
 * the preference switch that can silence the push. Type 5 posts nothing and instead clears the
 * saved channels. A payload without that entry is shown from its own title and message. The last
 * test calls onNewToken and reads the topic operations that firebase-iid queues, to see which
 * stored subscriptions are renewed.
 */
package com.apps.sancorp.ghananewsdigest.pushnotifications

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.preference.PreferenceManager
import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.RemoteMessage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.StandIn

class MyFirebaseMessagingServiceTest : AppTest() {

    /**
     * create() runs the service's onCreate once, and lazy shares that one instance across every
     * push in a test.
     */
    private val service by lazy { Robolectric.buildService(MyFirebaseMessagingService::class.java).create().get() }
    private val notifications by lazy { app.getSystemService(NotificationManager::class.java) }
    private val dbo by lazy { DatabaseOperations(app) }

    /** Delivers [data] as FCM does and returns the notification it posts, if any. */
    private fun receive(data: Map<String, String>): Notification? {
        // Clearing first means singleOrNull sees only what this message posts. A null result means
        // nothing was posted, or that more than one notification was posted.
        notifications.cancelAll()
        service.onMessageReceived(RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build())
        return shadowOf(notifications).allNotifications.singleOrNull()
    }
    /**
     * type is inserted unquoted as a JSON number, and data defaults to an empty object for types
     * that need no data.
     */
    private fun push(type: Int, data: String = "{}") = receive(mapOf("message" to
            """{"title":"Fresh news","message":"Tap to read","pic":"https://feeds.standin.example/images/push.png","type":$type,"data":$data}"""))
    private val article = """{"channel":"Coastal Herald","title":"Harbour reopens","author":"Ama Mensah","pubdate":1700000000000,
        "description":"The harbour is open again.","link":"https://feeds.standin.example/articles/1","parser":39}"""
    /**
     * The Intent wrapped in the notification's PendingIntent, that is, what a tap would start.
     */
    private fun Notification.opens(): Intent = shadowOf(contentIntent).savedIntent
    private fun Notification.title() = extras.getCharSequence(Notification.EXTRA_TITLE).toString()
    /** The topic operations firebase-iid stores for Google Play services to carry out (they stay queued here). */
    @Suppress("DEPRECATION")
    private fun topicOps() = FirebaseApp.getInstance().applicationContext.getSharedPreferences("com.google.android.gms.appid",
            Context.MODE_MULTI_PROCESS).getString("topic_operation_queue", "")!!
    /**
     * commit() writes synchronously, so the service sees the switch on the very next push.
     */
    private fun setPreference(key: String, on: Boolean) = PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean(key, on).commit()

    @Test
    fun eachTypeOpensItsScreenOnItsChannel() {
        val source = push(2, """{"id":9,"name":"Harbour Times","site_url":"https://feeds.standin.example/9","feed_url":"https://feeds.standin.example/9/feed",
            "parser":3,"categories":[{"name":"Sports","feed_url":"https://feeds.standin.example/9/feed?s=sports"}]}""")!!
        assertEquals("new_channel", source.channelId)
        assertNotNull(source.getLargeIcon())
        // The push's pic is expected to have been fetched for the large icon, so StandIn.received
        // must list a request for its path.
        assertTrue(StandIn.received("/images/push.png").isNotEmpty())
        val feed = source.opens()
        assertEquals(ViewFeed::class.java.name, feed.component?.className)
        assertTrue(feed.getBooleanExtra("from_notification", false))
        val channel = feed.getParcelableExtra<Channel>("channel")!!
        // The Channel is built from data, but its pic comes from the push's top-level pic rather
        // than from data.
        assertEquals(listOf(9, 3, "https://feeds.standin.example/images/push.png"), listOf(channel.id, channel.parser, channel.pic))
        // A "Home" category pointing at feed_url is expected ahead of the listed categories, so
        // one listed category gives two.
        assertEquals(listOf("Home" to "https://feeds.standin.example/9/feed", "Sports" to "https://feeds.standin.example/9/feed?s=sports"),
                channel.categories.map { it.name to it.feedURL })

        // Types 3 and 4 use the same article payload and open the same ViewArticle screen; they
        // differ only in their notification channel.
        for ((type, channelId) in listOf(3 to "general_news", 4 to "source_news")) {
            val news = push(type, article)!!
            assertEquals(channelId, news.channelId)
            // The title of an article push is expected to be the article's channel, then " : ",
            // then the push title.
            assertEquals("Coastal Herald : Fresh news", news.title())
            val read = news.opens()
            assertEquals(ViewArticle::class.java.name, read.component?.className)
            // NEW_TASK together with CLEAR_TASK means the article opens as the only activity of a
            // fresh task.
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK, read.flags)
            assertEquals(listOf("https://feeds.standin.example/articles/1", "Harbour reopens", "Coastal Herald", "Ama Mensah",
                    "https://feeds.standin.example/images/push.png", "The harbour is open again."),
                    listOf("url", "title", "channel", "author", "pic", "description").map { read.getStringExtra(it) })
            // pubdate is a JSON number and must arrive as a long extra; parser must arrive as an
            // int extra.
            assertEquals(1700000000000L, read.getLongExtra("pub_date", 0))
            assertEquals(39, read.getIntExtra("parser", 0))
            assertTrue(read.getBooleanExtra("from_notification", false))
        }

        // a channel push without categories still shows
        assertEquals("new_channel", push(2, """{"id":9,"name":"Harbour Times","parser":3}""")!!.channelId)

        // other entries of the payload, spaces and commas in them, leave the message as it is
        val general = receive(mapOf("message" to """{"title":"Fresh news","message":"Tap to read","pic":"","type":1,"data":{}}""",
                "campaign" to "Weekend edition, Accra"))!!
        // Type 1 uses the general channel, keeps the push title unchanged and opens Home.
        assertEquals("general", general.channelId)
        assertEquals("Fresh news", general.title())
        assertEquals(Home::class.java.name, general.opens().component?.className)

        // Type 5 shows no notification. Instead the test expects it to empty the saved channels,
        // set the refresh flag for saved sources, and reset the favourites-loaded flag that is set
        // to true here.
        dbo.setChannels(dbo, listOf(Channel(1, "Coastal Herald", "", "", "https://feeds.standin.example/1/feed", 1)), isSaved = true)
        val prefs = PrefsManager(app).apply { setHasLoadedFav(true) }
        assertNull(push(5))
        assertTrue(dbo.getChannels(dbo).isEmpty())
        assertTrue(prefs.getRefreshSavedSources())
        assertFalse(prefs.getHasLoadedFav())
    }

    @Test
    fun eachTypeFollowsItsSwitch() {
        // Switches turned off stay off for the rest of this test, so each later push runs with
        // every earlier switch still off.
        setPreference("notifications_subscribed_channel", false)
        // notifications_subscribed_channel silences type 4, while type 3 still shows.
        assertNull(push(4, article))
        assertNotNull(push(3, article))
        setPreference("notifications_new_message", false)
        // notifications_new_message silences type 3, while type 1 still shows.
        assertNull(push(3, article))
        assertNotNull(push(1))
        setPreference("digest_notification", false)
        assertNull(push(1))
        // With digest_notification and the two earlier switches all off, a channel push of type 2
        // posts nothing either.
        assertNull(push(2, """{"id":9,"name":"Harbour Times","site_url":"","feed_url":"","parser":3,"categories":[]}"""))
    }

    @Test
    fun consoleMessageOpensHomeAndNewTokenResubscribesSwitchedOnTopics() {
        // Without a "message" JSON entry, the top-level title and message are shown directly on
        // the general channel, and a tap opens Home.
        val console = receive(mapOf("title" to "Weekend edition", "message" to "The week in review"))!!
        assertEquals("general", console.channelId)
        assertEquals("Weekend edition", console.title())
        assertEquals("The week in review", console.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        assertEquals(Home::class.java.name, console.opens().component?.className)

        // Five topics are stored. With notifications_new_message off, the test expects only
        // general, channel_news and coastal_herald_channel to be queued again, so general_news and
        // category_politics are not.
        dbo.setSubscriptions(dbo, arrayListOf("general", "general_news", "channel_news", "coastal_herald_channel", "category_politics"))
        setPreference("notifications_new_message", false)
        // The queue keeps earlier operations, so only what follows this snapshot is counted.
        val before = topicOps()
        service.onNewToken("token-2")
        // Each new operation is appended as a comma followed by its entry, so three new commas
        // mean three operations. For example, ",S!general,S!channel_news,S!coastal_herald_channel"
        // splits into an empty first part, which is dropped, and the three topic entries.
        waitFor("the topics subscribed again") { topicOps().removePrefix(before).count { it == ',' } >= 3 }
        assertEquals(setOf("S!general", "S!channel_news", "S!coastal_herald_channel"), topicOps().removePrefix(before).split(",").drop(1).toSet())
    }
}
