/*
 * Pairs a channel id with an action type code.
 */
package com.apps.sancorp.ghananewsdigest.utils

data class Changes(var channelId: Int, var actionType: Int)
