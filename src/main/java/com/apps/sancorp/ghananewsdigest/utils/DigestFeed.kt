/*
 * A news feed item that Android can pass between components through a Parcel, and that sorts by
 * link and then image. The secondary constructor rebuilds an item by reading the fields in the
 * same order that writeToParcel writes them. CREATOR hands each incoming parcel to that
 * constructor.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.os.Parcel
import android.os.Parcelable

data class DigestFeed(
        val id: String,
        val channelId: Int,
        var title: String,
        var author: String,
        var link: String,
        var pubDate: Long,
        var description: String,
        var image: String,
        var content: String,
        val category: String,
        var isRead: Boolean? = false,
        var tags: ArrayList<Tags>? = ArrayList()): Parcelable, Comparable<DigestFeed> {

    /**
     * Reads must match writeToParcel field for field and type for type, or every later value is
     * read from the wrong position.
     */
    constructor(source: Parcel) : this(
            wrapCast(source.readString()),
            source.readInt(),
            wrapCast(source.readString()),
            wrapCast(source.readString()),
            wrapCast(source.readString()),
            source.readLong(),
            wrapCast(source.readString()),
            wrapCast(source.readString()),
            wrapCast(source.readString()),
            wrapCast(source.readString()),
            source.readValue(Boolean::class.java.classLoader) as Boolean?,
            ArrayList<Tags>().apply { source.readList(this as MutableList<Any?>, Tags::class.java.classLoader) }
    )

    // Same link and image count as the same item; others are ordered by link, then image.
    override fun compareTo(other: DigestFeed): Int {
        // Two items with the same link and image compare as 0 even when equals, which this data
        // class bases on every constructor field, returns false.
        return compareValuesBy(this, other, { it.link }, { it.image })
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(id)
        dest.writeInt(channelId)
        dest.writeString(title)
        dest.writeString(author)
        dest.writeString(link)
        dest.writeLong(pubDate)
        dest.writeString(description)
        dest.writeString(image)
        dest.writeString(content)
        dest.writeString(category)
        // writeValue is used here because isRead is nullable, and readValue gives back null if
        // null was written.
        dest.writeValue(isRead)
        dest.writeList(tags as MutableList<Any?>?)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<DigestFeed> = object : Parcelable.Creator<DigestFeed> {
            override fun createFromParcel(source: Parcel): DigestFeed =
                    DigestFeed(source)

            override fun newArray(size: Int): Array<DigestFeed?> = arrayOfNulls(size)
        }
    }

}
