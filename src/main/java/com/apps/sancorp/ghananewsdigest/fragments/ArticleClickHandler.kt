/*
 * Handles a tap on an article in the Feeds list. It opens the article in the ViewArticle screen
 * or, for some Headlines items, in a Custom Tab, and then hands the same feed to ArticleReadTask
 * on a background thread. The handler keeps the Feeds reference that ArticleReadTask reads back
 * through it, so both share that fragment's database object, context and channel fields.
 */
package com.apps.sancorp.ghananewsdigest.fragments

import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.content.ContextCompat
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.activities.ViewArticle
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.capitalizeWords
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import org.jetbrains.anko.doAsync
import org.jetbrains.anko.startActivity

internal class ArticleClickHandler(val feeds: Feeds) : (DigestFeed) -> Unit {

    override fun invoke(feed: DigestFeed) {
        // these parsers open the article from its link instead of the feed content
        val feedValue = when(feeds.parser) {
            39, 8, 7, 19, 37, 23, 29, 41, -2 -> feed.link
            else -> feed.content
        } //end when
        // Only the Headlines channel, matched ignoring case, looks up the item's author
        // (capitalized word by word) as a channel; every other channel always opens ViewArticle.
        if (feeds.name.equals("Headlines", true)) {
            val hasChannel = wrapCast(feeds.dbo?.hasChannel(feeds.dbo, feed.author.capitalizeWords()))
        if (hasChannel) {
            feeds.context?.startActivity<ViewArticle>("feed" to feedValue,
                    "load" to feeds.loadURL(),
                    "article_id" to feed.id, "channel" to feeds.name, "image" to feeds.image,
                    "url" to feeds.feedURL, "parser" to feeds.parser,
                    "channel_id" to feeds.channelId, "is_saved" to false,
                    "channel_category" to feeds.category)
        } else {
            // An author with no channel opens feed.link in a Custom Tab whose toolbar is tinted
            // colorPrimary; the tint is skipped when there is no context.
            val builder = CustomTabsIntent.Builder()
            feeds.context?.let {
                builder.setToolbarColor(ContextCompat.getColor(it, R.color.colorPrimary))
            }
            val customTabsIntent = builder.build()
            customTabsIntent.launchUrl(feeds.context, Uri.parse(feed.link))
        }
        } else feeds.context?.startActivity<ViewArticle>("feed" to feedValue,
        "load" to feeds.loadURL(),
                "article_id" to feed.id, "channel" to feeds.name, "image" to feeds.image,
                "url" to feeds.feedURL, "parser" to feeds.parser,
                "channel_id" to feeds.channelId, "is_saved" to false,
                "channel_category" to feeds.category)
        // Runs after either branch, even when the context was null and nothing opened.
        feeds.doAsync(task= ArticleReadTask(this, feed))
    } //end invoke
} //end ArticleClickHandler
