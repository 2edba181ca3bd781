// Stand-in for PopupBubble (not served): a clickable "new stories" label over a RecyclerView that
// hides itself when the list is scrolled back to the top.
package com.webianks.library

import android.content.Context
import android.util.AttributeSet
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView

class PopupBubble(context: Context, attrs: AttributeSet?) : TextView(context, attrs) {

    interface PopupBubbleClickListener {
        fun bubbleClicked(context: Context?)
    }

    private var listener: PopupBubbleClickListener? = null

    init {
        setOnClickListener { listener?.bubbleClicked(context) }
    }

    fun setRecyclerView(recyclerView: RecyclerView) {
        recyclerView.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                if (!recyclerView.canScrollVertically(-1)) hide()
            }
        })
    }

    fun setPopupBubbleListener(listener: PopupBubbleClickListener) {
        this.listener = listener
    }

    fun show() {
        visibility = VISIBLE
    }

    fun hide() {
        visibility = GONE
    }

    fun activate() {
        isActivated = true
    }

    fun deactivate() {
        isActivated = false
    }

    fun updateText(text: String) {
        this.text = text
    }
}
