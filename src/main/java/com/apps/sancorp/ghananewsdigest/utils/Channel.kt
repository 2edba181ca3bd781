/*
 * Carries a news channel's identity, URLs, parser code and category tabs in a Parcelable form so
 * it can be passed between Android components; the Parcel-reading constructor and writeToParcel
 * share one field order.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.os.Parcel
import android.os.Parcelable

data class Channel(
    var id: Int,
    var name: String,
    var pic: String,
    val siteURL: String,
    val feedURL: String,
    var parser: Int,
    val categories: ArrayList<Categories> = ArrayList(),
    val category: String = ""
) : Parcelable {
    /**
     * Reads in the exact order writeToParcel writes; categories come back through
     * Categories.CREATOR, and the !! throws if that slot holds a null list.
     */
    constructor(source: Parcel) : this(
        source.readInt(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readString().wrapCast(),
        source.readInt(),
        source.createTypedArrayList(Categories.CREATOR)!!,
        source.readString().wrapCast()
    )

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
        writeInt(id)
        writeString(name)
        writeString(pic)
        writeString(siteURL)
        writeString(feedURL)
        writeInt(parser)
        // Each category is flattened with its own writeToParcel.
        writeTypedList(categories)
        writeString(category)
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Channel> = object : Parcelable.Creator<Channel> {
            override fun createFromParcel(source: Parcel): Channel = Channel(source)
            override fun newArray(size: Int): Array<Channel?> = arrayOfNulls(size)
        }
    }
}
