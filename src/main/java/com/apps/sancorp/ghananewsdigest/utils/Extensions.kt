/*
 * Gathers shared top-level extension functions: Picasso image loading, view visibility and
 * animation helpers, preference and Firebase wrappers, SQLite cursor helpers, and converters that
 * turn articles from three feed parsers into DigestFeed records. All the converters follow one
 * pipeline: choose an image (the item's own image, else the last image URL in the description,
 * else the last one in the content), strip HTML tags from the description, fill missing fields
 * with empty values, build an article id, and attach Tags keyed by that id. The list-level
 * converters call the single-item ones and keep only non-null results. The Firebase and
 * Crashlytics wrappers catch and drop every exception, so callers never see a failure.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.animation.ValueAnimator
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.preference.PreferenceManager
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.anotherRSS.RssParser
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.rssParser.RssArticle
import com.apps.sancorp.ghananewsdigest.views.CircleTransform
import com.apps.sancorp.ghananewsdigest.views.RoundedTransform
import com.beust.klaxon.JsonObject
import com.beust.klaxon.Parser
import com.crashlytics.android.Crashlytics
import com.google.firebase.analytics.FirebaseAnalytics
import com.google.firebase.messaging.FirebaseMessaging
import com.pkmmte.pkrss.Article
import com.squareup.picasso.MemoryPolicy
import com.squareup.picasso.Picasso
import java.util.Calendar
import java.util.regex.Pattern
import uk.co.deanwild.materialshowcaseview.MaterialShowcaseView

/**
 * A null or blank URL does nothing and leaves the current drawable. shouldCrop wins over
 * articleImage. A cropped load is resized to 270x270 and centered inside, using the channel
 * placeholder only when isChannel is true. articleImage alone caps the image at 600x500 with
 * onlyScaleDown, so smaller images keep their size, and then center-crops. In every other case the
 * image loads at its own size.
 */
fun ImageView.displayImage(url: String?, shouldCrop: Boolean = false,
                           isChannel: Boolean = false, articleImage: Boolean = false) {
    url?.let {
        if (it.isNotBlank()) {
            if (shouldCrop) {
                if (isChannel) {
                    Picasso.get().load(it).centerInside().resize(270, 270)
                            .placeholder(R.drawable.channel_placeholder).into(this)
                } else {
                    Picasso.get().load(it).centerInside().resize(270, 270)
                            .placeholder(R.drawable.digest_placeholder).into(this)
                }
            } else if (articleImage) {
                Picasso.get().load(it).resize(600, 500).onlyScaleDown().centerCrop()
                        .placeholder(R.drawable.digest_placeholder).into(this)
            } else {
                Picasso.get().load(it).placeholder(R.drawable.digest_placeholder).into(this)
            }
        }
    }
}

/**
 * Loads the image at 270x270 through CircleTransform. A null or empty URL skips the load entirely.
 */
fun ImageView.displayRoundImage(url: String?) {
    if (url != null && url.isNotEmpty()) {
        Picasso.get().load(url).transform(CircleTransform()).centerInside().resize(270, 270)
                .placeholder(R.drawable.digest_placeholder).into(this)
    }
}

/**
 * Applies RoundedTransform, then resizes to 270x270 with a center crop. The load is skipped when
 * the URL is null or empty.
 */
fun ImageView.displayFeedImage(url: String?) {
    if (url != null && url.isNotEmpty()) {
        Picasso.get().load(url).transform(RoundedTransform()).resize(270, 270).centerCrop()
                .placeholder(R.drawable.digest_placeholder).into(this)
    }
}

/**
 * Bypasses Picasso's memory cache for both reading and writing, so the image is fetched again each
 * time.
 */
fun ImageView.displayImageWithoutCache(url: String?) {
    url?.let {
        if (it.isNotEmpty()) {
            Picasso.get().load(it).placeholder(R.drawable.digest_placeholder)
                    .memoryPolicy(MemoryPolicy.NO_CACHE, MemoryPolicy.NO_STORE).into(this)
        }
        // This sits outside the isNotEmpty check, so the invalidate runs even for an empty URL.
        Picasso.get().invalidate(it)
    }
}
//extension functions
fun Context.isConnectedToInternet(): Boolean {
    // The result is true whenever an active network object exists. Its connected state is not
    // checked.
    val connectivityManager: ConnectivityManager = getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
    val activeNetwork: NetworkInfo? = connectivityManager.activeNetworkInfo
    return (activeNetwork != null)
}

/**
 * Verbose and error log helpers that share one fixed tag.
 */
fun v(msg: String) = Log.v("norristest", msg)
fun e(msg: String) = Log.e("norristest", msg)

/**
 * Reads "success" as an integer. The !! throws when the field is missing or is not an integer.
 */
fun JsonObject.isSuccessful() = int("success")!! == 1

/**
 * Parses the string with Klaxon. A parse error, or a top-level value that is not an object (the
 * cast fails), returns null instead of throwing.
 */
fun String.toJsonObject(): JsonObject? {
    return try {
        Parser().parse(StringBuilder(this)) as JsonObject
    } catch (e: Exception) {
        null
    }
}

/**
 * Null defaults: 0 for Int, false for Boolean, and a single space for String rather than an empty
 * string.
 */
fun Int?.wrapCast(): Int = this ?: 0
fun Boolean?.wrapCast(): Boolean = this ?: false
fun String?.wrapCast(): String = this ?: " "

/**
 * The visibility helpers write only when the value changes, so a view already in the target state
 * is left untouched.
 */
fun View.visible() {
    if (visibility != View.VISIBLE) {
        visibility = View.VISIBLE
    }
}

fun View.gone() {
    if (visibility != View.GONE) {
        visibility = View.GONE
    }
}

fun View.invisible() {
    if (visibility != View.INVISIBLE) {
        visibility = View.INVISIBLE
    }
}

/**
 * Uses this group for layout params but does not attach the view, so the caller must add it.
 */
fun ViewGroup.inflate(layoutId: Int): View = LayoutInflater.from(context).inflate(layoutId, this, false)
/**
 * With a null root, the inflated view gets no parent layout params.
 */
fun LayoutInflater.inflate(layoutId: Int): View = inflate(layoutId, null)

/**
 * On the main thread, the closure is posted after the delay without blocking. On any other thread,
 * the caller sleeps for the whole delay and then runs the closure itself on that thread. For
 * example, seconds = 3 gives 3000 ms either way.
 */
fun Activity.wait(seconds: Int, closure: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Handler().postDelayed({ closure() }, seconds.toLong() * 1000)
    } else {
        Thread.sleep(seconds.toLong() * 1000)
        closure()
    }
}

/**
 * Uses the same timing rules as Activity.wait.
 */
fun Fragment.wait(seconds: Int, closure: () -> Unit) {
    if (Looper.myLooper() == Looper.getMainLooper()) {
        Handler().postDelayed({ closure() }, seconds.toLong() * 1000)
    } else {
        Thread.sleep(seconds.toLong() * 1000)
        closure()
    }
}

/**
 * Converter extensions
 */

fun RssArticle.convertToDigest(channelId: Int, category: String): DigestFeed? {
    // If the item already has an image, it is kept. Otherwise the last image URL in the
    // description is used, then the last one in the content, and finally an empty string.
    if (image.isNullOrEmpty()) {
        if (!description.isNullOrBlank()) {
            image = description.getImage()
        }
        image = if (image.isNullOrEmpty()) {
            if (!content.isNullOrEmpty()) {
                content.getImage()
            } else {
                ""
            }
        } else {
            image
        }
    }

    // A blank description becomes a single space. Any other description loses its img, a, p, div
    // and image tags. Empty content then falls back to this cleaned description.
    description = if (description.isNullOrBlank()) " " else description.cleanArticleDescription()
    if (content.isNullOrEmpty()) {
        content = description
    }
    // With no id, the id is derived from the link by LZString.compress. Otherwise the channel id
    // is appended, so the same feed id in two channels stays distinct: "abc" on channel 12 becomes
    // "abc12".
    if (id.isNullOrEmpty()) {
        id = LZString.compress(link)
    } else {
        id += channelId
    }
    if (author.isNullOrEmpty()) {
        author = ""
    }
    // Null tags become an empty list, so convertToTags always receives a list.
    val articleTags: List<String> = if (tags == null) arrayListOf() else tags
    if (link == null) {
        link = ""
    }

    // A missing pubDate falls back to the current time in milliseconds. The Tags use the final id
    // computed above, so they match the stored article.
    return DigestFeed(id, channelId, title.trim(),
            author.trim(), link.trim(), pubDate?.time ?: Calendar.getInstance().timeInMillis, description.trim(),
            image.trim(), content, category, tags = articleTags.convertToTags(id))
}

/**
 * Converts the articles in input order with the trimmed category, dropping any null results.
 */
fun ArrayList<RssArticle>.convert(channelId: Int, category: String): ArrayList<DigestFeed> {
    val digestFeed = ArrayList<DigestFeed>()
    forEach {
        val feed = it.convertToDigest(channelId, category.trim())
        if (feed != null) {
            digestFeed.add(feed)
        }
    }

    return digestFeed
}

/**
 * Pairs each trimmed tag name with the article id. An empty list gives an empty result.
 */
fun List<String>.convertToTags(articleId: String): ArrayList<Tags> {
    val tags = ArrayList<Tags>()
    forEach {
        tags.add(Tags(articleId, it.trim()))
    }

    return tags
}

/***
 * An rss parser module
 */

fun RssParser.Item.convertToDigest(channelId: Int, category: String): DigestFeed? {
    // Follows the same image fallback order as the RssArticle converter.
    if (image.isNullOrEmpty()) {
        if (!description.isNullOrBlank()) {
            image = description.getImage()
        }
        image = if (image.isNullOrEmpty()) {
            if (!content.isNullOrEmpty()) {
                content.getImage()
            } else {
                ""
            }
        } else {
            image
        }
    }

    description = if (description.isNullOrBlank()) " " else description.cleanArticleDescription()
    if (content.isNullOrEmpty()) {
        content = description
    }
    if (author.isNullOrEmpty()) {
        author = ""
    }

    // Builds the id the same way as the RssArticle converter: the compressed link when the id is
    // empty, otherwise the id with the channel id appended.
    if (id.isNullOrEmpty()) {
        id = LZString.compress(link)
    } else {
        id += channelId
    }
    if (tags == null) {
        tags = arrayListOf()
    }
    if (link == null) {
        link = ""
    }
    // A pubDate that is null or the string "0" counts as missing and becomes the current time. Any
    // other value goes through TimeUtils.convert.
    val date = if (pubDate != null && pubDate != "0") {
        TimeUtils.convert(pubDate)
    } else {
        Calendar.getInstance().timeInMillis
    }

    return DigestFeed(id, channelId, title.trim(),
            author.trim(), link.trim(), date, description.trim(),
            image.trim(), content, category, tags = tags.convertToTags(id))
}

/**
 * Converts the items in order and drops null results.
 */
fun RssParser.RssFeed.convert(channelId: Int, category: String): ArrayList<DigestFeed> {
    val digestFeed = ArrayList<DigestFeed>()
    this.items.forEach {
        val feed = it.convertToDigest(channelId, category.trim())
        if (feed != null) {
            digestFeed.add(feed)
        }
    }

    return digestFeed
}

/**
 * Collects the trimmed category names in list order.
 */
fun ArrayList<Categories>.toStringArray(): ArrayList<String> {
    val names = ArrayList<String>()
    forEach { names.add(it.name.trim()) }

    return names
}

fun Article.convertToDigest(channelId: Int, category: String): DigestFeed? {
    var imageUrl: String
    // A non-null image field always wins, through toString. The description and content fallbacks
    // apply only when it is null.
    if (image != null) {
        imageUrl = image.toString()
    } else {
        imageUrl = if (!description.isNullOrBlank()) {
            description.getImage()
        } else {
            ""
        }
        if (imageUrl.isEmpty() && !content.isNullOrEmpty()) {
            imageUrl = content.getImage()
        }
    }
    description = if (description.isNullOrBlank()) " " else description.cleanArticleDescription()
    // Unlike the other two converters, content is replaced when it is blank, not only when it is
    // empty.
    if (content.isNullOrBlank()) {
        content = description
    }
    if (author.isNullOrEmpty()) {
        author = ""
    }
    if (tags == null) {
        tags = arrayListOf()
    }
    // The link comes from the article's source. A null source gives an empty string.
    val link = if (source != null) source.toString() else ""

    // The id is always the article id followed by the channel id, with no fallback to the link.
    // For example, id 42 on channel 7 gives "427".
    val articleId = "$id$channelId"

    return DigestFeed(articleId, channelId, title.trim(),
            author.trim(), link.trim(), date, description.trim(),
            imageUrl.trim(), content, category, tags = tags.convertToTags(articleId))
}

/**
 * Converts each article with the trimmed category and skips null results.
 */
fun List<Article>.convertArticle(channelId: Int, category: String): ArrayList<DigestFeed> {
    val articles = ArrayList<DigestFeed>()

    forEach {
        val feed = it.convertToDigest(channelId, category.trim())
        if (feed != null) {
            articles.add(feed)
        }
    }

    return articles
}


/**
 * Reorders SQLiteDatabase.query's parameters so callers can name only the ones they need. The
 * having argument is always null.
 */
fun SQLiteDatabase.doQuery(table: String, columns: Array<String>? = null, selection: String? = null, selectionArgs: Array<out String?>? = null,
                           orderBy: String? = null, limit: String? = null, groupBy: String? = null): Cursor {
    return query(table, columns, selection, selectionArgs, groupBy, null, orderBy, limit)
}

/**
 * Looks up the column index by name on every call.
 */
fun Cursor.getInteger(columnName: String): Int {
    return getInt(getColumnIndex(columnName))
}

fun Cursor.getText(columnName: String): String {
    return getString(getColumnIndex(columnName))
}

/**
 * Any positive integer stored in the column reads as true.
 */
fun Cursor.getBool(columnName: String): Boolean {
    return getInt(getColumnIndex(columnName)) > 0
}

/**
 * Reads the column back as a long value, unchanged.
 */
fun Cursor.getDate(columnName: String): Long {
    return getLong(getColumnIndex(columnName))
}

/**
 * Creates a new DatabaseOperations on every call.
 */
fun Context.getDatabase() = DatabaseOperations(this)

/**
 * Loads the typeface from the assets fonts folder on every call.
 */
fun TextView.setFont(font: String) {
    typeface = Typeface.createFromAsset(context.assets, "fonts/$font")
}

/**
 * Checks only the end of the string, ignoring case. A URL with a query string after the extension
 * returns false.
 */
fun String.isImage(): Boolean = this.endsWith("jpg", true) || this.endsWith("png", true) ||
        this.endsWith("gif", true) || this.endsWith("jpeg", true)

/**
 * True only when the animated fraction is exactly 1.
 */
fun ValueAnimator.isEnded() = animatedFraction == 1f

/**
 * Shrinks the view to zero scale over 300 ms. Visibility is not changed, so the view still takes
 * up layout space.
 */
fun View.dismiss() {
    animate().scaleX(0f).scaleY(0f)
            .setDuration(300).setInterpolator(DecelerateInterpolator()).start()
}

/**
 * Restores full scale over 500 ms, which reverses dismiss.
 */
fun View.scaleUp() {
    animate().scaleX(1f).scaleY(1f)
            .setDuration(500).setInterpolator(DecelerateInterpolator()).start()
}

/**
 * add(i, false) inserts at index i. On a non-empty list the new entries go in at the front: [a]
 * with size 2 becomes [false, false, a].
 */
fun ArrayList<Boolean>.initFalse(size: Int) {
    for (i in 0 until size) {
        this.add(i, false)
    }
}

/**
 * Both checks scan linearly, and an empty list returns false.
 */
fun ArrayList<Channel>.isPresent(id: Int): Boolean = any { it.id == id }
fun List<Int>.hasId(id: Int): Boolean = this.any { it == id }

/**
 * The refresh helpers set the flag only when it differs.
 */
fun SwipeRefreshLayout.stopRefreshing() {
    if (isRefreshing) {
        isRefreshing = false
    }
}

fun SwipeRefreshLayout.startRefreshing() {
    if (!isRefreshing) {
        isRefreshing = true
    }
}

fun Context.stringRes(resId: Int): String {
    return resources.getString(resId)
}

/**
 * Logs to Crashlytics and drops any error.
 */
fun fLog(msg: String) {
    try {
        Crashlytics.log(msg)
    } catch (ex: Exception) {
    }
}

/**
 * A missing key reads as true. getBooleanPreferenceValue below defaults to false instead.
 */
fun Context.getBoolPreference(key: String): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    return prefs.getBoolean(key, true)
}

/**
 * A missing key reads as an empty string.
 */
fun Context.getStringPreference(key: String): String {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    return prefs.getString(key, "").wrapCast()
}

/**
 * Event logging and user-property setting both swallow any exception.
 */
fun Context.logEvent(bundle: Bundle, key: String) {
    try {
        FirebaseAnalytics.getInstance(this).logEvent(key, bundle)
    } catch (ex: Exception) {
    }
}

fun Context.setUserProperty(key: String, value: String) {
    try {
        FirebaseAnalytics.getInstance(this).setUserProperty(key, value)
    } catch (ex: Exception) {
    }
}

/**
 * Sends the link as plain text through a system chooser with the given title. The attribution line
 * is appended unless showDigestTag is false.
 */
fun Context.shareLink(title: String, link: String, showDigestTag: Boolean = true) {
    val builder = StringBuilder()
    builder.append(link)
    if (showDigestTag) {
        builder.append("\n Shared from GhanaNewsDigest app.")
    }

    val shareIntent = Intent(Intent.ACTION_SEND)
    shareIntent.type = "text/plain"
    shareIntent.putExtra(Intent.EXTRA_TEXT, builder.toString())
    startActivity(Intent.createChooser(shareIntent, title))
}

/**
 * Keeps at most length characters from the start. A 150-character string with the default of 200
 * is returned whole.
 */
fun String.trimTo(length: Int = 200): String {
    return this.substring(0, Math.min(this.length, length))
}

/**
 * Subscribing and unsubscribing ignore failures. The bulk versions call them once per topic, in
 * list order.
 */
fun subscribeTo(topic: String) {
    try {
        FirebaseMessaging.getInstance().subscribeToTopic(topic)
    } catch (ex: Exception) {
    }
}

fun unsubscribeFrom(topic: String) {
    try {
        FirebaseMessaging.getInstance().unsubscribeFromTopic(topic)
    } catch (ex: Exception) {
    }
}

fun bulkUnsubscribeFrom(subscriptions: ArrayList<String>) = subscriptions.forEach { unsubscribeFrom(it) }

fun bulkSubscribeTo(subscriptions: ArrayList<String>) = subscriptions.forEach { subscribeTo(it) }

/**
 * Returns the field's text, trimmed.
 */
fun EditText.value(): String = text.toString().trim()

/**
 * Highlights the view after a 500 ms delay. singleUse(id) makes the library show it only once per
 * id.
 */
fun Activity.showTut(view: View?, content: String, id: String) {
    MaterialShowcaseView.Builder(this)
            .setTarget(view)
            .setDismissText("OKAY")
            .setContentText(content)
            .setDelay(500)
            .singleUse(id)
            .show()
}

/**
 * Turns each run of letters into title case and copies non-letters unchanged. For example, "hello
 * WORLD-news" becomes "Hello World-News".
 */
fun String.capitalizeWords(): String {
    val sb = StringBuffer()
    val m = Pattern.compile("([a-z])([a-z]*)", Pattern.CASE_INSENSITIVE).matcher(this)
    while (m.find()) {
        m.appendReplacement(sb, m.group(1).toUpperCase() + m.group(2).toLowerCase())
    }
    return m.appendTail(sb).toString()
}

fun Context.getBooleanPreferenceValue(key: String): Boolean {
    val prefs = PreferenceManager.getDefaultSharedPreferences(this)
    return prefs.getBoolean(key, false)
}

/**
 * Drops the last character. An empty string is returned as is.
 */
fun String.removeLastElement(): String {
    return if (length > 0) {
        this.substring(0, length - 1)
    } else {
        this
    }
}

/**
 * Removes the opening, closing and self-closing forms of the tag, ignoring case, and keeps the
 * inner text. \b stops "a" from matching "abbr". For example, "<p class=x>Hi</p>" becomes "Hi".
 */
fun String.deleteHTMLTag(tag: String) =
        Regex("(?i)</?$tag\\b[^<]*>").replace(this, "")


/**
 * Removes img elements whose src equals url exactly and that close with "/>". Escaping makes
 * characters such as . and ? in the URL match literally.
 */
fun String.deleteImage(url: String) =
        Regex("<img[^>]*src=\"${Regex.escape(url)}\"[^>]*/>").replace(this, "")

fun String.cleanArticleDescription(): String {
    return this.deleteHTMLTags(arrayListOf("img", "a", "p", "div", "image")).trim()
}

/**
 * Applies deleteHTMLTag once per tag, in list order.
 */
fun String.deleteHTMLTags(tags: ArrayList<String>): String {
    var replacement = this
    tags.forEach {
        replacement = replacement.deleteHTMLTag(it)
    }

    return replacement
}

/**
 * Finds every http or https URL that ends with jpg, gif or png and keeps the last match, or
 * returns an empty string when there is none. With two image links in a description, the second is
 * returned.
 */
fun String.getImage(): String {
    val pattern = "https?:/(?:/[^/]+)+.(?:jpg|gif|png)"
    val r = Pattern.compile(pattern)
    // Now create matcher object.
    val m = r.matcher(this)
    var img = ""
    while (m.find()) {
        img = m.group(0)
    }
    return img
}

//Context extension
fun Context.showDialog(
        cancelable: Boolean = false,
        cancelableTouchOutside: Boolean = false,
        builderFunction: AlertDialog.Builder.() -> Any) {
    // The builder lambda sets the title, message and buttons before create. The cancel flags are
    // then applied to the created dialog; both default to false, so back presses and outside taps
    // do not close it.
    val builder = AlertDialog.Builder(this)
    builder.builderFunction()
    val dialog: AlertDialog = builder.create()
    dialog.setCancelable(cancelable)
    dialog.setCanceledOnTouchOutside(cancelableTouchOutside)
    dialog.show()
}

//AlertDialog extensions
inline fun AlertDialog.Builder.positiveButton(text: String = "OK", crossinline handleClick: (Int) -> Unit = {}) {
    this.setPositiveButton(text, DialogInterface.OnClickListener { _, i -> handleClick(i) })
}

/**
 * Works like positiveButton, for the negative button, with CANCEL as the default text.
 */
inline fun AlertDialog.Builder.negativeButton(text: String = "CANCEL", crossinline handleClick: (Int) -> Unit = {}) {
    this.setNegativeButton(text, DialogInterface.OnClickListener { _, i -> handleClick(i) })
}
