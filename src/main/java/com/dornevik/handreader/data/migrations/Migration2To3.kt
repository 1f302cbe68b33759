/*
 * Creates passings_unique with a uniqueness constraint on chipcode and fills it from every
 * T-prefixed chipcode table. INSERT OR IGNORE skips codes already present, so a code repeated
 * across tables is stored once.
 */
package com.dornevik.handreader.data.migrations

import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import timber.log.Timber

class Migration2To3 : Migration(2, 3) {
    override fun migrate(db: SupportSQLiteDatabase) {
        // Create the table which will keep track of all unique chipcodes
        db.execSQL("CREATE TABLE IF NOT EXISTS 'passings_unique' (chipcode TEXT, UNIQUE (chipcode))")

        getChipcodeTableList(db).forEach {
            Timber.d("Migrating " + it)
            db.execSQL("INSERT OR IGNORE INTO passings_unique SELECT DISTINCT chipcode FROM $it")
        }
    }
}
