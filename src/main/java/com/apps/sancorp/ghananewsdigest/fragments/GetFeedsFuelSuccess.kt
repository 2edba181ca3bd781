/*
 * On the UI thread, turns a successful Fuel response body into JSON, extracts the article list
 * with the fragment's channelId and category, and hands it to setupAdapter.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.github.kittinunf.result.Result
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils

class GetFeedsFuelSuccess(val parent: GetFeedsFuel,
                          val result: Result.Success<String>): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        val jsonObject = result.value.toJsonObject()
        // If toJsonObject or getNodeFeed returns null, the method just ends, with no adapter
        // update and no error toast.
        jsonObject?.let {
            val articleList = JSONUtils.getNodeFeed(it, parent.parent.channelId, parent.parent.category)
            articleList?.let { it1 -> parent.parent.setupAdapter(parent.type, it1) }
        }
    }
}
