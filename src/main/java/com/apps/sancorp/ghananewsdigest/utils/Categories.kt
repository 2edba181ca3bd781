/*
 * Holds one named feed tab, a label and its feed URL, that can be passed through Android Parcels;
 * writeToParcel and the Parcel-reading constructor must keep the same field order.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.os.Parcel
import android.os.Parcelable

data class Categories(
    val name: String,
    val feedURL: String) : Parcelable{

    /**
     * Fields are read back in the order writeToParcel writes them: name, then feedURL.
     */
    constructor(source: Parcel) : this(
        source.readString().wrapCast(),
        source.readString().wrapCast()
    )

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeString(name)
        writeString(feedURL)
    }

    override fun describeContents() = 0

    companion object {
        // The tab for a channel's own feed, put ahead of its categories
        fun getHome(feedURL: String) = Categories("Home", feedURL)

        @JvmField
        val CREATOR: Parcelable.Creator<Categories> = object : Parcelable.Creator<Categories> {
            override fun createFromParcel(source: Parcel): Categories = Categories(source)
            override fun newArray(size: Int): Array<Categories?> = arrayOfNulls(size)
        }
    }

}
