/*
 * Runs on the UI thread with a successful response body. It parses the body as JSON, converts it
 * to a list of articles for the fragment's channel and category, and passes that list with the
 * callback's type to setupAdapter. A body that yields no JSON object or no list is dropped,
 * leaving the adapter unchanged.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.github.kittinunf.result.Result

internal class FeedsFetchSuccessHandler(private val callback: FeedsFetchCallback,
                                        private val result: Result.Success<String>)
    : (Context) -> Unit {

    override fun invoke(ctx: Context) {
        val jsonObject = result.value.toJsonObject()
        jsonObject?.let {
            val arrayList = JSONUtils.getGnewsFeed(it, callback.feeds.channelId, callback.feeds.category)
            arrayList?.let {
                callback.feeds.setupAdapter(callback.type, it)
            } //end array list let
        } //end json object let
    } //end invoke
} //end FeedsFetchSuccessHandler
