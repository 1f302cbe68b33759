/*
 * A Room table with one row per tag: the unique index on tag rejects a second row with the same
 * tag, and the caller supplies _id.
 */
package com.dornevik.handreader.data

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Index
import androidx.room.PrimaryKey

@Entity(
    indices = [Index(value = ["tag"], unique = true)],
    inheritSuperIndices = true
)
data class UniquePassing(
    @PrimaryKey(autoGenerate = false)
    @ColumnInfo(name = "_id")
    val _id: Long,
    @ColumnInfo(name = "tag")
    val chipCode: String,
)
