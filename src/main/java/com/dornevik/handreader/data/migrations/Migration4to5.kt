/*
 * Adds a non-null sync_status column to files, giving every existing row the value 1.
 */
package com.dornevik.handreader.data.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase

val MIGRATION_4_to_5 = object : Migration(4, 5) {
    override fun migrate(database: SupportSQLiteDatabase) {
        database.execSQL("ALTER TABLE files ADD sync_status INTEGER DEFAULT 1 NOT NULL")
    }
}
