/*
 * Pairs an article id with a tag string, and makes the pair Parcelable so it can travel in an
 * Intent or Bundle.
 */
package com.apps.sancorp.ghananewsdigest.utils

import android.os.Parcel
import android.os.Parcelable

data class Tags(
        val articleId: String?,
        val tag: String
) : Parcelable {
        /**
         * Reads the fields in the same order writeToParcel writes them; changing one order
         * requires changing the other.
         */
        constructor(source: Parcel) : this(
                source.readString().wrapCast(),
                source.readString().wrapCast()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) = with(dest) {
                writeString(articleId)
                writeString(tag)
        }

        override fun describeContents() = 0

        companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<Tags> = object : Parcelable.Creator<Tags> {
                        override fun createFromParcel(source: Parcel): Tags = Tags(source)
                        override fun newArray(size: Int): Array<Tags?> = arrayOfNulls(size)
                }
        }
}
