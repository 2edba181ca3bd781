/*
 * Checks three things in TimeUtils. convert must turn each feed date form into one instant, and
 * must fall back to the current time on text it cannot parse. convertLongToTime gives relative
 * labels for recent times, a day label for older ones, and "" for null. getTimeRemaining counts
 * the days between two times.
 */
package com.apps.sancorp.ghananewsdigest.utils

import com.apps.sancorp.ghananewsdigest.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.util.Calendar

class TimeUtilsTest : AppTest() {

    @Test
    fun feedDatesInEachFormGiveTheirInstant() {
        val instant = 1748945700000L // 3 Jun 2025 10:15 UTC
        // Offsets are applied: 12:15 at +0200 and 11:15:00.250 at +01:00 both come to 10:15 UTC,
        // and the extra 250 ms is expected to be dropped.
        listOf("Tue, 03 Jun 2025 10:15:00 GMT", "Tue, 03 Jun 2025 10:15:00 +0000", "Mon, 3 Jun 2025 12:15:00 +0200",
                " 03 Jun 2025 10:15 GMT", "2025-06-03T10:15:00Z", "2025-06-03T11:15:00.250+01:00").forEach {
            // The form itself is the assertion message, so a failure names it.
            assertEquals(it, instant, TimeUtils.convert(it))
        }
        val before = Calendar.getInstance().timeInMillis
        val unread = TimeUtils.convert("yesterday morning") // falls back to the current time
        assertTrue(unread in before..Calendar.getInstance().timeInMillis)
    }

    @Test
    fun timeLineAndDaysSinceLastSeen() {
        val now = Calendar.getInstance().timeInMillis
        val minute = 60_000L
        // Each offset sits just past its boundary: 65 s reads as 1 min, 305 s as 5 mins, 61 min as
        // 1 hr, 181 min as 3 hrs, and 30 hours as yesterday.
        assertEquals(listOf("just now", "1 min ago", "5 mins ago", "1 hr ago", "3 hrs ago", "yesterday"),
                listOf(30_000L, minute + 5000, 5 * minute + 5000, 61 * minute, 181 * minute, 30 * 60 * minute).map { TimeUtils.convertLongToTime(now - it) })
        assertEquals("15 Jun 2020", TimeUtils.convertLongToTime(1592222400000L)) // noon UTC
        assertEquals("", TimeUtils.convertLongToTime(null))
        // ReminderService reminds after more than 15 days away
        assertEquals(16L, TimeUtils.getTimeRemaining(now, now - 16 * 24 * 60 * minute))
        // Exactly 16 days gives 16 and one minute less gives 15, so part days are dropped.
        assertEquals(15L, TimeUtils.getTimeRemaining(now, now - (16 * 24 * 60 - 1) * minute))
    }
}
