/*
 * Column name strings for file rows; BaseColumns also gives the object the standard _ID and _COUNT
 * names.
 */
package com.dornevik.handreader

import android.provider.BaseColumns

object FilesEntry : BaseColumns {
    const val COLUMN_NAME_FIRST_CHIP_INDEX = "first_chip_index"

    const val COLUMN_NAME_TIME_UTC_MS = "time_utc_ms"

    const val COLUMN_NAME_SYNC_STATUS = "sync_status"

    const val COLUMN_NAME_UTC_DIFF_MS = "utc_diff_ms"
}
