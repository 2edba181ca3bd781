/*
 * Keeps news articles, their read, saved, parsed and tag marks, channels with their category
 * feeds, and subscription names in a local SQLite database named offline_storage. Most methods
 * take a helper as dbo and open its readable or writable database for one call, then close it with
 * use; the overridden getters take an extra reference, so each close releases only that call's
 * share. Articles are stored by id, and read, saved, parsed and tag marks live in side tables
 * keyed by article id. Channels and their category feeds come in two parallel table pairs, plain
 * and saved, picked by an isSaved flag. Writers mostly check for an existing row before inserting,
 * so callers can pass whole lists again without making duplicates.
 */
package com.apps.sancorp.ghananewsdigest.offline

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import com.apps.sancorp.ghananewsdigest.utils.Categories
import com.apps.sancorp.ghananewsdigest.utils.Channel
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.SavedArticle
import com.apps.sancorp.ghananewsdigest.utils.Tags
import com.apps.sancorp.ghananewsdigest.utils.doQuery
import com.apps.sancorp.ghananewsdigest.utils.getBool
import com.apps.sancorp.ghananewsdigest.utils.getDate
import com.apps.sancorp.ghananewsdigest.utils.getInteger
import com.apps.sancorp.ghananewsdigest.utils.getText
import com.apps.sancorp.ghananewsdigest.utils.trimTo
import java.util.ArrayList
import java.util.Calendar

/**
 * Opens offline_storage at version database_version, and onCreate builds every table the first
 * time the file is created.
 */
class DatabaseOperations(context: Context): SQLiteOpenHelper(context, "offline_storage", null,
                                                             database_version) {
    companion object{
        /**
         * SQLiteOpenHelper runs onUpgrade only when this number rises above the version stored in
         * the database file.
         */
        private val database_version = 1
    }
    private var instance: DatabaseOperations? = null

    @Synchronized
    fun getInstance(context: Context): DatabaseOperations {
        if (instance == null) instance = DatabaseOperations(context)
        return instance as DatabaseOperations
    }
    // The methods close what they get (use {}), so each hand-out takes its own reference: the close
    // releases it and the database stays open for other threads using this helper.
    override fun getReadableDatabase(): SQLiteDatabase = super.getReadableDatabase().apply { acquireReference() }
    override fun getWritableDatabase(): SQLiteDatabase = super.getWritableDatabase().apply { acquireReference() }
    /**
     * Runs once, when offline_storage does not exist yet. The parameter is nullable in this
     * signature, so each statement is skipped on null. Tables refer to each other only by ids
     * matched in code, with no foreign keys.
     */
    override fun onCreate(sqLiteDatabase: SQLiteDatabase?) {
        // Articles are keyed by their text id. getOldArticles compares pub_date against a
        // millisecond cutoff, and 0 there stands for an article with no date.
        sqLiteDatabase?.execSQL("CREATE TABLE table_articles(" +
                    "id TEXT PRIMARY KEY," +
                    "title TEXT," +
                    "channel_id INTEGER," +
                    "author TEXT," +
                    "link TEXT," +
                    "pub_date LONG," +
                    "description TEXT," +
                    "category TEXT," +
                    "image TEXT," +
                    "content TEXT);")

        // One row per read article id; the primary key keeps marking the same article twice down
        // to one row.
        sqLiteDatabase?.execSQL("CREATE TABLE table_read_articles(" +
                    "article_id TEXT PRIMARY KEY);"
        )

        // The autoincrement id gives save order, which getSavedArticleIds sorts on; article_id
        // itself has no unique constraint here.
        sqLiteDatabase?.execSQL("CREATE TABLE table_saved_articles("+
                    "id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL," +
                    "load_url INTEGER," +
                    "channel_image TEXT," +
                    "parser TEXT," +
                    "article_id TEXT);")
        // Same shape as table_read_articles: a row means the article id is marked as parsed.
        sqLiteDatabase?.execSQL("CREATE TABLE table_parsed_articles(" +
                    "article_id TEXT PRIMARY KEY" +
                    ");")
        // This table has no key, so repeated (article_id, tag) pairs are kept out only by the
        // hasTag check in setTags.
        sqLiteDatabase?.execSQL("CREATE TABLE table_article_tags(" +
                    "article_id TEXT," +
                    "tag TEXT" +
                    ");")
        // The key is (id, category), so one channel gets a separate row for each category it is
        // listed under, e.g. id 5 under two categories makes two rows.
        sqLiteDatabase?.execSQL("CREATE TABLE table_channels("+
                    "id INTEGER ," +
                    "name TEXT," +
                    "category TEXT," +
                    "pic TEXT," +
                    "site_url TEXT," +
                    "feed_url TEXT," +
                    "parser INTEGER," +
                    "PRIMARY KEY (id ,category));")

        // A channel's category feeds, keyed by channel and feed URL; id holds the list position
        // given by setCategories, and getCategories sorts on it.
        sqLiteDatabase?.execSQL("CREATE TABLE table_channel_categories(" +
                    "id INTEGER," +
                    "channel_id INTEGER," +
                    "name TEXT," +
                    "feed_url TEXT," +
                    "PRIMARY KEY (channel_id ,feed_url)" +
                    ");")

        // Saved channels have no category column and are keyed by id alone, so each channel is
        // stored once here.
        sqLiteDatabase?.execSQL("CREATE TABLE table_saved_channels("+
                    "id INTEGER PRIMARY KEY ," +
                    "name TEXT," +
                    "pic TEXT," +
                    "site_url TEXT," +
                    "feed_url TEXT," +
                    "parser INTEGER);")

        // Mirrors table_channel_categories for saved channels, with the same (channel_id,
        // feed_url) key.
        sqLiteDatabase?.execSQL("CREATE TABLE table_saved_channel_categories(" +
                    "id INTEGER ," +
                    "channel_id INTEGER," +
                    "name TEXT," +
                    "feed_url TEXT," +
                    "PRIMARY KEY (channel_id ,feed_url)" +
                    ");")

        // Subscription names, unique by name; the category and channel subscription readers split
        // them by substring.
        sqLiteDatabase?.execSQL("CREATE TABLE table_saved_subscriptions(" +
                    "name TEXT PRIMARY KEY" +
                    ");")

    }

    override fun onUpgrade(sqLiteDatabase: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
    }

    /**
     * Inserts each article whose id is not in table_articles yet, followed by its tags. Articles
     * already stored are skipped along with their tags. A null dbo throws NullPointerException at
     * the first article, but an empty list returns without touching it.
     */
    fun setArticles(dbo: DatabaseOperations?, articles:ArrayList<DigestFeed>) {
        for(article in articles){
            if(!dbo!!.hasLoadedArticle(dbo, article.id)){
                this.setArticle(dbo,article)
                if(article.tags != null) this.setTags(dbo, article.tags!!)
            }
        }
    }

    /**
     * Inserts one article row. SQLiteDatabase.insert reports a clash on the id primary key by
     * returning -1 rather than throwing, so an id that is already stored keeps its old row.
     */
    fun setArticle(dbo: DatabaseOperations?, article: DigestFeed) {
        val db = dbo?.writableDatabase
        val contentValues = getContentValuesForArticle(article)

        db.use { database ->
            database?.insert("table_articles", null, contentValues)
        }
    }

    /**
     * Filters by link, then stores the survivors by id. For example, with three incoming articles
     * whose first link is already stored, two are returned and handed to setArticles. One of those
     * two whose id already exists is still returned but not inserted again.
     */
    fun getNewArticles(dbo: DatabaseOperations?, articles:ArrayList<DigestFeed>): ArrayList<DigestFeed>{
        val newArticles = ArrayList<DigestFeed>()
        for(article in articles){
            if(!this.isLinkSaved(dbo, article.link)) newArticles.add(article)
        }

        if(newArticles.isNotEmpty()) dbo?.setArticles(dbo,newArticles)
        return newArticles
    }

    /**
     * Keys match the table_articles columns; read status and tags are not columns here and go to
     * their own tables.
     */
    private fun getContentValuesForArticle(_article:DigestFeed): ContentValues {
        val values = ContentValues()
        values.put("id", _article.id)
        values.put("channel_id", _article.channelId)
        values.put("category", _article.category)
        values.put("title", _article.title)
        values.put("author", _article.author)
        values.put("link", _article.link)
        values.put("pub_date", _article.pubDate)
        values.put("description", _article.description)
        values.put("image", _article.image)
        values.put("content", _article.content)

        return values
    }

    /**
     * Builds an article from the cursor's current row. For each row it runs two more queries, one
     * for the read mark and one for the tags, so reading n rows costs 2n extra lookups. A null
     * cursor gives null.
     */
    private fun getArticleFromCursor(cursor:Cursor?,dbo: DatabaseOperations?):DigestFeed? {
        var article: DigestFeed? = null
        if (cursor != null) article = DigestFeed(
            cursor.getText("id"),
            cursor.getInteger("channel_id"),
            cursor.getText("title"),
            cursor.getText("author"),
            cursor.getText("link"),
            cursor.getDate("pub_date"),
            cursor.getText("description").trimTo(),
            cursor.getText("image"),
            cursor.getText("content"),
            cursor.getText("category"),
            dbo?.isArticleRead(dbo,cursor.getText("id")),
            dbo?.getTags(dbo,cursor.getText("id"))
        )
        return article
    }

    /**
     * True when any table_articles row has this id; the cursor is only counted and never read.
     */
    private fun hasLoadedArticle(dbo: DatabaseOperations?, id: String?): Boolean{
        val db  = dbo?.readableDatabase
        var hasloaded = false

        db.use { database ->
            database?.doQuery("table_articles", selection = "id = ?",
                selectionArgs = arrayOf(id))?.use { cursor ->
                if(cursor.count > 0) hasloaded = true
            }
        }

        return hasloaded
    }

    /**
     * Sets the image column of the article with this id. SQLite accepts == as equality, and when
     * no row matches, update changes nothing.
     */
    fun updateArticleImage(dbo: DatabaseOperations?, image:String, id:String?) {
        val db = dbo?.writableDatabase

        db?.use { database ->
            val contentValues = ContentValues()
            contentValues.put("image",image)

            database.update("table_articles",contentValues,"id == ?",
                       arrayOf(id)
            )
        }
    }

    /**
     * Replaces the content column of the article with this id; with no match the table stays as it
     * was.
     */
    fun updateArticleContent(dbo: DatabaseOperations?, content:String, id:String?) {
        val db = dbo?.writableDatabase

        db.use { database ->
            val contentValues = ContentValues()
            contentValues.put("content",content)

            database?.update("table_articles",contentValues,
                       "id == ?", arrayOf(id)
            )
        }
    }

    /**
     * Returns one page of up to 10 articles for a channel and category, newest first. The limit
     * string is SQLite's offset,count form: page 2 gives "20,10", which skips 20 rows and returns
     * rows 21 to 30. A page past the end gives an empty list.
     */
    fun getArticles(dbo: DatabaseOperations?, channelId: Int, category: String, page:Int = 0):
            ArrayList<DigestFeed> {
        val db = dbo?.readableDatabase
        val articles = ArrayList<DigestFeed>()

        db.use { database ->
            // The cursor is closed after the page is read, then the database reference is released
            database?.doQuery("table_articles", selection = "category = ? AND "+
                    "channel_id = ?", selectionArgs = arrayOf(category,channelId.toString()),
                orderBy = "pub_date DESC", limit = "${page*10},10"
            )?.use { cursor ->
                if (cursor.count > 0) {
                    // The cursor starts before the first row, so moveToFirst is needed before the
                    // do-while reads each row once; the count check keeps an empty cursor from
                    // being read.
                    cursor.moveToFirst()
                    do {
                        val article = this.getArticleFromCursor(cursor, dbo)
                        if (article != null)  articles.add(article)
                    } while (cursor.moveToNext())
                }
            }
        }

        return articles
    }

    /**
     * Removes only the table_articles row; read, saved, parsed and tag rows for the same id stay.
     */
    fun deleteArticle(dbo: DatabaseOperations?, id: String?) {
        val db = dbo?.writableDatabase
        db.use { database ->
            database?.delete("table_articles","id = ?",arrayOf(id))
        }
    }

    /**
     * Returns a channel's articles dated more than a week before now, oldest first. Rows with
     * pub_date 0 are left out. Selection arguments are strings, so both the channel id and the
     * cutoff are passed as decimal text.
     */
    fun getOldArticles(dbo: DatabaseOperations?, channelId: String): ArrayList<DigestFeed> {
        val cal = Calendar.getInstance()
        // Moves the calendar back seven days from now; the cutoff is that moment in milliseconds
        // since the epoch.
        cal.add(Calendar.WEEK_OF_YEAR, -1)
        val lastWeekDate = cal.timeInMillis

        val articles = ArrayList<DigestFeed>()
        val db = dbo?.readableDatabase
        db?.use { database ->
            database.doQuery("table_articles", selection = "channel_id = ? AND "+
                    "pub_date < ? AND pub_date != 0",
                selectionArgs = arrayOf(channelId,lastWeekDate.toString()),
                orderBy = "pub_date ASC"
            ).use { cursor ->
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    do {
                        val article = this.getArticleFromCursor(cursor, dbo)
                        if (article != null)  articles.add(article)
                    } while (cursor.moveToNext())
                }
            }
        }

        return articles
    }



    /***************************************** Saved Articles Methods **********************************/
    fun getSavedArticles(dbo: DatabaseOperations?): ArrayList<DigestFeed> {
        // Returns an empty list when dbo is null or nothing is saved. Each saved id costs one
        // getArticle query, plus that article's read and tag lookups.
        val articles = ArrayList<DigestFeed>()

        if(dbo != null){
            // Ids come back most recently saved first, so the list keeps that order. A saved id
            // with no row left in table_articles is skipped.
            val savedArticles = dbo.getSavedArticleIds(dbo)
            if(savedArticles.isNotEmpty()){
                for(article in savedArticles){
                    val savedArticle = this.getArticle(dbo, article)
                    if (savedArticle != null) articles.add(savedArticle)
                }
            }
        }

        return articles
    }

    /**
     * Returns the article_id of every saved row, newest save first because the autoincrement id
     * grows with each insert. An article saved twice appears twice.
     */
    fun getSavedArticleIds(dbo: DatabaseOperations?):ArrayList<String> {
        val ids = ArrayList<String>()

        val db  = dbo?.readableDatabase
        db?.doQuery("table_saved_articles", orderBy = "id DESC")?.use{ cursor ->
            if(cursor.count > 0){
                cursor.moveToFirst()

                do{
                    ids.add(cursor.getText("article_id"))
                }while (cursor.moveToNext())
            }
        }

        return ids
    }

    /**
     * The id is the primary key, so at most one row matches; with no match, or a null dbo, the
     * result is null.
     */
    fun getArticle(dbo: DatabaseOperations?, id: String): DigestFeed?{
        var article: DigestFeed? = null
        dbo?.readableDatabase?.use { db ->
            db.doQuery("table_articles",
                selection = "id = ?",
                selectionArgs = arrayOf(id)
            ).use { cursor ->
                if (cursor.count > 0) {
                    cursor.moveToFirst()
                    do {
                        article = this.getArticleFromCursor(cursor,dbo)
                    } while (cursor.moveToNext())
                }
            }
        }

        return article
    }

    /**
     * article_id is not unique in table_saved_articles, so when several rows match, the loop keeps
     * the last one read. With no match the result is null.
     */
    fun getSavedArticle(dbo: DatabaseOperations?, id: String): SavedArticle?{
        var article:SavedArticle? = null
        val db = dbo?.readableDatabase
        db.use { database ->
            database?.doQuery("table_saved_articles",
                selection = "article_id = ?", selectionArgs = arrayOf(id))?.use { cursor ->
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    do{
                        article = this.getSavedArticleFromCursor(cursor)
                    }while (cursor.moveToNext())
                }
            }
        }

        return article
    }

    /**
     * The parser column is read into the second SavedArticle argument; saveArticle fills that
     * column from channelName. A null cursor gives null.
     */
    private fun getSavedArticleFromCursor(cursor: Cursor?): SavedArticle? {
        var savedArticle: SavedArticle? = null
        if(cursor != null) savedArticle = SavedArticle(
            cursor.getText("article_id"),
            cursor.getText("parser"),
            cursor.getText("channel_image"),
            cursor.getBool("load_url")
        )
        return savedArticle
    }

    /**
     * Routes to readArticle or unreadArticle, which each get their own database reference; the
     * writable database opened here is released when the block ends.
     */
    fun articleReadStatus(dbo: DatabaseOperations?, hasRead: Boolean, id: String?) {
        val db = dbo?.writableDatabase
        db.use {
            if(hasRead) this.readArticle(dbo, id)
            else this.unreadArticle(dbo, id)
        }
    }

    /**
     * Inserts the read mark. A second insert for the same id clashes with the primary key, and
     * insert returns -1 rather than throwing, so the single row stays.
     */
    private fun readArticle(dbo: DatabaseOperations?, id: String?) {
        dbo?.writableDatabase?.use { db ->
            val contentValues = ContentValues()
            contentValues.put("article_id", id)
            db.insert("table_read_articles", null, contentValues)
        }
    }

    /**
     * Deletes the read mark for this id; any exception is swallowed, so a failure leaves the mark
     * in place without telling the caller.
     */
    fun unreadArticle(dbo: DatabaseOperations?, id: String?) {
        try{
            dbo?.writableDatabase?.use { db ->
                db.delete("table_read_articles",
                    "article_id = ?", arrayOf(id)
                )
            }
        }catch (e:Exception){}
    }

    /**
     * isBookmarked is the current state, so the call toggles it: true deletes every saved row for
     * the article's id, false inserts a new saved row.
     */
    fun updateArticleSavedStatus(dbo: DatabaseOperations?, savedArticle: SavedArticle?, isBookmarked: Boolean) {
        if(isBookmarked) deleteSavedArticle(dbo,savedArticle?.articleId)
        else saveArticle(dbo, savedArticle)
    }

    /**
     * Copies the article id, channel image, channel name (stored under parser) and load flag into
     * one new table_saved_articles row.
     */
    private fun saveArticle(dbo: DatabaseOperations?, savedArticle: SavedArticle?) {
        dbo?.writableDatabase?.use { db ->
            val contentValues = ContentValues()
            savedArticle?.let {
                contentValues.put("article_id", it.articleId)
                contentValues.put("channel_image", it.channelImage)
                contentValues.put("parser", it.channelName)
                contentValues.put("load_url", it.loadURL)
            }
            db.insert("table_saved_articles", null, contentValues)
        }
    }

    /**
     * Deletes every saved row carrying this article id, so duplicates made by repeated saves go
     * together.
     */
    private fun deleteSavedArticle(dbo: DatabaseOperations?, id: String?) {
        dbo?.writableDatabase?.use { db ->
            db.delete("table_saved_articles",
                "article_id = ?", arrayOf(id)
            )
        }
    }

    /**
     * True inserts the parsed mark and false deletes it; each branch opens its own writable
     * database.
     */
    fun updateParseStatus(dbo: DatabaseOperations?, setParsed:Boolean, id: String?) {
        if(setParsed) parseArticle(dbo, id)
        else removeParse(dbo, id)
    }

    /**
     * The parsed table's primary key keeps one row per id; insert returns -1 on a repeat instead
     * of throwing.
     */
    private fun parseArticle(dbo: DatabaseOperations?, id: String?) {
        dbo?.writableDatabase?.use { db ->
            val contentValues = ContentValues()
            contentValues.put("article_id", id)
            db.insert("table_parsed_articles", null, contentValues)
        }
    }

    private fun removeParse(dbo: DatabaseOperations?, id: String?) {
        dbo?.writableDatabase?.use { db ->
            db.delete("table_parsed_articles",
                "article_id = ?", arrayOf(id)
            )
        }

    }

    /**
     * True when any stored article has this exact link; getNewArticles uses this to tell new items
     * from known ones.
     */
    private fun isLinkSaved(dbo: DatabaseOperations?, link: String?): Boolean {
        var isLinkSaved = false

        val db  = dbo?.readableDatabase
        db.use { database ->
            database?.doQuery("table_articles", selection = "link = ?",
                selectionArgs = arrayOf(link)
            )?.use { cursor ->
                if(cursor.count > 0) isLinkSaved = true
            }
        }
        return isLinkSaved
    }

    /**
     * A null or empty id returns false before any query, and any exception during the query also
     * gives false.
     */
    fun isArticleBookmarked(dbo: DatabaseOperations?, id: String?): Boolean{
        var isArticleBookmarked = false
        val db  = dbo?.readableDatabase
        if(id.isNullOrEmpty()) return false
        try {
            db?.doQuery("table_saved_articles", selection = "article_id = ?",
                selectionArgs = arrayOf(id)
            )?.use { cursor ->
                if(cursor.count > 0) isArticleBookmarked = true
            }
        } catch (e: Exception) {
            return false
        }

        return isArticleBookmarked
    }

    /**
     * A null or empty id returns false; otherwise the result is true when a parsed mark exists for
     * the id.
     */
    fun isArticleParsed(dbo: DatabaseOperations?, id: String?): Boolean{
        var isArticleParsed = false
        val db  = dbo?.readableDatabase
        if(id.isNullOrEmpty()) return false
        db.use { database ->
            database?.doQuery("table_parsed_articles", selection = "article_id = ?",
                selectionArgs = arrayOf(id)
            )?.use { cursor ->
                if(cursor.count > 0) isArticleParsed = true
            }
        }

        return isArticleParsed
    }

    /**
     * Used by getArticleFromCursor for each article it builds; true when table_read_articles holds
     * the id.
     */
    private fun isArticleRead(dbo: DatabaseOperations?, id: String): Boolean{
        var hasRead = false
        val db  = dbo?.readableDatabase
        db.use { database ->
            database?.doQuery("table_read_articles", selection = "article_id = ?"
                , selectionArgs = arrayOf(id)
            )?.use { cursor ->
                if(cursor.count > 0) hasRead = true
            }
        }
        return hasRead
    }


    /**********************************************Tags methods******************************************/
    private fun setTags(dbo: DatabaseOperations?, tags: List<Tags>) {
        // Runs every hasTag check first and the inserts afterwards, so a tag already in the table
        // is not written again. Each new tag gets its own writable database.
        val newTags = arrayListOf<Tags>()
        for(tag in tags){
            if(!dbo!!.hasTag(dbo,tag)) newTags.add(tag)
        }

        for(newTag in newTags) this.setTag(dbo,newTag)
    }

    /**
     * Writes one (article_id, tag) row; because the table has no key, nothing at this level
     * rejects a repeated pair.
     */
    private fun setTag(dbo: DatabaseOperations?, tag: Tags) {
        val db = dbo?.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("article_id",tag.articleId)
        contentValues.put("tag",tag.tag)

        db?.use { database ->
            database.insert("table_article_tags",null, contentValues)
        }
    }

    /**
     * Maps the current cursor row to a Tags value from its two columns.
     */
    private fun getTagFromCursor(cursor: Cursor):Tags {
        return Tags(cursor.getText("article_id"),
                    cursor.getText("tag")
        )
    }

    /**
     * True when the exact (article_id, tag) pair is stored. A null articleId throws
     * NullPointerException at the !! before any query runs.
     */
    private fun hasTag(dbo: DatabaseOperations?, tag: Tags): Boolean{
        var hasTag = false
        val db  = dbo?.readableDatabase

        db.use { database ->
            val selectionArgs = arrayOf(tag.articleId!!, tag.tag)
            database?.doQuery("table_article_tags",
                selection = "article_id = ? AND tag = ?",
                selectionArgs = selectionArgs
            )?.use { cursor ->
                if(cursor.count > 0) hasTag = true
            }
        }

        return hasTag
    }

    /**
     * Returns every tag row for the article in the order SQLite returns them; an article with no
     * tags gives an empty list.
     */
    private fun getTags(dbo: DatabaseOperations?, articleId: String):ArrayList<Tags> {
        val tags = arrayListOf<Tags>()
        val db  = dbo?.readableDatabase
        db.use { database ->
            database?.doQuery("table_article_tags",
                selection = "article_id = ?", selectionArgs = arrayOf(articleId)
            )?.use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        tags.add(this.getTagFromCursor(cursor))
                    }while (cursor.moveToNext())
                }
            }
        }

        return tags
    }



    /**********************************************Channel Methods******************************************/
    fun setChannels(dbo: DatabaseOperations?, channels: List<Channel>, isSaved: Boolean = false, category: String = "") {
        // Inserts each channel not found by hasChannel into the plain or saved table. For plain
        // channels the category argument decides both the check and the stored category; saved
        // channels ignore it.
        for(channel in channels){
            val channelTable = if(isSaved) "table_saved_channels" else "table_channels"
            if(!dbo!!.hasChannel(dbo,channel.id, isSaved, category)) dbo.setChannel(dbo,channel,channelTable,isSaved, category)
        }
    }

    /**
     * Inserts the channel row into the given table, then passes its category list to setCategories
     * with the same isSaved flag. The categories are written even when the channel insert clashes
     * with an existing key.
     */
    fun setChannel(dbo: DatabaseOperations?, channel: Channel, table: String, isSaved: Boolean = false, category: String = "") {
        val db = dbo?.writableDatabase
        val contentValues = getContentValuesForChannel(channel, isSaved,category)
        db?.use { database ->
            database.insert(table, null, contentValues)
        }
        dbo?.setCategories(dbo, channel.categories, channel.id, isSaved)
    }

    /**
     * Saved channels are matched by id alone, and plain channels by id and category, matching each
     * table's key. For example, id 5 under sports is not found by a query for id 5 under politics.
     * Any exception gives false.
     */
    fun hasChannel(dbo: DatabaseOperations?, id: Int, isSaved: Boolean, category: String = ""): Boolean{
        var hasChannel = false
        val channelTable = if(isSaved) "table_saved_channels" else "table_channels"
        val selection = if(isSaved) "id = ?"
                        else "id = ? AND category = ?"

        val selectionArgs = if(isSaved) arrayOf(id.toString())
        else arrayOf(id.toString(),category)

        val db = dbo?.readableDatabase
        try {
            db.use { database ->
                database?.doQuery(channelTable, columns = arrayOf("id"),
                    selection = selection, selectionArgs = selectionArgs
                )?.use{ cursor ->
                    if(cursor.count > 0) hasChannel = true
                }
            }
        } catch (e: Exception) {
            return false
        }
        return hasChannel
    }
    /**
     * Looks for a case-insensitive name match in table_channels first and then in
     * table_saved_channels. A null dbo, and so no database, gives false.
     */
    fun hasChannel(dbo: DatabaseOperations?, name: String): Boolean{
        var hasChannel = false
        val db  = dbo?.readableDatabase ?: return hasChannel

        db.use { database ->
        //Query the channel table to see if we have a channel
        database.doQuery("table_channels",
            selection = "name = ? COLLATE NOCASE ", selectionArgs = arrayOf(name)
        ).use { cursor ->
            if(cursor.count > 0) {
                hasChannel = true
                // This only leaves the cursor's use block. The !hasChannel check below is what
                // skips the second query.
                return@use
            }
        }
            //Query the favorite channel table if no channel was found in the channel table
            if(!hasChannel){
                database.doQuery("table_saved_channels",
                    selection = "name = ? COLLATE NOCASE ", selectionArgs = arrayOf(name)
                ).use { cursor ->
                    if(cursor.count > 0) {
                        hasChannel = true
                    }
                }
            }
        }

        return hasChannel
    }
    /**
     * True when the channel id is among the saved channels; the id is passed as text.
     */
    fun isFavouriteChannel(dbo: DatabaseOperations?, channelId: Int): Boolean{
        var isFavouriteChannel = false
        val db  = dbo?.readableDatabase
        db.use { database ->
            database?.doQuery("table_saved_channels",
                selection = "id = ? ", selectionArgs = arrayOf(channelId.toString())
            )?.use { cursor ->
                if(cursor.count > 0) isFavouriteChannel = true
            }
        }

        return isFavouriteChannel
    }

    /**
     * Checks for a category row with this channel id and feed URL, the same pair as the table key,
     * in the plain or saved table picked by isSaved.
     */
    private fun hasChannelCategory(dbo: DatabaseOperations?, channelId: Int, isSaved: Boolean, feedURL: String?): Boolean{
        var hasChannelCategory = false

        val channelTable = if(isSaved) "table_saved_channel_categories" else "table_channel_categories"

        dbo?.readableDatabase?.use { db ->
        val query = db.doQuery(channelTable, columns = arrayOf("id"),
            selection = "channel_id = ? AND feed_url = ?"
            , selectionArgs = arrayOf(channelId.toString(),feedURL)
        )
        try {
            query.use { cursor ->
                if(cursor.count > 0) hasChannelCategory = true
            }
        } catch (e: Exception) {
            return false
        }}
        return hasChannelCategory
    }
    /**
     * category is written only for plain channels, because table_saved_channels has no category
     * column.
     */
    private fun getContentValuesForChannel(channel: Channel, isSaved: Boolean = false, category: String = ""): ContentValues {
        val values = ContentValues()

        values.put("id", channel.id)
        values.put("name", channel.name)
        values.put("pic", channel.pic)
        values.put("site_url", channel.siteURL)
        values.put("feed_url", channel.feedURL)
        values.put("parser", channel.parser)
        if(!isSaved) values.put("category", category)

        return values
    }

    /**
     * Builds a channel and loads its categories from the category table that matches isSaved, one
     * extra query per channel. A null dbo throws at the !!.
     */
    private fun getChannelFromCursor(cursor:Cursor, dbo:DatabaseOperations?, isSaved: Boolean = false):Channel {
        val channel = Channel(
            cursor.getInteger("id"),
            cursor.getText("name"),
            cursor.getText("pic"),
            cursor.getText("site_url"),
            cursor.getText("feed_url"),
            cursor.getInteger("parser"),
            dbo!!.getCategories(dbo,cursor.getInteger("id"),isSaved)
        )

        return channel
    }

    /**
     * An empty category returns all saved channels with their saved categories; any other value
     * returns the plain channels filed under that category, with categories from the plain table.
     */
    fun getChannels(dbo: DatabaseOperations?, category: String = ""):ArrayList<Channel> {
        val channels = arrayListOf<Channel>()

        val db  = dbo?.readableDatabase
        val selectedTable = if(category.isEmpty()) "table_saved_channels" else "table_channels"
        db?.use { database ->
            val query = if(category.isEmpty()) database.doQuery(selectedTable)
                        else database.doQuery(selectedTable, selection = "category = ?",
                selectionArgs = arrayOf(category)
            )

            query.use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        val channel = this.getChannelFromCursor(cursor,dbo, category.isEmpty())
                        channels.add(channel)
                    }while (cursor.moveToNext())
                }
            }
        }

        return channels
    }

    /**
     * Joins saved channel ids with commas, e.g. ids 3, 7 and 12 give "3,7,12"; with no saved
     * channels the result is an empty string.
     */
    fun getFavouriteChannelIds(dbo: DatabaseOperations?): String {
        val channelIDs = arrayListOf<Int>()
        dbo?.readableDatabase?.use { db ->
            db.doQuery("table_saved_channels", columns = arrayOf("id"))
            .use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        channelIDs.add(cursor.getInteger("id"))
                    }while (cursor.moveToNext())
                }
            }
        }
        return channelIDs.joinToString(",")
    }

    /**
     * Reads the same rows as getChannels. With a category given, each plain channel also costs a
     * saved-table lookup before it is kept.
     */
    fun getAnonymousChannels(dbo: DatabaseOperations?, category: String = ""):ArrayList<Channel> {
        val channels = arrayListOf<Channel>()
        val db  = dbo?.readableDatabase
        val selectedTable = if(category.isEmpty()) "table_saved_channels" else "table_channels"

        db?.use { database ->
            val query = if(category.isEmpty()) database.doQuery(selectedTable)
                        else database.doQuery(selectedTable, selection = "category = ?",
                selectionArgs = arrayOf(category))

            query.use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        val channel = this.getChannelFromCursor(cursor,dbo, category.isEmpty())
                        // Channels of a category that also appear among the saved channels are left
                        // out; with no category the saved channels themselves are the result.
                        if(category.isEmpty() || !dbo.hasChannel(dbo,channel.id,true)){
                            channels.add(channel)
                        }
                    }while (cursor.moveToNext())
                }
            }
        }

        return channels
    }

    /**
     * Returns each distinct channel id found in stored articles, read as text.
     */
    fun getAllChannelIds(dbo: DatabaseOperations?): ArrayList<String>{
        val channels = ArrayList<String>()
        val db = dbo?.readableDatabase

        db.use { database ->
            // The last argument groups the rows by channel id
            database?.doQuery("table_articles", arrayOf("channel_id"), null, null, null, null,
                "channel_id"
            )?.use { cursor ->
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    do{
                        channels.add(cursor.getText("channel_id"))
                    }while (cursor.moveToNext())
                }
            }
        }

        return  channels
    }
    /**
     * Unlike deleteChannel, isSaved defaults to true here, so with no flag given this removes
     * saved channels.
     */
    fun deleteChannels(dbo: DatabaseOperations?, channels:ArrayList<Channel>, isSaved: Boolean = true, category: String = "") {
        for(channel in channels){
            dbo?.deleteChannel(dbo,channel.id, isSaved, category)
        }
    }
    /**
     * The channel row (only the one under category, when a category is given) and all its
     * category rows are removed from the plain or saved pair of tables. Failures are ignored.
     */
    fun deleteChannel(dbo: DatabaseOperations?, id: Int, isSaved: Boolean = false, category: String = "") {
        val db = dbo?.writableDatabase

        val table = if(isSaved) "table_saved_channels" else "table_channels"
        val categoryTable = if(isSaved) "table_saved_channel_categories" else "table_channel_categories"

        if (db != null) {
            try {
                db.use { database ->
                    database.delete(
                        table, if(category.isEmpty()) "id = ?" else "id = ? AND category = ?",
                        if(category.isEmpty()) arrayOf(id.toString()) else arrayOf(id.toString(), category))
                    database.delete(
                        categoryTable, "channel_id = ?", arrayOf(id.toString()))
                }
            }catch (e:Exception){

            }
        }

    }
    /**
     * Empties the saved channel and saved category tables; plain channels, their categories and
     * articles stay.
     */
    fun deleteAllSavedChannels(dbo: DatabaseOperations?) {
        val db = dbo?.writableDatabase

        //Delete all saved channels
        db?.delete("table_saved_channels", null, null)
        db?.delete("table_saved_channel_categories",null,null)
    }

        /***************************************** Channel Categories methods **********************************/

    private fun setCategories(dbo: DatabaseOperations?, categories: List<Categories>, channelId: Int, isSaved: Boolean = false) {
        // counter is the item's position in the list and goes up even for skipped categories, so
        // stored ids follow list order. For [A, B, C] with B already present, A gets id 0 and C
        // gets id 2, and getCategories reads them back in that order.
        var counter = 0
        for(category in categories){
            if(!dbo!!.hasChannelCategory(dbo,channelId,isSaved,category.feedURL)){
                dbo.setCategory(dbo,category,channelId,counter,isSaved)
            }
            counter++
        }
    }

    /**
     * Writes one category row for the channel, with position id, into the plain or saved
     * categories table.
     */
    private fun setCategory(dbo: DatabaseOperations?, category: Categories, channelId: Int, id: Int, isSaved: Boolean = false) {
        val db = dbo?.writableDatabase
        val contentValues = getContentValuesForChannelCategory(category,channelId,id)
        val table = if(isSaved) "table_saved_channel_categories" else "table_channel_categories"

        db?.use { database ->
            database.insert(table,null, contentValues)
        }
    }

    /**
     * Keys match the category tables' columns; id is the list position passed in, not a generated
     * value.
     */
    private fun getContentValuesForChannelCategory(category: Categories, channelId: Int, id: Int): ContentValues {
        val values = ContentValues()

        values.put("channel_id", channelId)
        values.put("name", category.name)
        values.put("feed_url", category.feedURL)
        values.put("id", id)

        return values
    }

    /**
     * Maps the current row to a Categories value from name and feed_url; id and channel_id are not
     * carried over.
     */
    private fun getChannelCategoryFromCursor(cursor:Cursor):Categories {
        return Categories(
            cursor.getText("name"),
            cursor.getText("feed_url")
        )
    }

    /**
     * Returns the channel's categories sorted by stored position; a channel with none, or a null
     * dbo, gives an empty list.
     */
    private fun getCategories(dbo: DatabaseOperations?, channelId:Int, isSaved: Boolean = false):ArrayList<Categories> {
        val categories = arrayListOf<Categories>()

        dbo?.readableDatabase?.use { db ->
            val table = if(isSaved) "table_saved_channel_categories" else "table_channel_categories"

            db.doQuery(table, selection = "channel_id = ?",
                selectionArgs = arrayOf(channelId.toString()),
                orderBy = "id ASC"
            ).use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        categories.add(this.getChannelCategoryFromCursor(cursor))
                    }while (cursor.moveToNext())
                }
            }
        }

        return categories
    }


    /***************************************** Channel Subscriptions methods **********************************/


    fun setSubscriptions(dbo: DatabaseOperations?, subscriptions: ArrayList<String>){
        // Inserts each name in turn; a name already stored clashes with the primary key, insert
        // returns -1, and the loop carries on.
        for(subscription in subscriptions){
            this.setSubscription(dbo, subscription)
        }
    }
    /**
     * One row per subscription name; the name is the whole record.
     */
    fun setSubscription(dbo: DatabaseOperations?, subscription: String) {
        val db = dbo?.writableDatabase
        val contentValues = ContentValues()
        contentValues.put("name", subscription)
        db?.use { database ->
            database.insert("table_saved_subscriptions",null, contentValues)
        }
    }
    /**
     * Returns every stored subscription name in the order SQLite returns them.
     */
    fun getSubscriptions(dbo: DatabaseOperations?):ArrayList<String> {
        val subscriptions = arrayListOf<String>()

        dbo?.readableDatabase?.use { db ->
            db.doQuery("table_saved_subscriptions").use { cursor ->
                if(cursor.count > 0) {
                    cursor.moveToFirst()
                    do{
                        subscriptions.add(cursor.getText("name"))
                    }while (cursor.moveToNext())
                }
            }
        }
        return subscriptions
    }
    /**
     * Picks names that contain "category" anywhere, e.g. "sports_category". SQLite's LIKE ignores
     * ASCII case by default.
     */
    fun getSavedCategorySubscriptions(dbo: DatabaseOperations?): ArrayList<String> {
        val db = dbo?.readableDatabase

        val categories = arrayListOf<String>()

        db?.query(false, "table_saved_subscriptions", arrayOf("name"),
            "name LIKE ?", arrayOf("%category%"), null, null, null, null)?.use { cursor ->
            if(cursor.count > 0) {
                cursor.moveToFirst()
                do{
                    categories.add(cursor.getText("name"))
                }while (cursor.moveToNext())
            }
        }
        return categories
    }
    /**
     * Picks names that contain "channel" anywhere; names built by getAllChannels such as
     * "joy_news_channel" match.
     */
    fun getSavedChannelSubscriptions(dbo: DatabaseOperations?): ArrayList<String> {
        val db = dbo?.readableDatabase

        val channels = arrayListOf<String>()

        db?.query(false, "table_saved_subscriptions", arrayOf("name"),
            "name LIKE ?", arrayOf("%channel%"), null, null, null, null)?.use { cursor ->
            if(cursor.count > 0) {
                cursor.moveToFirst()
                do{
                    channels.add(cursor.getText("name"))
                }while (cursor.moveToNext())
            }
        }
        return channels
    }
    /**
     * Deletes each name in turn; names not stored delete nothing.
     */
    fun deleteSubscriptions(dbo: DatabaseOperations?, subscriptions: ArrayList<String>){
        for(s in subscriptions){
            this.deleteSubscription(dbo, s)
        }
    }
    /**
     * Removes the row whose name equals the subscription exactly.
     */
    fun deleteSubscription(dbo: DatabaseOperations?, subscription: String) {
        val db = dbo?.writableDatabase

        db?.use { database ->
            database.delete("table_saved_subscriptions",
                "name = ?", arrayOf(subscription)
            )
        }
    }



    /***************************************** Favorite Category methods **********************************/

    fun getFavouriteCategories(dbo: DatabaseOperations?): ArrayList<Int> {
        // Runs the same query as getFavouriteChannelIds but returns the ids as a list rather than
        // as joined text.
        val idsList = arrayListOf<Int>()
        dbo?.readableDatabase?.use { db ->
            db.doQuery("table_saved_channels", columns = arrayOf("id"))
            .use { cursor ->
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    do{
                        idsList.add(cursor.getInteger("id"))
                    }while (cursor.moveToNext())
                }
            }
        }

        return idsList
    }

    /**
     * Collects saved channel names first and then plain ones, and turns each into a
     * subscription-style name. A plain channel listed under several categories appears once per
     * row, and names found in both tables appear twice.
     */
    fun getAllChannels(dbo: DatabaseOperations?): ArrayList<String>{
        val channelNames = ArrayList<String>()
        val names = ArrayList<String>()
        dbo?.readableDatabase?.use { db ->
            val savedQuery = db.doQuery("table_saved_channels", columns = arrayOf("name"))
            val query = db.doQuery("table_channels", columns = arrayOf("name"))

            savedQuery.use { cursor ->
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    do{
                        channelNames.add(cursor.getText("name"))
                    }while (cursor.moveToNext())
                }
            }

            query.use { cursor ->
                if(cursor.count > 0){
                    cursor.moveToFirst()
                    do{
                        channelNames.add(cursor.getText("name"))
                    }while (cursor.moveToNext())
                }
            }
        }

        if(channelNames.isNotEmpty()){
            for(channel in channelNames){
                // Lower-cases, trims the ends, swaps each space for an underscore and adds a
                // suffix, so " Joy News" becomes "joy_news_channel".
                val formattedString = channel.toLowerCase().trim().replace(" ", "_") + "_channel"
                names.add(formattedString)
            }
        }

        return names
    }

    /**
     * Clears all nine tables while keeping the schema, so the helper stays usable with empty data.
     */
    fun deleteAllRowsFromTables(dbo: DatabaseOperations?) {
        dbo?.writableDatabase?.apply {
            //Delete all rows from articles table
            delete("table_articles", null, null)
            delete("table_read_articles", null, null)
            delete("table_saved_articles", null, null)
            delete("table_parsed_articles", null, null)
            delete("table_article_tags", null, null)

            //Delete all rows from channels table
            delete("table_channels", null, null)
            delete("table_channel_categories", null, null)
            delete("table_saved_channels", null, null)
            delete("table_saved_channel_categories", null, null)

            //Delete all rows from subscriptions table
            delete("table_saved_subscriptions",null,null)
        }
    }
}
