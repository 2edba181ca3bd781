package com.apps.sancorp.ghananewsdigest.utils

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * The feed lists change their article lists from background tasks, so a layout pass can meet an
 * adapter whose size no longer matches; the "Inconsistency detected" error is logged instead of
 * crashing, and the next layout pass catches up.
 */
class WrapContentLinearLayoutManager(context: Context?) : LinearLayoutManager(context) {

    /**
     * When the layout pass throws, it stops partway, so the children shown may be stale until the
     * next pass.
     */
    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            // Only IndexOutOfBoundsException is swallowed; any other failure in the layout pass
            // still propagates.
            super.onLayoutChildren(recycler, state)
        } catch (ex: IndexOutOfBoundsException) {
            e("onLayoutChildren: ${ex.message}")
        }
    }
}
