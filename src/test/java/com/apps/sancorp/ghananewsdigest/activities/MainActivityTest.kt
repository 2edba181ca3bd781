/*
 * Starts MainActivity, which runs three feed parsers, and checks what they log under the feedtest
 * tag with progress lines filtered out. Five lines must remain: the four fixed messages plus one
 * parser date in epoch milliseconds. StandIn must have served /rss three times, once for each
 * parser.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.apps.sancorp.ghananewsdigest.AppTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.shadows.ShadowLog
import standin.StandIn

class MainActivityTest : AppTest() {

    @Test
    fun parsesTheFeedThreeWays() {
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val logs = { ShadowLog.getLogsForTag("feedtest").map { it.msg }.filterNot { it.startsWith("progress") } }
        waitFor("the three parsers") { logs().size == 5 }
        assertEquals(listOf("feed 10", "loaded 10", "preload", "size 10"), logs().filterNot { it.startsWith("rssparser date ") }.sorted())
        // the newest served articles are an hour old
        val age = System.currentTimeMillis() - logs().single { it.startsWith("rssparser date ") }.substringAfterLast(' ').toLong()
        // The range is 3,600,000 ms (one hour) plus up to 300,000 ms, which allows five minutes
        // for serving and running.
        assertTrue("age $age", age in 3_600_000L..3_900_000L)
        assertEquals(3, StandIn.received("/rss").size)
    }
}
