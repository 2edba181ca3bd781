package com.apps.sancorp.ghananewsdigest.views

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.AttributeSet
import androidx.viewpager.widget.ViewPager

/**
 * A ViewPager that moves to the next page every interval once started, going back to the first
 * page after the last.
 */
class AutoViewPager : ViewPager {

    private var interval = 5000L
    private val scrollHandler = Handler(Looper.getMainLooper())

    private val scroll = object : Runnable {
        override fun run() {
            val count = adapter?.count ?: 0
            if (count > 0) {
                // Wraps after the last page; with 4 pages the turns go 1, 2, 3, 0.
                currentItem = if (currentItem + 1 < count) currentItem + 1 else 0
            }
            // Reposts even while the adapter is empty, so pages that appear later start turning
            // without another start call.
            scrollHandler.postDelayed(this, interval)
        }
    }

    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)

    /**
     * Takes effect at the next repost; a turn already queued keeps its old delay.
     */
    fun setInterval(interval: Long) {
        this.interval = interval
    }

    /**
     * Starting again while already running restarts the countdown instead of adding a second one.
     */
    fun startAutoScroll() {
        scrollHandler.removeCallbacks(scroll)
        scrollHandler.postDelayed(scroll, interval)
    }

    fun stopAutoScroll() {
        scrollHandler.removeCallbacks(scroll)
    }
}
