/*
 * A narrow row filled by getMinimalPassingsForFile, whose four selected column names match these
 * fields so that Room maps them directly.
 */
package com.dornevik.handreader.data

import androidx.room.ColumnInfo
import androidx.room.PrimaryKey

data class PassingMinimal(
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "_id")
    val index: Long,
    @ColumnInfo(name = "tag")
    val chipCode: String,
    @ColumnInfo(name = "ts")
    val timestampUtc: Long,
    @ColumnInfo(name = "gps_corr_ms")
    var gpsCorrMs: Int,
)
