/*
 * On the UI thread, converts the RSS library's articles using the fragment's channelId and
 * category, and passes them to setupAdapter under the request's type.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.content.Context
import com.pkmmte.pkrss.Article
import com.apps.sancorp.ghananewsdigest.utils.convertArticle

class GetFeedsCallbackLoaded(val parent: GetFeedsCallback,
                             val articles: MutableList<Article>): (Context) -> Unit {
    override fun invoke(ctx: Context) {
        parent.parent.setupAdapter(parent.type, articles.convertArticle(parent.parent.channelId, parent.parent.category))
    }
}
