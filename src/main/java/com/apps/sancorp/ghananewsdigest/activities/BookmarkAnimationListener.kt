/*
 * Update listener for the bookmark animation. It runs on every frame but acts only once the
 * animation has ended: it dismisses the Lottie view, then passes a BookmarkAnimationHide to wait
 * so that the view is hidden as a follow-up step.
 */
package com.apps.sancorp.ghananewsdigest.activities

import android.animation.ValueAnimator
import com.airbnb.lottie.LottieAnimationView
import com.apps.sancorp.ghananewsdigest.R
import com.apps.sancorp.ghananewsdigest.utils.dismiss
import com.apps.sancorp.ghananewsdigest.utils.isEnded
import com.apps.sancorp.ghananewsdigest.utils.wait

class BookmarkAnimationListener(private val article: ViewArticle) :  ValueAnimator.AnimatorUpdateListener {
    override fun onAnimationUpdate(animation: ValueAnimator) {
        if(animation.isEnded()){
            val bookmarkAnimation = article.findViewById<LottieAnimationView>(R.id.bookmark_animation)
            bookmarkAnimation.dismiss()
            wait(article,1, BookmarkAnimationHide(article))
        }
    }

}
