package com.dornevik.handreader.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * Room entity, one row per reading file; the row id also yields the display name, so ids must stay
 * stable once assigned.
 */
@Entity
data class File(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val id: Long,
    /**
     * datetime in UTC when, according to system clock, the first chip of this file was read.
     * This might differ from GPS time, depending on what we get as gpsCorrMs
     */
    @ColumnInfo(name = "ts")
    var timestampUtc: Long,
    /**
     * offset in ms between UTC and local time at the time [timestampUtc] was set, as provided by our system clock
     */
    @ColumnInfo(name = "time_zone_offset")
    var timeZoneOffsetMs: Long,
    @ColumnInfo(name = "first_chip_index")
    var firstChipIndex: Long,
    /**
     * 0 = not synced (new file)
     * 1 = ended and ready for uploads
     * 2 = uploaded
     */
    @ColumnInfo(name = "sync_status")
    var syncStatus: Int
) : Parcelable {
    companion object {
        @Suppress("unused") // For parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<File> = object : Parcelable.Creator<File> {
            override fun createFromParcel(parcel: Parcel) = File(parcel)
            override fun newArray(size: Int): Array<File?> = arrayOfNulls(size)
        }
    }

    /**
     * Zero-padded to six digits, e.g. id 42 gives "000042"; ids above 999999 simply grow longer.
     */
    val name: String
        get() = "%06d".format(id)

    /**
     * Reads fields in exactly the order writeToParcel writes them; reordering either side corrupts
     * every field after the change.
     */
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt()
    )

    /**
     * FileWithPassingCount appends its own data right after these fields, so adding a field here
     * shifts that layout too.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(id)
        parcel.writeLong(timestampUtc)
        parcel.writeLong(timeZoneOffsetMs)
        parcel.writeLong(firstChipIndex)
        parcel.writeInt(syncStatus)
    }

    override fun describeContents() = 0
}
