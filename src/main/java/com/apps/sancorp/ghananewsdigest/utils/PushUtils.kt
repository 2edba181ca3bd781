/*
 * Turns push payloads, parsed as Klaxon JSON objects, into system notifications, and can also post
 * a usage reminder. processNotification reads the payload into a NotificationItem. Type 5 only
 * clears saved channels and resets two preference flags. Other types are first checked against the
 * user's setting for that type; then a target Intent with extras is built, a notification channel
 * is chosen per type and registered on Android O and later, the large icon is downloaded, the
 * notification is posted and a local "new-push-event" broadcast is sent. showNotification is
 * separate and posts a reminder under a fixed id; the object keeps no state between calls.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.text.format.DateUtils

import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.activities.ViewFeed
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import java.io.IOException
import java.net.URL

import org.json.JSONException

// Notification types: 2 = new channel, 3 = new message, 4 = new article from a source, 5 = saved sources reset
object PushUtils {
    /**
     * Types 3 and 4 each have their own preference toggle; every other type, including 2, falls
     * under the digest toggle.
     */
    private fun shouldShowNotification(nType: Int, context: Context): Boolean =
            when (nType) {
                4 -> getBoolPreference(
                        context,
                        stringRes(context, R.string.notifications_subscribed_channel)
                )
                3 -> getBoolPreference(
                        context,
                        stringRes(context, R.string.notifications_new_message)
                )
                else -> getBoolPreference(
                        context,
                        stringRes(context, R.string.digest_notification_key)
                )
            }


    /**
     * Network access, database writes and posting all happen on the calling thread; most failures
     * after parsing are dropped without a notification rather than thrown.
     */
    @Throws(JSONException::class)
    fun processNotification(message: JsonObject, context: Context) {
        // Used for posting at the end; the O branch below declares a separate manager with the
        // same name for creating the channel.
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE)
                as NotificationManager

        val item = getNotificationItem(message)
        // If deleting the saved channels throws, the two preference writes after it are skipped
        // and the exception is dropped.
        if (item.type == 5) {
            try {
                val dbOperations = DatabaseOperations(context)
                dbOperations.deleteAllSavedChannels(dbOperations)
                val prefsManager = PrefsManager(context)
                prefsManager.setRefreshSavedSources(true)
                prefsManager.setHasLoadedFav(false)
            } catch (e: Exception) {

            }
        } else {
            // Returning here means nothing is posted and no broadcast is sent.
            if (!shouldShowNotification(item.type, context))
                return

            var mChannel: Channel? = null
            // For type 2, "data" holds the channel JSON; the Categories.getHome entry is inserted
            // at index 0 so it comes before the payload's categories, and pic replaces the empty
            // pic set by getChannel.
            if (item.type == 2) {
                item.data?.let {
                    mChannel = getChannel(it)
                    mChannel?.let {
                        it.categories.let {
                            val home = Categories.getHome(mChannel!!.feedURL)
                            it.add(0, home)
                        }
                    }
                    mChannel?.pic = item.pic
                }
            }
            val intent : Intent = when(item.type){
                2-> Intent(context, ViewFeed::class.java)
                3,4->
                    Intent(context, ViewArticle::class.java)
                else -> Intent(context, Home::class.java)
            }

            // When "data" was absent, mChannel stays null and ViewFeed is started without the
            // channel or from_notification extras.
            if (item.type == 2) {
                mChannel?.let {
                    intent.putExtra("channel", it)
                    intent.putExtra("from_notification", true)
                }

            } else if (item.type == 3 ||
                    item.type == 4) {
                intent.putExtra("from_notification", true)
                item.data?.let {

                    val source = it.string("channel")
                    // The shown title is prefixed with the source, so a title "Headline" from
                    // channel "Source" becomes "Source : Headline"; the intent still gets the
                    // unprefixed title from data.
                    item.title = "$source : ${item.title}"
                    intent.putExtra("title", it.string("title"))
                    intent.putExtra("channel", source)
                    intent.putExtra("author", it.string("author"))
                    intent.putExtra("pub_date", it.long("pubdate"))
                    intent.putExtra("pic", item.pic)
                    intent.putExtra("description", it.string("description"))
                    intent.putExtra("url", it.string("link"))
                    // If reading "parser" throws, parser 2 is put instead.
                    try {
                        intent.putExtra("parser", it.int("parser"))
                    } catch (e: Exception) {
                        intent.putExtra("parser", 2)
                    }
                }
            }

            // Gives 0..999; e.g. 1700000000123 ms gives 123. Times with the same remainder reuse
            // the id, and notify with an id that is already showing replaces that notification.
            val notificationId = (System.currentTimeMillis() % 1000).toInt()

            // NEW_TASK lets the activity start from a non-activity context; CLEAR_TASK replaces
            // whatever task was open.
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            // Using notificationId as request code keeps pending intents for different ids apart;
            // FLAG_UPDATE_CURRENT overwrites the extras of a matching one.
            val pendingIntent = PendingIntent.getActivity(
                    context, notificationId, intent,
                    PendingIntent.FLAG_UPDATE_CURRENT
            )

            // Each branch of the when below assigns all three, so none is read uninitialised.
            lateinit var channelName: String
            lateinit var channelDescription: String
            lateinit var channelID: String
            when (item.type) {
                2 -> {
                    channelName = stringRes(context, R.string.channel)
                    channelDescription = stringRes(context, R.string.channel_notification)
                    channelID = stringRes(context, R.string.channel_id)
                }
                4 -> {
                    channelName = stringRes(context, R.string.channel_source_news)
                    channelDescription = stringRes(context, R.string.channel_source_news_notification)
                    channelID = stringRes(context, R.string.source_news_id)
                }
                3 -> {
                    channelName = stringRes(context, R.string.general_news)
                    channelDescription = stringRes(context, R.string.general_news_notification)
                    channelID = stringRes(context, R.string.general_news_id)
                }
                else -> {
                    channelName = stringRes(context, R.string.channel_general)
                    channelDescription = stringRes(context, R.string.channel_general_notification)
                    channelID = stringRes(context, R.string.general_channel_id)
                }
            }
            // getBitmapFromURL blocks until the image is fetched; if it returns null, no large
            // icon is shown.
            val notificationBuilder: NotificationCompat.Builder? = NotificationCompat.Builder(context, channelID)
                    .setAutoCancel(true)
                    .setLargeIcon(getBitmapFromURL(item.pic))
                    .setSmallIcon(R.drawable.ic_notification_icon)
                    .setContentTitle(item.title)
                    .setTicker(item.message)
                    .setDefaults(NotificationCompat.DEFAULT_ALL)
                    .setContentText(item.message)
                    .setStyle(
                            NotificationCompat.BigTextStyle()
                                    .bigText(item.message)
                    )
            // Priority only matters before O; from O on, the channel importance set below decides.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                notificationBuilder?.priority = NotificationCompat.PRIORITY_MAX
            } else {
                notificationBuilder?.priority = NotificationCompat.PRIORITY_HIGH
            }
            // Creating a channel whose id already exists does not change its importance, lights or
            // vibration, so these settings only apply the first time each channel is created.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                val importance = NotificationManager.IMPORTANCE_HIGH

                val mNotificationChannel = NotificationChannel(
                        channelID, channelName,
                        importance
                )
                mNotificationChannel.description = channelDescription
                mNotificationChannel.enableLights(true)
                mNotificationChannel.enableVibration(true)
                mNotificationChannel.setShowBadge(true)
                // Values alternate between off and on durations in milliseconds, starting with a
                // 100 ms delay.
                mNotificationChannel.vibrationPattern = longArrayOf(
                        100, 200, 300, 400, 500, 400,
                        300, 200, 400
                )
                val notificationManager = context
                        .getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

                notificationManager.createNotificationChannel(mNotificationChannel)
            }

            // If attaching the content intent fails, the method returns without posting.
            try {
                notificationBuilder?.setContentIntent(pendingIntent)
            } catch (e: Exception) {
                return
            }
            try {
                // The local broadcast only reaches receivers registered with LocalBroadcastManager
                // in this process; failures in posting or broadcasting are dropped.
                notificationManager.notify(notificationId, notificationBuilder?.build())

                val mNotifyIntent = Intent("new-push-event")
                LocalBroadcastManager.getInstance(context).sendBroadcast(mNotifyIntent)
            } catch (e: Exception) {

            }
        }

    }

    /**
     * A MalformedURLException is an IOException too, so bad URLs also give null; decodeStream
     * gives null for data it cannot decode, and use closes the stream.
     */
    private fun getBitmapFromURL(strURL: String): Bitmap? {
        try {
            val url = URL(strURL)
            val connection = url.openConnection()
            connection.doInput = true
            connection.connect()
            return connection.inputStream.use { BitmapFactory.decodeStream(it) }
        } catch (e: IOException) {
            return null

        }

    }


    /**
     * "data" is kept as the nested JSON object and read later by the type-specific branches of
     * processNotification.
     */
    private fun getNotificationItem(message: JsonObject): NotificationItem {
        return NotificationItem(
                title = message.string("title").wrapCast(),
                message = message.string("message").wrapCast(),
                pic = message.string("pic").wrapCast(),
                type = message.int("type").wrapCast(),
                data = message.obj("data")
        )
    }

    /**
     * pic is left empty here because processNotification fills it from the item.
     */
    private fun getChannel(message: JsonObject): Channel {
        // An absent "categories" gives null, which getCategories accepts as no categories.
        val categories = message["categories"] as JsonArray<JsonObject>?
        return Channel(
                id = message.int("id").wrapCast(),
                name = message.string("name").wrapCast(),
                pic = "",
                siteURL = message.string("site_url").wrapCast(),
                feedURL = message.string("feed_url").wrapCast(),
                parser = message.int("parser").wrapCast(),
                categories = getCategories(categories)
        )
    }

    /**
     * A null or empty array gives an empty list; each element supplies name and feed_url.
     */
    private fun getCategories(cat: JsonArray<JsonObject>?): ArrayList<Categories> {
        val lst = arrayListOf<Categories>()
        cat?.forEach {
            lst.add(Categories(
                    name = it.string("name").wrapCast(),
                    feedURL = it.string("feed_url").wrapCast()
            ))
        }
        return lst
    }

    /**
     * Default arguments are only evaluated when not passed, so the message reads the last-seen
     * time at call time, giving text such as "Last Seen 3 days ago".
     */
    fun showNotification(context: Context, title: String= "Vaccuum Time", message: String= "Last Seen ${DateUtils.getRelativeTimeSpanString(context,
            PrefsManager(context).getLastSeen())}") {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val name = "Usage Reminder"
            val descriptionText = "Sends reminders when Digest hasn't been used in a while"
            val importance = NotificationManager.IMPORTANCE_HIGH
            // The id comes from the same resource the builder uses, so the reminder posts to this
            // channel.
            val channel = NotificationChannel(stringRes(context, R.string.usage_id), name, importance).apply {
                description = descriptionText
            }
            // Register the channel with the system
            val notificationManager: NotificationManager =
                    context.getSystemService(NotificationManager::class.java)!!
            notificationManager.createNotificationChannel(channel)
        }

        val intent = Intent(context, Home::class.java)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        val pendingIntent: PendingIntent = PendingIntent.getActivity(context, 0, intent, 0)

        var mBuilder = NotificationCompat.Builder(context, stringRes(context, R.string.usage_id))
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentIntent(pendingIntent)
                .setContentTitle(title)
                .setContentText(message)
                .setAutoCancel(true)


        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            mBuilder?.priority = NotificationCompat.PRIORITY_MAX
        } else {
            mBuilder?.priority = NotificationCompat.PRIORITY_HIGH
        }

        with(NotificationManagerCompat.from(context)) {
            // The fixed id means each new reminder replaces the previous one.
            notify(155666, mBuilder.build())
        }
    }
}
