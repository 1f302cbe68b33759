package com.dornevik.handreader.data

import android.os.Parcel
import android.os.Parcelable
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import androidx.room.PrimaryKey

/**
 * Deleting a file cascades to its passings; the index on "file" keeps that cascade and per-file
 * queries from scanning the table.
 */
@Entity(
    foreignKeys = [
        ForeignKey(
            entity = File::class,
            parentColumns = arrayOf("_id"),
            childColumns = arrayOf("file"),
            onDelete = ForeignKey.CASCADE
        )
    ],
    indices = [
        Index(value = ["ts"]),
        Index(value = ["file"])
    ]
)
/**
 * One chip read, belonging to a file through [file].
 */
data class Passing(
    /**
     * Is key and from 1 up to something
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val index: Long,

    /**
     * Raw chip id. A 12-digit hex number in string format.
     * e.g. "00000000E895"
     */
    @ColumnInfo(name = "raw_tag")
    val tagRaw: String,

    /**
     * Tag short name, e.g. "895"
     */
    @ColumnInfo(name = "tag")
    val chipCode: String,

    /**
     * RFID RTC time in ms UTC.
     *
     * For offline device: the first passing [timestampUtc] is pretty accurate, and the rest are estimated using the chip's reported time
     * For online device with GPS: every passing [timestampUtc] is set using GPS and corrected for time surrounding it
     * @see [utcDiffMs]
     */
    @ColumnInfo(name = "ts")
    val timestampUtc: Long,

    /**
     * This is the time difference between utc time and ms at time of receiving it on our end
     * For an online device, this gives an instant time correction value
     */
    @ColumnInfo(name = "utc_diff_ms")
    val utcDiffMs: Long,

    /**
     * How much we changed [timestampUtc] based on the time we got from GPS
     */
    @ColumnInfo(name = "gps_corr_ms")
    var gpsCorrMs: Int,

    @ColumnInfo(name = "rssi")
    var strength: Int,

    @ColumnInfo(name = "hits")
    var hits: Int,

    /**
     * 0 = not uploaded yet (new passing)
     * 1 = passing is scheduled for upload
     * 2 = uploaded
     */
    @ColumnInfo(name = "upload_status")
    var uploadStatus: Int,

    @ColumnInfo(name = "file")
    var file: Long,
) : Parcelable {
    // Builds a new passing for insert: id 0 lets Room assign the key, and uploadStatus starts at
    // 0.
    @Ignore
    constructor(tagRaw: String, chipCode: String, timestampUtc: Long, utcDiffMs: Long, gpsCorrMs: Int, strength: Int, hits: Int, fileId: Long) : this(
        0,
        tagRaw,
        chipCode,
        timestampUtc,
        utcDiffMs,
        gpsCorrMs,
        strength,
        hits,
        uploadStatus = 0,
        fileId
    )

    companion object {
        @Suppress("unused") // For parcelable
        @JvmField
        val CREATOR: Parcelable.Creator<Passing> = object : Parcelable.Creator<Passing> {
            override fun createFromParcel(parcel: Parcel) = Passing(parcel)
            override fun newArray(size: Int): Array<Passing?> = arrayOfNulls(size)
        }
    }

    // Field order must match writeToParcel exactly; the two strings are never written as null,
    // hence the non-null assertions.
    constructor(parcel: Parcel) : this(
        parcel.readLong(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readLong(),
        parcel.readLong(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readInt(),
        parcel.readLong()
    )

    // Order here defines the parcel layout read back by the Parcel constructor.
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeLong(index)
        parcel.writeString(tagRaw)
        parcel.writeString(chipCode)
        parcel.writeLong(timestampUtc)
        parcel.writeLong(utcDiffMs)
        parcel.writeInt(gpsCorrMs)
        parcel.writeInt(strength)
        parcel.writeInt(hits)
        parcel.writeInt(uploadStatus)
        parcel.writeLong(file)
    }

    override fun describeContents() = 0
}
