/*
 * Holds a notification's title, message, picture, type and optional raw JSON data.
 */
package com.apps.sancorp.ghananewsdigest.utils

import com.beust.klaxon.JsonObject

data class NotificationItem(
        var title: String,
        val message: String,
        val pic: String,
        val type: Int,
        val data: JsonObject? = null
)
