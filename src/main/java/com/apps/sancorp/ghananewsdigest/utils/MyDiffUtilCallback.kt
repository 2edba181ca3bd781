/*
 * Lets RecyclerView's DiffUtil compare two nullable DigestFeed lists, with a null list counting as
 * empty. Every old and new position is reported as the same item, so DiffUtil relies on compareTo
 * to decide whether a row changed. For changed rows, getChangePayload returns a Bundle holding
 * only the link and image values that differ.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.os.Bundle

import androidx.recyclerview.widget.DiffUtil

class MyDiffUtilCallback : DiffUtil.Callback {
    private val newList: ArrayList<DigestFeed>?
    private val oldList: ArrayList<DigestFeed>?

    constructor(newList: ArrayList<DigestFeed>?, oldList: ArrayList<DigestFeed>?) : super() {
        this.newList = newList
        this.oldList = oldList
    }

    override fun getOldListSize(): Int {
        return oldList?.size ?: 0
    }

    override fun getNewListSize(): Int {
        return newList?.size ?: 0
    }

    override fun areItemsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {
        // Because this is always true, rows are never seen as moved, inserted or removed by
        // identity. Differences show up as content changes instead.
        return true
    }

    override fun areContentsTheSame(oldItemPosition: Int, newItemPosition: Int): Boolean {

        return newList!![newItemPosition].compareTo(oldList!![oldItemPosition]) == 0

    }

    /**
     * The destructuring takes the fifth component as link and the eighth as image. The Bundle
     * contains only the keys that differ, and null means neither changed.
     */
    override fun getChangePayload(oldItemPosition: Int, newItemPosition: Int): Any? {
        //you can return particular field for changed item.

        val (_, _, _, _, link, _, _, image) = newList!![newItemPosition]

        val (_, _, _, _, link1, _, _, image1) = oldList!![oldItemPosition]

        val diff = Bundle()

        if (link != link1)
            diff.putString("link", link)

        if (image != image1)
            diff.putString("image", image)

        return if (diff.size() == 0) null else diff
    }
}
