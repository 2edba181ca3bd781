/*
 * Handles Firebase Cloud Messaging messages and token refreshes for the app. In the expected case,
 * a data message carries a "message" entry whose value is JSON, and that object goes to
 * PushUtils.processNotification. When parsing throws JSONException, the raw data map is shown as a
 * simple notification read from its "title" and "message" entries. On a new token, the stored
 * topic subscriptions are resubscribed, minus the topics whose notification preference is turned
 * off.
 */
package com.apps.sancorp.ghananewsdigest.pushnotifications

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.RingtoneManager
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.Home
import com.apps.sancorp.ghananewsdigest.utils.PushUtils
import com.apps.sancorp.ghananewsdigest.utils.bulkSubscribeTo
import com.apps.sancorp.ghananewsdigest.utils.getBoolPreference
import com.apps.sancorp.ghananewsdigest.utils.getDatabase
import com.apps.sancorp.ghananewsdigest.utils.stringRes
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.v
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.beust.klaxon.JsonObject
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage

import org.json.JSONException
import org.json.JSONObject

class MyFirebaseMessagingService : FirebaseMessagingService() {

    override fun onMessageReceived(remoteMessage: RemoteMessage) {
        Log.v("pushtest", "push sent by fcm")


        // Check if message contains a data payload.
        if (remoteMessage.data.isNotEmpty()) {
            Log.d(TAG, "Message data payload: " + remoteMessage.data)

            try {
                // This builds from the data map. If the "message" key is missing or its value is
                // not JSON text, getString or the JSONObject constructor throws JSONException and
                // control goes to the fallback.
                val jsonObject = JSONObject(remoteMessage.data as Map<*, *>)
                jsonObject.toString().v()
                // The nested JSON is turned back into a string so toJsonObject can parse it into
                // the klaxon JsonObject that PushUtils expects.
                val messageJson = JSONObject(jsonObject.getString("message")).toString()
                val message = messageJson.toJsonObject()
                if (message != null) {
                    PushUtils.processNotification(message, applicationContext)
                }


            } catch (e: JSONException) {

                Log.e(TAG, e.toString())
                try {
                    // Example: the data {title: "Hi", message: "plain text"} fails to parse
                    // because "plain text" is not JSON, so this shows a notification titled "Hi"
                    // with the text "plain text"; any error in this fallback is ignored.
                    parseConsoleNotification(remoteMessage)

                } catch (e: Exception) {

                }

                e.printStackTrace()
            }

        }

    }

    private fun parseConsoleNotification(remoteMessage: RemoteMessage) {
        val json = JsonObject()
        // Every data entry is copied as a string, so sendNotification can read "title" and
        // "message" by key.
        for ((key, value) in remoteMessage.data) {

            json[key] = value
        }
        "json: $json".v()

        sendNotification(json)
    }


    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param messageBody FCM message body received.
     */
    private fun sendNotification(messageBody: JsonObject) {
        // Tapping the notification opens Home; CLEAR_TOP brings a running Home forward and
        // finishes any activities above it.
        val intent = Intent(this, Home::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        // FLAG_ONE_SHOT lets this PendingIntent be used only once.
        val pendingIntent = PendingIntent.getActivity(
            this, 0 /* Request code */, intent,
            PendingIntent.FLAG_ONE_SHOT
        )

        val channelId = stringRes(R.string.general_channel_id)
        val defaultSoundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)
        val notificationBuilder = NotificationCompat.Builder(this, channelId)
            .setSmallIcon(R.drawable.ic_notification_icon)
            .setContentTitle(messageBody.string("title").wrapCast())
            .setContentText(messageBody.string("message").wrapCast())
            .setAutoCancel(true)
            .setSound(defaultSoundUri)
            .setContentIntent(pendingIntent)

        val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager

        // Notification channels exist only from API 26. Creating one again with an existing id
        // does not reset the user's settings for that channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            val channel = NotificationChannel(
                channelId,
                stringRes(R.string.channel_general), NotificationManager.IMPORTANCE_DEFAULT
            )
            notificationManager.createNotificationChannel(channel)
        }

        // The id is always 0, so each new fallback notification replaces the one before it.
        notificationManager.notify(0, notificationBuilder.build())
    }

    override fun onNewToken(token: String) {
        super.onNewToken(token)

        // Any exception here is ignored, so a failed refresh leaves no subscriptions made for the
        // new token.
        try {
            val handler = getDatabase(applicationContext)
            val topics = handler.getSubscriptions(handler)
            // An empty subscription list means nothing is subscribed.
            if (topics.isNotEmpty()) {
                 // When the setting under notifications_new_message is off, this drops
                 // "general_news" and each saved category topic.
                 if (!getBoolPreference(
                        this,
                        getString(R.string.notifications_new_message)
                    )) {
                    topics.remove("general_news")
                    val categoryList = handler.getSavedCategorySubscriptions(handler)

                    for (i in categoryList) {
                        try {
                            topics.remove(i)
                        } catch (e: Exception) {

                        }
                    }
                }

                // When the setting under notifications_subscribed_channel is off, this drops
                // "channel_news" and each saved channel topic.
                if (!getBoolPreference(
                        this,
                        getString(R.string.notifications_subscribed_channel)
                    )) {
                    topics.remove("channel_news")
                    val channelCategoryList = handler.getSavedChannelSubscriptions(handler)

                    for (i in channelCategoryList) {
                        try {
                            topics.remove(i)
                        } catch (e: Exception) {

                        }
                    }

                }
                // When the setting under digest_notification_key is off, this drops "general".
                if (!getBoolPreference(
                        this,
                        getString(R.string.digest_notification_key)
                    )) {
                    topics.remove("general")

                }

                // Only the topics that remain are subscribed; this method itself issues no
                // unsubscribe for the topics it dropped.
                bulkSubscribeTo(topics)
            }
        } catch (e: Exception) {

        }

    }

    companion object {

        /**
         * This tag labels the log lines written by this service.
         */
        private var TAG = "MyFirebaseMsgService"
    }

}
