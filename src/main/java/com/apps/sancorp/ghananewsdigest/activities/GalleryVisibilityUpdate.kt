/*
 * Runs on the UI thread after GetImagesTask finds more than one image tag. It makes the gallery
 * target and the gallery button visible and sets the gallery icon.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.view.View
import android.widget.ImageView
import androidx.core.content.res.ResourcesCompat
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.visible

class GalleryVisibilityUpdate(private val article: ViewArticle) : (ViewArticle) ->Unit {
    override fun invoke(activity: ViewArticle) {
        // The safe calls skip any view that is not found instead of throwing.
        article.findViewById<View>(R.id.target_view)?.visible()
        article.findViewById<ImageView>(R.id.gallery)?.visible()
        article.findViewById<ImageView>(R.id.gallery)?.setImageDrawable(ResourcesCompat.getDrawable(article.resources, R.drawable.ic_gallery, null))

    }

}
