/*
 * Turns JSON objects parsed with Klaxon into app model lists: favourite category keys, channels
 * with their category feeds, article feeds from two differently shaped sources, trending tags and
 * channel changes. Each method reads one top-level array and builds a fresh ArrayList in a single
 * pass. No state is kept between calls, so the methods can be called in any order. A missing
 * array, a non-numeric id, or a field of the wrong type makes a method throw instead of returning
 * a partial list.
 */
package com.apps.sancorp.ghananewsdigest.utils

import com.beust.klaxon.JsonArray
import com.beust.klaxon.JsonObject

import org.json.JSONException

import java.util.Calendar

object JSONUtils {

    @Throws(JSONException::class)
    fun getArticleImage(json: JsonObject): String {
        return wrapCast(json.string("image"))
    }

    @Throws(JSONException::class)
    fun getFavouriteCategories(json: JsonArray<String>?): ArrayList<String> {
        return arrayListOf<String>().apply {
            if (json == null)
                return@apply

            for (i in 0 until json.size) {
                add("category_${json[i].toLowerCase().trim()}")
            }
        }
    }

    /**
     * Reads the "sources" array. Each channel gets its categories with a "Home" entry at index 0
     * that points to the channel's own feedURL. When hasCategory is true, the channel's "category"
     * string is passed as an extra argument. The "id" and "parser" strings are parsed with toInt,
     * so a non-numeric value throws NumberFormatException.
     */
    fun getChannelWithCategories(json: JsonObject, hasCategory: Boolean = false): ArrayList<Channel> {
        return arrayListOf<Channel>().apply {
            val array = json["sources"] as JsonArray<JsonObject>

            for (i in 0 until array.size) {
                val channel = array[i]
                val categories = arrayListOf<Categories>()
                val categoriesArray = channel["categories"] as JsonArray<JsonObject>

                categoriesArray.forEach {
                    categories.add(Categories(wrapCast(it.string("name")), wrapCast(it.string("feedURL"))))
                }

                // Inserted after the loop so that "Home" stays first, ahead of the listed
                // categories.
                categories.add(0, Categories("Home", wrapCast(channel.string("feedURL"))))

                if (hasCategory){
                    add(Channel(

                            wrapCast(channel.string("id")).toInt(),
                            wrapCast(channel.string("name")),
                            wrapCast(channel.string("pic")),
                            wrapCast(channel.string("siteURL")),
                            wrapCast(channel.string("feedURL")),
                            wrapCast(channel.string("parser")).toInt(),
                            categories,
                            wrapCast(channel.string("category"))))
                }else{
                    add(Channel(
                            wrapCast(channel.string("id")).toInt(),
                            wrapCast(channel.string("name")),
                            wrapCast(channel.string("pic")),
                            wrapCast(channel.string("siteURL")),
                            wrapCast(channel.string("feedURL")),
                            wrapCast(channel.string("parser")).toInt(),
                            categories))
                }
            }
        }
    }

    /**
     * Reads the "articles" array. The value LZString.compress gives for "link" serves as the first
     * DigestFeed field and as the first field of every tag. Each string in the article's
     * "categories" becomes one tag. The image argument is always an empty string.
     */
    fun getNodeFeed(json: JsonObject, channelId:Int, category: String): ArrayList<DigestFeed> {
        return arrayListOf<DigestFeed>().apply {
            val array = json["articles"] as JsonArray<JsonObject>
            var digestFeed: DigestFeed

            for (i in 0 until array.size) {

                val feed = array[i]
                val tags = arrayListOf<Tags>()
                val categoriesArray = feed["categories"] as JsonArray<String>
                // The same value is shared by the feed and its tags, so they pair up by this key.
                val feedlink = LZString.compress(feed.string("link"))


                categoriesArray.forEach {
                    tags.add(Tags(feedlink, it))
                }

                var title = wrapCast(feed.string("title"))
                // A null "description" becomes an empty string, and only non-null text goes
                // through cleanArticleDescription.
                var description = if (feed.string("description") != null)  cleanArticleDescription(wrapCast(feed.string("description"))) else ""

                // For channel 11 only, hyphens in the title and description become spaces, so
                // "breaking-news" reads "breaking news".
                if (channelId == 11) {
                    description = description.replace("-", " ")
                    title = title.replace("-", " ")
                }

                digestFeed = DigestFeed(

                        feedlink,

                        channelId,

                        title,

                        wrapCast(feed.string("author")),

                        wrapCast(feed.string("link")),

                        // a missing date or one of exactly 0 falls back to the current time
                        if ((feed.long("date") ?: 0L) != 0L) feed.long("date") as Long else Calendar.getInstance().timeInMillis,

                        description,

                        "",

                        wrapCast(feed.string("content")),

                        category,

                        tags = tags)
                add(digestFeed)
            }
        }
    }

    /**
     * Same walk over "articles" as getNodeFeed, but no tags are built, the image comes from
     * "image", and the title and description are not cleaned or rewritten.
     */
    fun getGnewsFeed(json: JsonObject, channelId:Int, category: String): ArrayList<DigestFeed> {
        return arrayListOf<DigestFeed>().apply {
            val array = json["articles"] as JsonArray<JsonObject>
            var digestFeed: DigestFeed

            for (i in 0 until array.size) {

                val feed = array[i]
                val feedlink = LZString.compress(feed.string("link"))

                digestFeed = DigestFeed(

                        feedlink,

                        channelId,

                        wrapCast(feed.string("title")),

                        wrapCast(feed.string("author")),

                        wrapCast(feed.string("link")),

                        // a missing date or one of exactly 0 falls back to the current time
                        if ((feed.long("date") ?: 0L) != 0L) feed.long("date") as Long else Calendar.getInstance().timeInMillis,

                        if (feed.string("author") != null)  wrapCast(feed.string("author")) else "",

                        wrapCast(feed.string("image")),

                        wrapCast(feed.string("content")),

                        category)


                add(digestFeed)
            }
        }
    }

    /**
     * Every entry gets the constant "Tag" as its first field, with the "tag" string as its second.
     */
    @Throws(JSONException::class)
    fun getTrendingTopics(json: JsonObject): ArrayList<Tags> {
        return arrayListOf<Tags>().apply {
            val array = json["tags"] as JsonArray<JsonObject>
            for (tag in array) {
                add(Tags("Tag", wrapCast(tag.string("tag"))))
            }
        }
    }

    /**
     * Both "channel_id" and "change_type" are read as strings and parsed with toInt, so a
     * non-numeric value throws.
     */
    @Throws(JSONException::class)
    fun getChanges(json: JsonObject): ArrayList<Changes> {
        return arrayListOf<Changes>().apply {
            val array = json["changes"] as JsonArray<JsonObject>
            for (change in array) {
                add(Changes(wrapCast(change.string("channel_id")).toInt(), wrapCast(change.string("change_type")).toInt()))
            }
        }
    }
}
