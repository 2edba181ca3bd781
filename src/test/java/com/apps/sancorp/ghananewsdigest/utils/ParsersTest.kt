/*
 * Serves one XML file from a JDK HttpServer on a loopback port and feeds it through four parsing
 * paths: the rssParser Parser task, anotherRSS RssParser, PkRSS, and a JSON reply from a readrss
 * endpoint read by JSONUtils. Each path's converter must produce the expected DigestFeeds. The
 * paths differ in where the image comes from, in whether the id is the guid's number or
 * LZString.compress of the link, and in what content is kept. The server lives in the companion
 * object, so it starts once, when the class is first used, and stops after the last test.
 */
package com.apps.sancorp.ghananewsdigest.utils

import com.apps.sancorp.ghananewsdigest.AppTest
import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import com.apps.sancorp.ghananewsdigest.rssParser.Parser
import com.apps.sancorp.ghananewsdigest.rssParser.RssArticle
import com.github.kittinunf.fuel.Fuel
import com.pkmmte.pkrss.Article
import com.pkmmte.pkrss.Callback
import com.pkmmte.pkrss.PkRSS
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import org.junit.AfterClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import java.net.InetAddress
import java.net.InetSocketAddress

/** One feed (src/test/resources/feeds/parsers.xml) through each parser family and its converter to DigestFeed. */
class ParsersTest : AppTest() {

    /**
     * The server binds port 0, so the system picks a free port, and the URL is built from the port
     * actually bound.
     */
    private val url = "http://localhost:${server.address.port}/feed"
    private val images = "https://feeds.standin.example/images"
    private val link1 = "https://feeds.standin.example/articles/101"
    private val link2 = "https://feeds.standin.example/articles/102"
    private val title1 = "Parliament approves funding for regional roads"
    private val title2 = "Cedi steadies against the dollar"
    private val date1 = 1748945700000L // Tue, 03 Jun 2025 10:15:00 GMT
    /**
     * date2 is 7,200,000 ms, that is two hours, before date1.
     */
    private val date2 = 1748938500000L // Tue, 03 Jun 2025 08:15:00 +0000
    private val text1 = "Parliament approved a budget."
    private val text2 = "The cedi held its ground."
    /**
     * The body expected for the first item: its image paragraph followed by its text.
     */
    private val content1 = "<p><img src=\"$images/article-101.png\" alt=\"\"/></p><p>$text1</p>"
    private fun tags(id: String) = arrayListOf(Tags(id, "Parliament"), Tags(id, "Roads"))

    @Test
    fun rssParserTakesTheContentImageAndTheGuidNumber() {
        // Set from the callback; waitFor polls until it is non-null.
        var parsed: ArrayList<RssArticle>? = null
        Parser().apply {
            execute(url)
            onFinish(object : Parser.OnTaskCompleted {
                override fun onTaskCompleted(articles: ArrayList<RssArticle>) { parsed = articles }
                override fun onError() {}
            })
        }
        waitFor("the parsed feed") { parsed != null }
        // The category is passed with surrounding spaces and expected back as "Home", so convert
        // trims it; 5 is the channel id stored in each result.
        val feeds = parsed!!.convert(5, " Home ")
        assertEquals(listOf(
                DigestFeed("1015", 5, title1, "Kofi Boateng", link1, date1, text1, "$images/article-101.png", content1, "Home", tags = tags("1015")),
                // no content: image and content from the description; no number in the guid: the id is the compressed link
                DigestFeed(LZString.compress(link2), 5, title2, "", link2, date2, text2, "$images/article-102.png", text2, "Home")), feeds)
    }

    @Test
    fun anotherRssTakesMediaImagesElseTheContentsImage() {
        // parse() is treated as synchronous here, so the feed is read at once without waiting.
        val feeds = RssParser(url).apply { parse() }.feed.convert(5, "Home")
        // Unlike Parser, this path takes the second item's image from its media thumbnail rather
        // than from the description.
        assertEquals(listOf(
                DigestFeed("1015", 5, title1, "Kofi Boateng", link1, date1, text1, "$images/article-101.png", content1, "Home", tags = tags("1015")),
                DigestFeed(LZString.compress(link2), 5, title2, "", link2, date2, text2, "$images/thumb-102.png", text2, "Home")), feeds)
    }

    @Test
    fun pkRssTakesEnclosureAndThumbnailImages() {
        var loaded: List<Article>? = null
        // skipCache makes PkRSS fetch from the server instead of reusing an earlier load. async()
        // delivers OnLoaded later, which is why the test waits.
        PkRSS.with(app).load(url).page(1).skipCache().callback(object : Callback {
            override fun OnPreLoad() {}
            override fun OnLoaded(newArticles: List<Article>) { loaded = newArticles }
            override fun OnLoadFailed() {}
        }).async()
        waitFor("the loaded feed") { loaded != null }
        val feeds = loaded!!.convertArticle(5, "Home")
        // The first item's image is the enclosure's .jpg, not the .png in the content.
        assertEquals(DigestFeed("1015", 5, title1, "Kofi Boateng", link1, date1, text1, "$images/article-101.jpg", content1, "Home", tags = tags("1015")), feeds[0])
        // The second id is blanked before comparing, so this assertion checks every field except
        // that id.
        assertEquals(DigestFeed("", 5, title2, "", link2, date2, text2, "$images/thumb-102.png", text2, "Home"), feeds[1].copy(id = ""))
    }

    @Test
    fun readRssRepliesBecomeNodeFeedsKeyedByTheCompressedLink() {
        // The third part of Fuel's triple is the Result, and get() throws if the request failed.
        val (_, _, reply) = Fuel.post("https://feed-reader.example/readrss").header(mapOf("Content-Type" to "application/json"))
                .body(JSONObject().put("url", url).toString()).responseString()
        val feeds = JSONUtils.getNodeFeed(reply.get().toJsonObject()!!, 5, "Home")
        val id1 = LZString.compress(link1)
        // Node feeds key both items by the compressed link and carry no image, and the second item
        // has empty content.
        assertEquals(listOf(
                DigestFeed(id1, 5, title1, "Kofi Boateng", link1, date1, text1, "", content1, "Home", tags = tags(id1)),
                DigestFeed(LZString.compress(link2), 5, title2, "", link2, date2, text2, "", "", "Home")), feeds)

        // an article without a date is dated when it is read
        val undated = """{"articles":[{"title":"$title1","link":"$link1","categories":[]}]}""".toJsonObject()!!
        // now is taken before parsing, so a pubDate at or after it shows the date was set during
        // the call.
        val now = System.currentTimeMillis()
        assertTrue(JSONUtils.getNodeFeed(undated, 5, "Home").single().pubDate >= now)
        assertTrue(JSONUtils.getGnewsFeed(undated, 5, "Home").single().pubDate >= now)
    }

    companion object {
        /**
         * A backlog of 0 lets the system choose its default.
         */
        private val server: HttpServer = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            val xml = ParsersTest::class.java.getResource("/feeds/parsers.xml")!!.readBytes()
            // Every request to /feed gets the same bytes with their exact length; use closes the
            // body, which ends the exchange.
            createContext("/feed") { it.sendResponseHeaders(200, xml.size.toLong()); it.responseBody.use { out -> out.write(xml) } }
            start()
        }

        /**
         * stop(0) shuts the server down without waiting for open exchanges.
         */
        @AfterClass
        @JvmStatic
        fun stopFeed() = server.stop(0)
    }
}
