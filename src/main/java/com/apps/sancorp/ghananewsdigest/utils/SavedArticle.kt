/*
 * Groups an article id with its channel name, image and load flag.
 */
package com.apps.sancorp.ghananewsdigest.utils

data class SavedArticle(
        val articleId: String?,
        val channelName: String,
        val channelImage: String,
        val loadURL: Boolean
)
