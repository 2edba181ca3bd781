/*
 * Callback that hides the circle share menu and the overlay view behind it, so the menu and its
 * backdrop go away together.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.view.View
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone
import com.imangazaliev.circlemenu.CircleMenu

class CircleMenuHide(private val article: ViewArticle) :  ()-> Unit {
    override fun invoke() {
        article.findViewById<CircleMenu>(R.id.circleMenu).gone()
        article.findViewById<View>(R.id.dialog_overlay).gone()
    }

}
