package com.dornevik.handreader.data.migrations

import android.database.Cursor
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber
import java.util.ArrayList

/**
 * Sentinel stored in utc_diff_ms columns meaning no offset was recorded; also compared against
 * correction values.
 */
const val UTC_DIFF_NONE_RECORDED = 777777L

fun getChipcodeTableList(db: SupportSQLiteDatabase): ArrayList<String> {
    // Find the names of all the ChipCode tables
    val tableNames = ArrayList<String>()

    // Lists every table; the cursor is closed only after the full walk.
    val c: Cursor = db.query("SELECT name FROM sqlite_master WHERE type='table'")
    if (c.moveToFirst()) {
        while (!c.isAfterLast) {
            val tableName: String = c.getString(0)
            // ChipCode file tables start with an upper case T
            if (tableName.startsWith("T")) {
                tableNames.add(tableName)
            }
            c.moveToNext()
        }
    }
    c.close()

    return tableNames
}

/**
 * Adds a utc_diff_ms column to the files table and to all chipcode tables.
 * Existing rows get the "nonexistent" value [UTC_DIFF_NONE_RECORDED].
 */
class Migration1To2 : Migration(1, 2) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // 1) Create a column utc_diff_ms for the files table
        db.execSQL("ALTER TABLE files ADD COLUMN utc_diff_ms BIGINT DEFAULT $UTC_DIFF_NONE_RECORDED;")

        // 2) Update all T-tables with a column utc_diff_ms
        getChipcodeTableList(db).forEach {
            Timber.d("Upgrading table name %s", it)
            db.execSQL("ALTER TABLE $it ADD COLUMN utc_diff_ms BIGINT DEFAULT $UTC_DIFF_NONE_RECORDED;")
        }
    }
}
