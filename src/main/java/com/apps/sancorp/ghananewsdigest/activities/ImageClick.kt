/*
 * Click listener that opens the image dialog for the feed's main image, passing true to
 * showImageDialog.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.view.View
import com.apps.sancorp.ghananewsdigest.utils.DigestFeed

class ImageClick(private val feed: DigestFeed, private val article: ViewArticle) :  View.OnClickListener {
    override fun onClick(v: View?) {
        article.showImageDialog(feed.image, true)
    }

}
