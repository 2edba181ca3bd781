/*
 * Reports user activity to a remote analytics service as fire-and-forget HTTP POSTs; one event
 * instead goes to a local logEvent helper. Each network method builds a list of form fields,
 * appends its own script name to ANALYTICS_HOST, and posts with Fuel's asynchronous
 * responseString, so the caller returns before any reply arrives. The reply is handled only in the
 * callback: a failed request is logged with e, and a successful one is parsed with toJsonObject
 * and logged with v when isSuccessful holds. No method returns a result or retries, and the object
 * keeps no mutable state, so calls need no particular order.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.content.Context
import android.os.Bundle
import com.github.kittinunf.fuel.httpPost
import com.github.kittinunf.result.Result

object DigestAnalytics {

    /**
     * Base URL shared by every POST here; each method appends its own script name, so changing
     * this moves all endpoints at once.
     */
    private const val ANALYTICS_HOST = "https://portal-one.example/App/Analytics"

    /**
     * logs the reach count as an event
     */
    fun newsReach(number: Int, context: Context) {
        // The count travels under the key "number" in a Bundle, and nothing is sent over HTTP
        // here, unlike the other methods.
        val bundle = Bundle()
        bundle.putInt("number", number)
        // Hands the bundle to logEvent under the name "reach"; what happens to it afterwards is
        // decided there, not in this object.
        logEvent(context, bundle, "reach")
    }

    /**
     * reports a news item that was read
     */
    fun newsReadAnalytics(
            author: String,
            channelName: String,
            title: String,
            channelCategory: String
    ) {
        val url = "$ANALYTICS_HOST/news_read.php"

        // The keys are the field names the endpoint reads, so renaming one changes what the server
        // receives.
        val parameters = listOf(
                "author" to author,
                "channel_name" to channelName,
                "os" to "Android",
                "title" to title,
                "channel_category" to channelCategory
        )

        // For a POST, Fuel sends the pairs as form parameters in the body; responseString runs the
        // request asynchronously and calls the lambda once with the outcome, ignoring the request
        // and response objects.
        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    // Network or HTTP errors land here and are only logged, so a lost report is
                    // never retried or surfaced to the caller.
                    e("couldn't read news ${res.error}")
                }
                is Result.Success -> {
                    try {
                        // If toJsonObject returns null, the !! on the next line throws, and that
                        // NullPointerException is caught below like any parse failure.
                        val json = toJsonObject(res.value)

                        // Only a reply that isSuccessful accepts gets a verbose log; any other
                        // parsed reply is dropped with no log at all.
                        if (json!!.isSuccessful()) {
                            v("news read")
                        }
                    } catch (ex: Exception) {
                        // Catching Exception keeps a bad reply from escaping the callback; the
                        // stack trace and an error line are the only record of it.
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }

    /**
     * to track read push notifications
     */
    fun pushReadAnalytics(
            link: String
    ) {
        val url = "$ANALYTICS_HOST/push_read.php"

        // Only the link and the fixed platform name are sent; no title or channel accompanies a
        // push read.
        val parameters = listOf(
                "push_link" to link,
                "os" to "Android"
        )

        // Same callback pattern as newsReadAnalytics: failure logs an error, success parses and
        // checks isSuccessful, exceptions are caught and logged.
        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't read news")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("push read")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }

    }

    /**
     * this is to track news shared and saved by a user
     */
    fun newsSavedOrSharedAnalytics(
            author: String,
            channelName: String,
            title: String,
            isShared: Boolean,
            source: String
    ) {
        // Declared without initializers; Kotlin's definite-assignment check requires both branches
        // below to set parameters and url exactly once before the POST uses them.
        val parameters: List<Pair<String, String>>
        val url: String
        // A share adds the "source" field and goes to news_shared.php; a save, with isShared
        // false, sends the same four fields without source to news_saved.php.
        if (isShared) {
            parameters = listOf(
                    "author" to author,
                    "os" to "Android",
                    "channel_name" to channelName,
                    "title" to title,
                    "source" to source
            )
            url = "$ANALYTICS_HOST/news_shared.php"
        } else {
            parameters = listOf(
                    "author" to author,
                    "os" to "Android",
                    "channel_name" to channelName,
                    "title" to title
            )
            url = "$ANALYTICS_HOST/news_saved.php"
        }

        // One request path serves both branches, so the success log does not say whether it was a
        // share or a save.
        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't read news")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("news saved or shared")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }

    /**
     * to track sources added by user
     */
    fun addSourcesAnalytics(sourcesJSON: String) {
        val url = "$ANALYTICS_HOST/sources_add.php"

        // sourcesJSON is passed through untouched as one form value under "channel_names"; any
        // encoding or checking of that JSON is left to the caller.
        val parameters = listOf(
                "channel_names" to sourcesJSON,
                "os" to "Android"
        )

        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't read news")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("sources added")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }


    /**
     * reports a user with its type
     */
    fun addUserAnalytics(
            email: String,
            type: String
    ) {
        val url = "$ANALYTICS_HOST/add_user.php"

        // Unlike the other network methods, no "os" field is sent, only the type and the email
        // given by the caller.
        val parameters = listOf(
                "type" to type,
                "email" to email
        )

        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    // The FuelError is interpolated into the message, so the log shows the cause
                    // of the failure and not just that it happened.
                    e("couldn't read news ${res.error}")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("user added")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }

    /**
     * reports a search query and where it was made
     */
    fun searchAnalytics(
            query: String,
            source: String
    ) {
        val url = "$ANALYTICS_HOST/search.php"

        // query and source are sent exactly as given, with no trimming or length check, so an
        // empty query is still reported.
        val parameters = listOf(
                "query" to query,
                "source" to source,
                "os" to "Android"
        )

        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't read news ${res.error}")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("search completed")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }


    /**
     * to track news tagged by users
     */
    fun newsTagAnalytics(
            tag: String,
            channelName: String
    ) {
        val url = "$ANALYTICS_HOST/news_tag.php"

        // A tag is reported with a channel name only; no title or link is sent, so reports cannot
        // be tied to a single article.
        val parameters = listOf(
                "tag" to tag,
                "channel_name" to channelName,
                "os" to "Android"
        )

        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't read news ${res.error}")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("tagged")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        e("couldn't error read news")
                    }
                }
            }
        }
    }


    /**
     * to track push notifications sent
     */
    fun pushSentAnalytics(
            link: String,
            channelName: String,
            title: String,
            type: String
    ) {
        val url = "$ANALYTICS_HOST/push_sent.php"

        // Five fields, including a free-form type string chosen by the caller and forwarded
        // unchanged.
        val parameters = listOf(
                "link" to link,
                "channel_name" to channelName,
                "os" to "Android",
                "title" to title,
                "type" to type
        )

        url.httpPost(parameters).responseString { _, _, res ->
            when (res) {
                is Result.Failure -> {
                    e("couldn't send push")
                }
                is Result.Success -> {
                    try {
                        val json = toJsonObject(res.value)

                        if (json!!.isSuccessful()) {
                            v("push sent")
                        }
                    } catch (ex: Exception) {
                        ex.printStackTrace()
                        // This catch covers both a null parse result and any exception thrown
                        // while checking the reply, and ends the callback without rethrowing.
                        e("couldn't error send push")
                    }
                }
            }
        }
    }
}
