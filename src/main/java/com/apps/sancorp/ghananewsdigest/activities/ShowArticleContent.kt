/*
 * Renders a loaded article on the UI thread. It shows the content area and sets the fonts and
 * title, then builds the info line from the channel extra, the author and the publish time. When
 * the article has an image URL, it displays the image and attaches a click listener that opens the
 * image dialog.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.widget.ImageView
import android.widget.TextView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.TimeUtils
import com.apps.sancorp.ghananewsdigest.utils.displayImage
import com.apps.sancorp.ghananewsdigest.utils.setFont

class ShowArticleContent(private val article: ViewArticle):  (ViewArticle)->Unit {
    override fun invoke(activity: ViewArticle) {
        article.showContent()
        val title = article.findViewById<TextView>(R.id.aritcle_title)
        setFont(title,"SourceSansPro-SemiBold.ttf")
        article.findViewById<TextView>(R.id.aritcle_title).text = article.article?.title
        val info = article.findViewById<TextView>(R.id.info)
        setFont(info, "OpenSans-Light.ttf")
        val feed = article.article
        feed?.apply {
            // An author that is present but empty shows only the channel. In every other case the
            // author is appended after a bullet.
            if((author?.isEmpty()) != null &&(author?.isEmpty())!!){
                article.findViewById<TextView>(R.id.info).text = article.intent.getStringExtra("channel")
            }
            else{
                article.findViewById<TextView>(R.id.info).text = article.intent.getStringExtra("channel") + " \u2022 " + author
            }

            // A pubDate of 0 appends nothing. Otherwise, channel X and author Y give "X • Y • "
            // followed by the converted time.
            if (pubDate != 0L) {
                article.findViewById<TextView>(R.id.info).text = article.findViewById<TextView>(R.id.info).text.toString() + " \u2022 " + TimeUtils.convertLongToTime(
                        pubDate)
            }
            if (!(article.article?.image?.isEmpty()!!)) {

                article.findViewById<ImageView>(R.id.article_image).displayImage(image,
                        articleImage = true)
                article.findViewById<ImageView>(R.id.article_image).setOnClickListener(ImageClick(this, article))
            }
        }

    }
}
