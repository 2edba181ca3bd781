/*
 * One callback with no arguments and no result.
 */
package com.apps.sancorp.ghananewsdigest.utils

interface OnLoadMoreListener {
    fun onLoadMore()
}
