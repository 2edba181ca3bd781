/*
 * Keeps user session data and one-off flags in a private SharedPreferences file. The session data
 * covers the login state, id, name, email, picture and anonymous flag. The flags record whether to
 * refresh saved articles, sources or favourites, and whether a service or tutorial has already
 * run. Each setter stages one value on a shared editor and calls apply, and each getter reads the
 * same file with a fixed default. logout wipes every key, flags included.
 */
package com.apps.sancorp.ghananewsdigest.offline

import android.annotation.SuppressLint
import android.content.Context
import android.content.SharedPreferences

import com.apps.sancorp.ghananewsdigest.utils.wrapCast

class PrefsManager(context: Context) {

    /**
     * One editor is made at construction and reused by every setter; apply puts the change in
     * memory at once and writes it to disk in the background.
     */
    private val pref: SharedPreferences
    private val editor: SharedPreferences.Editor

    init {
        // MODE_PRIVATE keeps the file readable only by this app.
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
        editor = pref.edit()
    }


    @SuppressLint("ApplySharedPref")
    fun setLoggedIn(isLoggedIn: Boolean) {

        editor.putBoolean(IS_LOGIN, isLoggedIn).apply()

    }

    fun isLoggedIn(): Boolean {
        // The result is false when nothing is stored yet, as on a fresh install or after logout.
        return pref.getBoolean(IS_LOGIN, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setName(name: String) {
        editor.putString(NAME, name).apply()
    }

    fun getName(): String {
        // The `!!` cannot fail here: getString returns the non-null default "" when the key is
        // missing, and setName only accepts a non-null String.
        return pref.getString(NAME, "")!!
    }

    @SuppressLint("ApplySharedPref")
    fun setRefreshSavedArticles(value: Boolean) {
        editor.putBoolean(
            REFRESH_SAVED_ARTICLES,
            value
        ).apply()

    }

    fun getRefreshSavedArticles(): Boolean {
        return pref.getBoolean(REFRESH_SAVED_ARTICLES, false)
    }


    @SuppressLint("ApplySharedPref")
    fun setRefreshSavedSources(value: Boolean) {
        editor.putBoolean(
            REFRESH_SAVED_SOURCES,
            value
        ).apply()

    }

    fun getRefreshSavedSources(): Boolean {
        return pref.getBoolean(REFRESH_SAVED_SOURCES, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setRefreshDiscover(value: Boolean) {
        editor.putBoolean(
            REFRESH_DISCOVER_SOURCES,
            value
        ).apply()

    }

    fun getRefreshDiscover(): Boolean {
        return pref.getBoolean(REFRESH_DISCOVER_SOURCES, false)
    }


    @SuppressLint("ApplySharedPref")
    fun setId(value: String) {
        editor.putString(ID, value).apply()
    }

    fun getId(): String {
        return pref.getString(ID, "")!!
    }

    @SuppressLint("ApplySharedPref")
    fun setPic(name: String) {
        editor.putString(PIC, name).apply()
    }

    fun getPic(): String {
        // The result is "somepic.png" when no picture has been stored.
        return pref.getString(PIC, "somepic.png")!!
    }

    @SuppressLint("ApplySharedPref")
    fun setEmail(value: String) {
        editor.putString(EMAIL, value).apply()
    }

    fun getEmail(): String {
        // The result is "anonymous" when no email has been stored, which is also the state after
        // logout.
        return pref.getString(EMAIL, "anonymous")!!
    }

    @SuppressLint("ApplySharedPref")
    fun setHasLoadedFav(value: Boolean) {

        editor.putBoolean(
            HAS_LOADED_FAV,
            value
        ).apply()

    }

    fun getHasLoadedFav(): Boolean {
        return pref.getBoolean(HAS_LOADED_FAV, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setHasStartedCleanService(value: Boolean) {

        editor.putBoolean(
            HAS_STARTED_CLEAN_SERVICE,
            value
        ).apply()

    }

    fun getHasStartedCleanService(): Boolean {
        return pref.getBoolean(HAS_STARTED_CLEAN_SERVICE, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setHasStartedReminderService(value: Boolean) {

        editor.putBoolean(
            HAS_STARTED_REMINDER_SERVICE,
            value
        ).apply()

    }

    fun getHasStartedReminderService(): Boolean {
        return pref.getBoolean(HAS_STARTED_REMINDER_SERVICE, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setAnonymous(value: Boolean) {

        editor.putBoolean(
            IS_ANONYMOUS,
            value
        ).apply()

    }

    fun isAnonymous(): Boolean {
        return pref.getBoolean(IS_ANONYMOUS, false)
    }


    @SuppressLint("ApplySharedPref")
    fun setHasLoadedFavCat(value: Boolean) {

        editor.putBoolean(
            HAS_LOADED_FAVOURITE_CAT,
            value
        ).apply()

    }

    fun getHasLoadedFavCat(): Boolean {
        return pref.getBoolean(HAS_LOADED_FAVOURITE_CAT, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setHasSeenArticleTut(value: Boolean) {

        editor.putBoolean(
            HAS_SEEN_ARTICLE_TUT,
            value
        ).apply()

    }

    fun getHasSeenArticleTut(): Boolean {
        return pref.getBoolean(HAS_SEEN_ARTICLE_TUT, false)
    }

    @SuppressLint("ApplySharedPref")
    fun setLastSeen(value: Long) {

        editor.putLong(
            LAST_SEEN,
            value
        ).apply()

    }

    fun getLastSeen(): Long {
        // The result is 0 when no time has ever been stored.
        return pref.getLong(LAST_SEEN, 0)
    }

    @SuppressLint("ApplySharedPref")
    fun setDigestVersion(value: String) {

        editor.putString(
            DIGEST_VERSION,
            value
        ).apply()

    }

    fun getDigestVersion(): String {
        // Unlike the other string getters, this one passes the nullable result of getString
        // through wrapCast instead of `!!`.
        return pref.getString(
            DIGEST_VERSION,
            ""
        ).wrapCast()
    }

    @SuppressLint("ApplySharedPref")
    fun setRefreshFavourite(value: Boolean) {
        editor.putBoolean(
            REFRESH_FAV,
            value
        ).apply()

    }

    fun getRefreshFavourite(): Boolean {
        return pref.getBoolean(REFRESH_FAV, false)
    }

    fun logout() {
        // clear removes every key in the file, so afterwards isLoggedIn gives false, getEmail
        // gives "anonymous", getPic gives "somepic.png" and every flag reads false.
        editor.clear().apply()

    }


    companion object {
        /**
         * This is the file name; changing it starts a new, empty preferences file.
         */
        private val PREF_NAME = "GhDigest"
        private val IS_LOGIN = "IsLoggedIn"
        private val NAME = "name"

        private val REFRESH_SAVED_ARTICLES = "refresh_saved_articles"
        private val REFRESH_SAVED_SOURCES = "refresh_saved_sources"
        private val REFRESH_DISCOVER_SOURCES = "refresh_discover_sources"
        private val ID = "id"
        private val PIC = "pic"
        private val EMAIL = "email"
        /**
         * These strings are the keys on disk; renaming one makes its stored value unreachable and
         * its getter falls back to the default.
         */
        private val HAS_LOADED_FAV = "fav"
        private val HAS_STARTED_CLEAN_SERVICE = "has_started_service"
        private val HAS_STARTED_REMINDER_SERVICE = "has_started_reminder_service"
        private val IS_ANONYMOUS = "is_anonymous"
        private val HAS_LOADED_FAVOURITE_CAT = "h_l_f_c"
        private val HAS_SEEN_ARTICLE_TUT = "has_seen_article"
        private val DIGEST_VERSION = "digest_version"
        private val LAST_SEEN = "last_seen"
        private val REFRESH_FAV = "refresh_fave"

    }


}
