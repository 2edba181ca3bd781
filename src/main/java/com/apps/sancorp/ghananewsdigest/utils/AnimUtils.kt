/*
 * Animates a progress bar from its current value to a target over 200 ms with a decelerating
 * curve, instead of jumping straight there.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import com.apps.sancorp.ghananewsdigest.views.ProgressBarAnimation

object AnimUtils {

    fun setProgressWithAnimation(to: Int, progressBar: ProgressBar){
        val anim = ProgressBarAnimation(progressBar, progressBar.progress, to)
        anim.duration = 200L
        anim.interpolator = DecelerateInterpolator()
        progressBar.startAnimation(anim)
    }

}
