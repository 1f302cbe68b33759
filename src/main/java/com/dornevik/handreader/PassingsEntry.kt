/*
 * Column name strings for passing records. The timestamp and correction constants map to the
 * shorter column names "timestamp" and "correction", not to their constant names.
 */
package com.dornevik.handreader

import android.provider.BaseColumns

object PassingsEntry : BaseColumns {
    const val COLUMN_NAME_CHIPCODE = "chipcode"

    const val COLUMN_NAME_TIMESTAMP_UTC_MS = "timestamp"

    const val COLUMN_NAME_TIMECORR_MS = "correction"

    const val COLUMN_NAME_CHIPINDEX = "chipindex"

    const val COLUMN_NAME_UPLOADSTATUS = "upload"

    const val COLUMN_NAME_HITS = "hits"

    const val COLUMN_NAME_SIGNALSTRENGTH = "signalstrength"

    const val COLUMN_NAME_UTC_DIFF_MS = "utc_diff_ms"
}
