/*
 * Names the offline storage database, its tables and their columns as string constants. They sit
 * in the companion object of an abstract class that implements BaseColumns, so callers reach them
 * as DatabaseVariables.TABLE_ARTICLES and so on. The class is only a namespace for these
 * constants.
 */
package com.apps.sancorp.ghananewsdigest.offline

import android.provider.BaseColumns

class DatabaseInfo {

    /**
     * Callers never create an instance; they reach every constant through
     * DatabaseInfo.DatabaseVariables.
     */
    abstract class DatabaseVariables : BaseColumns {
        companion object {
            /*
            * Constants for identifying table and columns
            * */
            const val TABLE_ARTICLES = "table_articles"
            /**
             * These strings are the table names on disk, so renaming one leaves any rows already
             * stored under the old name unreachable.
             */
            const val TABLE_CHANNELS = "table_channels"
            const val TABLE_CHANNELS_CATEGORIES = "table_channel_categories"
            const val TABLE_READ_ARTICLES = "table_read_articles"
            const val TABLE_SAVED_ARTICLES = "table_saved_articles"
            const val TABLE_SAVED_CHANNELS = "table_saved_channels"
            const val TABLE_SAVED_CHANNEL_CATEGORIES = "table_saved_channel_categories"
            const val TABLE_SAVED_SUBSCRIPTIONS = "table_saved_subscriptions"
            const val TABLE_ARTICLE_TAGS = "table_article_tags"
            const val TABLE_PARSED_ARTICLES = "table_parsed_articles"

            //DATABASE NAME
            const val DATABASE_NAME = "offline_storage"

            //ARTICLES
            const val ID = "id"
            const val LOAD_URL = "load_url"
            const val CATEGORY = "category"
            const val PUB_DATE = "pub_date"
            const val ARTICLE_ID = "article_id"
            const val LINK = "link"
            const val IMAGE = "image"
            const val TITLE = "title"
            /**
             * This holds the same column string as PARSER, so both constants address one column.
             */
            const val CHANNEL_NAME = "parser"
            const val CHANNEL_IMAGE = "channel_image"
            const val AUTHOR = "author"
            const val CONTENT = "content"
            const val TAG = "tag"
            const val DESCRIPTION = "description"

            //CHANNELS
            const val CHANNEL_ID = "channel_id"
            /**
             * The channel columns reuse plain names such as "name" and "pic", so the table name
             * must tell them apart from the article columns.
             */
            const val NAME = "name"
            const val PIC = "pic"
            const val SITE_URL = "site_url"
            const val FEED_URL = "feed_url"

            /**
             * This is equal to CHANNEL_NAME, so code that reads either constant gets the same
             * column.
             */
            const val PARSER = "parser"
        }


    }

}
