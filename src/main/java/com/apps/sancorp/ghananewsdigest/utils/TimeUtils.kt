package com.apps.sancorp.ghananewsdigest.utils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.TimeUnit

object TimeUtils {

    /**
     * RFC 822 forms (day name removed first; with or without seconds; zone as "GMT" or "+0000")
     * come first, then ISO 8601 as used by Atom feeds.
     */
    private val PATTERNS = arrayOf(
            "dd MMM yyyy HH:mm:ss z",
            "dd MMM yyyy HH:mm:ss Z",
            "dd MMM yyyy HH:mm z",
            "dd MMM yyyy HH:mm Z",
            "yyyy-MM-dd'T'HH:mm:ssXXX",
            "yyyy-MM-dd'T'HH:mm:ss",
            "yyyy-MM-dd HH:mm:ss",
            "yyyy-MM-dd")

    /**
     * Turns a feed date string into epoch milliseconds. Like a missing date elsewhere in the
     * converters, a date that no pattern reads becomes the current time.
     */
    fun convert(pubDate: String): Long {
        // The day name is dropped because feeds often give one that does not match the date, and
        // fractions of a second because SimpleDateFormat reads "S" as a count of milliseconds.
        val date = pubDate.trim().replace(Regex("^[A-Za-z]+,\\s*"), "")
                .replace(Regex("(T\\d{2}:\\d{2}:\\d{2})\\.\\d+"), "$1")
        // parse accepts a match at the start of the text and ignores the rest, so the longer
        // patterns must stay ahead of the shorter ones. Otherwise yyyy-MM-dd would swallow a full
        // timestamp and drop its time.
        for (pattern in PATTERNS) {
            try {
                // Locale.US keeps English month names for MMM. A new SimpleDateFormat is made each
                // time because it holds mutable state.
                val format = SimpleDateFormat(pattern, Locale.US)
                // Non-lenient parsing rejects out-of-range fields such as day 32 instead of
                // rolling them over.
                format.isLenient = false
                return format.parse(date)!!.time
            } catch (e: ParseException) {
            }
        }
        return Calendar.getInstance().timeInMillis
    }

    /**
     * The time shown in the article info line and the feed rows: "just now", "5 mins ago",
     * "3 hrs ago", "yesterday", and a date beyond that.
     */
    fun convertLongToTime(time: Long?): String {
        if (time == null) return ""
        // A time in the future gives a negative diff, which shows as "just now".
        val diff = Calendar.getInstance().timeInMillis - time
        val minutes = TimeUnit.MILLISECONDS.toMinutes(diff)
        val hours = TimeUnit.MILLISECONDS.toHours(diff)
        return when {
            minutes < 1 -> "just now"
            minutes < 60 -> if (minutes == 1L) "1 min ago" else "$minutes mins ago"
            hours < 24 -> if (hours == 1L) "1 hr ago" else "$hours hrs ago"
            // "yesterday" means 24 to 47 hours ago, not the previous calendar day.
            hours < 48 -> "yesterday"
            else -> SimpleDateFormat("d MMM yyyy", Locale.getDefault()).format(Date(time))
        }
    }

    /**
     * Whole days from lastSeen to now. ReminderService reminds after more than 15 of them;
     * lastSeen is stamped once a day, so a smaller unit would remind users who opened the app
     * that same day.
     */
    fun getTimeRemaining(now: Long, lastSeen: Long): Long {
        // Truncates, so 15.9 days gives 15.
        return TimeUnit.MILLISECONDS.toDays(now - lastSeen)
    }
}
