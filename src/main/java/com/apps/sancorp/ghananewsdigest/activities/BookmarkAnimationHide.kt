/*
 * Callback that hides the bookmark Lottie animation view in the given ViewArticle;
 * BookmarkAnimationListener hands it to wait once the animation ends.
 */
package com.apps.sancorp.ghananewsdigest.activities

import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.gone

class BookmarkAnimationHide(private val article: ViewArticle) :  ()-> Unit {
    override fun invoke() {
        val bookmarkAnimation = article.findViewById<LottieAnimationView>(R.id.bookmark_animation)
        bookmarkAnimation.gone()
    }

}
