/*
 * Shows a list of DigestFeed articles in a RecyclerView, drawing an article row for each entry and
 * a spinner row for any entry whose id is "PROGRESS". A scroll listener attached at construction
 * asks the load-more listener for another page when the last visible row comes near the end of the
 * list. It then sets a loading flag, so it fires once until setLoaded or addLoadedArticles clears
 * the flag. While binding, an article with no image takes one from its content or description, or
 * asks a web service for one using its link; the result is stored on the article, saved to the
 * database in the background and shown by refreshing the whole list. Saved mode stops clicks from
 * marking articles read and keeps read images in color.
 */
package com.apps.sancorp.ghananewsdigest.adapter

import android.content.Context
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.os.Handler
import android.text.Html
import android.text.Spannable
import android.text.TextPaint
import android.text.style.AbsoluteSizeSpan
import android.text.style.URLSpan
import android.text.style.UnderlineSpan
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.offline.DatabaseOperations
import com.apps.sancorp.ghananewsdigest.offline.PrefsManager
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed
import com.apps.sancorp.ghananewsdigest.utils.JSONUtils
import com.apps.sancorp.ghananewsdigest.utils.OnLoadMoreListener
import com.apps.sancorp.ghananewsdigest.utils.TimeUtils
import com.apps.sancorp.ghananewsdigest.utils.displayFeedImage
import com.apps.sancorp.ghananewsdigest.utils.getBoolPreference
import com.apps.sancorp.ghananewsdigest.utils.getImage
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.apps.sancorp.ghananewsdigest.utils.visible
import com.apps.sancorp.ghananewsdigest.utils.inflate
import com.apps.sancorp.ghananewsdigest.utils.setFont
import com.apps.sancorp.ghananewsdigest.utils.stringRes
import com.apps.sancorp.ghananewsdigest.utils.toJsonObject
import com.apps.sancorp.ghananewsdigest.utils.wrapCast
import com.github.kittinunf.fuel.Fuel
import com.github.kittinunf.fuel.core.requests.CancellableRequest
import com.github.kittinunf.result.Result

import org.jetbrains.anko.doAsync
import org.jetbrains.anko.runOnUiThread
import org.json.JSONObject

/**
 * The recyclerView must already use a LinearLayoutManager, because init casts its layout manager
 * to that type. The feeds list is held and changed in place, so the caller and the adapter share
 * the same list.
 */
class FeedAdapter(private val context: Context,
                  recyclerView: RecyclerView,
                  saved: Boolean,
                  private val feeds: ArrayList<DigestFeed>,
                  private val itemClick: (DigestFeed) -> Unit): RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * getItemViewType returns this value or viewTypeLoading, and onCreateViewHolder builds a
     * loading row for any type other than this one.
     */
    private var viewTypeItem: Int = 0
    private val viewTypeLoading = 1
    /**
     * With 20 items, a last visible position of 15 triggers a load because 20 <= 15 + 5; a last
     * visible position of 14 does not.
     */
    private val visibleThreshold = 5

    private var lastVisibleItem: Int = 0
    private var totalItemCount: Int = 0
    /**
     * Set when a load is requested and cleared only by setLoaded, so a page is requested once
     * however many scroll events arrive meanwhile.
     */
    private var isLoading: Boolean = false
    private var mOnLoadMoreListener: OnLoadMoreListener? = null
    private var mContext: Context? = null

    private val prefsManager: PrefsManager
    /**
     * A matrix with zero saturation draws images in grayscale; it is built once in init and shared
     * by every row.
     */
    private val mFilter: ColorMatrixColorFilter
    /**
     * Starts at -1 so that position 0 is animated; after that only positions beyond the highest
     * one already animated fall in.
     */
    private var lastPosition = -1
    private var isSaved = false

    private var dbo: DatabaseOperations? = null

    /**
     * Only the most recent image request is kept, and that is the one cancelled when the adapter
     * leaves the list.
     */
    private var request: CancellableRequest? = null

    init {
        mContext = context
        prefsManager = PrefsManager(mContext!!)
        isSaved = saved
        dbo = DatabaseOperations(mContext!!)

        val matrix = ColorMatrix()
        matrix.setSaturation(0f)
        mFilter = ColorMatrixColorFilter(matrix)
        val linearLayoutManager = recyclerView.getLayoutManager() as LinearLayoutManager
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                super.onScrolled(recyclerView, dx, dy)
                totalItemCount = linearLayoutManager.itemCount
                lastVisibleItem = linearLayoutManager.findLastVisibleItemPosition()
                // If no listener is set, the flag stays false, so a listener added later still
                // gets the next trigger.
                if (!isLoading && totalItemCount <= lastVisibleItem + visibleThreshold) {
                    if (mOnLoadMoreListener != null) {
                        isLoading = true
                        mOnLoadMoreListener?.onLoadMore()
                    }
                }
            }
        })
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        if (holder is ViewHolder) {
            val article = feeds[position]

            val viewHolder = holder

            viewHolder.articleTitle.setFont("SourceSansPro-SemiBold.ttf")
            viewHolder.articleDescription.setFont("OpenSans-Regular.ttf")
            viewHolder.articleTime.setFont("OpenSans-Light.ttf")

            viewHolder.articleDescription.setLinkTextColor(Color.parseColor("#616161"))
            viewHolder.articleTitle.text = getTitle(article.title)

            viewHolder.articleDescription.text = getDescription(article.description)


            // A zero pubDate leaves the time view as it is.
            if (article.pubDate != 0L)
                viewHolder.articleTime.text = TimeUtils.convertLongToTime(article.pubDate)


            if (mContext!!.getBoolPreference(mContext!!.stringRes(R.string.display_image_key))) {
                // The image view is emptied before its source is chosen, so a recycled row does
                // not keep showing the previous article's picture while the placeholder or a fetch
                // takes over.
                viewHolder.articleImage.tag = (3 * position - 3).toString()
                viewHolder.articleImage.visible()
                viewHolder.articleImage.setImageDrawable(null)
                if (article.image.isBlank()) {
                    viewHolder.articleImage.setImageDrawable(ContextCompat.getDrawable(context, R.drawable.digest_placeholder))
                    // Sources are tried in order: content, then description, then the network. The
                    // first non-blank result wins.
                    when {
                        article.content.getImage().isNotBlank() -> {
                            val image = article.content.getImage()
                            // Setting the image on the shared article makes the next bind take the
                            // display branch below. The refresh is posted rather than called,
                            // because RecyclerView throws if it is notified while it is still
                            // laying out.
                            article.image = image
                            Handler().post {
                                notifyDataSetChanged()
                            }

                            // The database write runs off the main thread. It touches only this
                            // article's id.
                            context.doAsync {
                                dbo?.updateArticleImage(dbo, image, article.id)
                            }
                        }
                        article.description.getImage().isNotBlank() -> {
                            val image = article.description.getImage()
                            article.image = image
                            Handler().post {
                                notifyDataSetChanged()
                            }

                            context.doAsync {
                                dbo?.updateArticleImage(dbo, image, article.id)
                            }
                        }
                        // No image in the feed itself: ask the image service for one by the article link
                        else -> mContext?.doAsync {
                            // The request body is a JSON object with the article link under "url".
                            // A failed request or a response that cannot be parsed is ignored,
                            // which leaves the placeholder in place.
                            request = Fuel.post("https://feed-service.example/getimage")
                                    .header(mapOf("Content-Type" to "application/json"))
                                    .body(JSONObject().put("url", article.link).toString())
                                    .responseString { _, _, result ->
                                        when (result) {
                                            is Result.Failure -> {
                                            }
                                            is Result.Success -> {
                                                try {
                                                    val articleImage = result.value.toJsonObject()?.let { JSONUtils.getArticleImage(it) }

                                                    if (articleImage.wrapCast().isNotBlank()) {
                                                        // The response arrives off the main thread, so the
                                                        // article and the refresh are updated on the UI
                                                        // thread.
                                                        mContext?.runOnUiThread {
                                                            article.image = articleImage.wrapCast()
                                                            notifyDataSetChanged()
                                                        }

                                                        mContext.doAsync {
                                                            dbo?.updateArticleImage(dbo, articleImage.wrapCast(), article.id)
                                                        }
                                                    }
                                                } catch (e: Exception) {
                                                }
                                            }
                                        }
                                    }
                        }
                    }
                } else {
                    viewHolder.articleImage.displayFeedImage(article.image)

                    // When grayscale is on, a read article outside saved mode gets the gray filter
                    // and any other article is cleared. If isRead is null, the view keeps whatever
                    // filter it had before.
                    if (mContext!!.getBoolPreference(mContext!!.stringRes(R.string.gray_scale_key))) {
                        if (article.isRead != null) {
                            if (article.isRead!! && !isSaved)
                                viewHolder.articleImage.colorFilter = mFilter
                            else
                                viewHolder.articleImage.clearColorFilter()
                        }
                    }
                }
            } else {
                // With images turned off the view is hidden; the branch above shows it again.
                viewHolder.articleImage.gone()
            }

            viewHolder.container.setOnClickListener {
                // In the saved list a click only opens the article; otherwise it is marked read
                // before the click is handled, so the handler sees it read, and the next bind can
                // gray its image.
                if (!isSaved) {
                    article.isRead = true
                    notifyDataSetChanged()
                }

                itemClick.invoke(article)
            }
        } else if (holder is LoadingViewHolder) {
            // A loading row has no data to bind; it only keeps its spinner turning.
            holder.progressBar.isIndeterminate = true
        }
    }

    fun setOnLoadMoreListener(mOnLoadMoreListener: OnLoadMoreListener) {
        this.mOnLoadMoreListener = mOnLoadMoreListener
    }

    override fun getItemCount(): Int {
        return feeds.size
    }

    override fun getItemViewType(position: Int): Int {
        // An entry whose id is "PROGRESS" is a placeholder for the spinner row, not a real
        // article.
        return if (feeds[position].id == "PROGRESS") viewTypeLoading else viewTypeItem
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        return if (viewType == viewTypeItem) {
            val v = parent.inflate(R.layout.news_feed)
            ViewHolder(v)
        } else {
            val v = parent.inflate(R.layout.layout_loading_item)
            LoadingViewHolder(v)
        }
    }

    /**
     * Called once the listener's page has arrived, so that the next scroll near the end can
     * request again.
     */
    fun setLoaded() {
        isLoading = false
    }

    /**
     * Replaces the whole list and redraws every row, without clearing the loading flag.
     */
    fun onNewData(newData: ArrayList<DigestFeed>) {
        feeds.clear()
        feeds.addAll(newData)
        notifyDataSetChanged()
    }

    /**
     * Appends a page of articles after the current ones and lets the next scroll load more.
     */
    fun addLoadedArticles(list: ArrayList<DigestFeed>) {
        // With 10 items and a page of 5, rows 10 to 14 are reported as inserted, so the earlier
        // rows are not rebound.
        val start = feeds.size
        feeds.addAll(list)
        notifyItemRangeInserted(start, list.size)
        setLoaded()
    }

    override fun onDetachedFromRecyclerView(recyclerView: RecyclerView) {
        super.onDetachedFromRecyclerView(recyclerView)
        // Stops a pending image lookup so that its callback does not update a list that is no
        // longer shown.
        request?.cancel()
    }

    private fun getDescription(content: String): Spannable {
        // The cast relies on fromHtml returning text that can take new spans, because links and
        // the size are added to it below.
        val text = Html.fromHtml(content) as Spannable
        val textSize = context.resources.getDimensionPixelSize(R.dimen.normal_article_description_size)
        val spans = text.getSpans(0, text.length, URLSpan::class.java)

        // Links keep their color but lose the underline
        for (span in spans) {
            // The span covers the same range as its link. It turns off underlining at draw time
            // while leaving the link color alone.
            text.setSpan(object : UnderlineSpan() {
                override fun updateDrawState(tp: TextPaint) {
                    tp.isUnderlineText = false
                }
            }, text.getSpanStart(span), text.getSpanEnd(span), 0)
        }

        // One absolute size covers the whole description, so HTML font sizes are overridden.
        text.setSpan(AbsoluteSizeSpan(textSize), 0, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
        return text
    }

    private fun getTitle(title: String): String {
        var newTitle = title
        // The prefix check ignores case, but the removal matches "Tech: " exactly and anywhere in
        // the title. "Tech: Phones" becomes "Phones", while "TECH: Phones" comes back unchanged.
        if (newTitle.toLowerCase().startsWith("tech: "))
            newTitle = title.replace("Tech: ", "")
        return newTitle
    }

    /**
     * Each position falls in at most once while positions keep increasing; scrolling back up to
     * earlier rows plays nothing.
     */
    private fun setAnimation(viewToAnimate: View, position: Int) {
        if (position > lastPosition) {
            val animation = AnimationUtils.loadAnimation(mContext, R.anim.item_animation_fall_down)
            viewToAnimate.startAnimation(animation)
            lastPosition = position
        }
    }

    /**
     * The cast fails for a loading row, and that exception is swallowed, so only article rows have
     * their animation cleared.
     */
    override fun onViewDetachedFromWindow(holder: RecyclerView.ViewHolder) {
        try {
            (holder as ViewHolder).clearAnimation()
        } catch (e: Exception) {

        }

    }

    /**
     * Looks up each child view once per inflated row, so binding only sets values.
     */
    class ViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var articleTitle: TextView = convertView.findViewById(R.id.normal_news_title)
        var articleDescription: TextView = convertView.findViewById(R.id.normal_news_description)
        var articleImage: ImageView = convertView.findViewById(R.id.normal_news_image)
        var articleTime: TextView = convertView.findViewById(R.id.normal_news_time)
        var container: ConstraintLayout = convertView.findViewById(R.id.container)

        fun clearAnimation() {
            this.itemView.clearAnimation()
        }
    }

    /**
     * Holds the progress bar of the spinner row shown for a "PROGRESS" entry.
     */
    class LoadingViewHolder(convertView: View) : RecyclerView.ViewHolder(convertView) {
        var progressBar: ProgressBar = convertView.findViewById(R.id.progressBar1)
    }
}
