/*
 * Pairs a File with the count of its passings, as read by the FileDao join queries, and carries
 * both through a Parcel.
 */
package com.dornevik.handreader.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Embedded

data class FileWithPassingCount(
    @Embedded
    val file: File,
    @ColumnInfo(name = "passing_count")
    var passingsCount: Long = 0,
): Parcelable {
    companion object {
        @Suppress("unused") // For parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<FileWithPassingCount> = object : Parcelable.Creator<FileWithPassingCount> {
            override fun createFromParcel(parcel: Parcel) = FileWithPassingCount(parcel)
            override fun newArray(size: Int): Array<FileWithPassingCount?> = arrayOfNulls(size)
        }
    }

    /**
     * Reads the File's fields first through File.CREATOR and then the count. This must match the
     * order in writeToParcel, or the values are read into the wrong fields.
     */
    constructor(parcel: Parcel) : this(
        File.CREATOR.createFromParcel(parcel), parcel.readLong()
    )

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        file.writeToParcel(parcel, flags)
        parcel.writeLong(passingsCount)
    }

    override fun describeContents() = 0
}
