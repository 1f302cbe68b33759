/*
 * Moves the database from one T table per file to a single passings table, and rebuilds files and
 * passings_unique in the layout created here. Files are copied through a renamed files_old table,
 * with _id becoming id. Each T table's rows are read into Passing objects, inserted into passings,
 * and then the table is dropped. Finally, passings_unique is renamed, recreated with an
 * autoincrement key and a unique index, refilled, and its old copy dropped. getRecords walks one
 * table, and cursorToItem maps each row.
 */
package com.dornevik.handreader.data.migrations

import android.database.Cursor
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.utils.BibTagDecoder
import timber.log.Timber
import java.util.ArrayList

class Migration3To4 : Migration(3,4) {
    override fun migrate(database: SupportSQLiteDatabase) {
        // Older databases may still hold the unique-code table as UNIQUE_CODES. The
        // case-insensitive lookup decides whether to rename it so that the later steps find
        // passings_unique.
        if (!tableExists(database, "passings_unique")) {
            database.execSQL("ALTER TABLE UNIQUE_CODES RENAME TO passings_unique;")
        }

        // This rename-copy-drop sequence recreates files with NOT NULL columns, carrying the old
        // _id values over as id.
        database.execSQL("ALTER TABLE FILES RENAME TO files_old;")
        database.execSQL("CREATE TABLE IF NOT EXISTS `files` (`id` INTEGER NOT NULL, `time_utc_ms` INTEGER NOT NULL, `utc_diff_ms` INTEGER NOT NULL, `first_chip_index` INTEGER NOT NULL, PRIMARY KEY(`id`))")
        database.execSQL(
            "INSERT INTO files (id, time_utc_ms, utc_diff_ms, first_chip_index) " +
                    "SELECT _id, time_utc_ms, utc_diff_ms, first_chip_index " +
                    "FROM files_old"
        )
        database.execSQL("DROP TABLE files_old")

        database.execSQL("CREATE TABLE IF NOT EXISTS `passings` (" +
                "`chipindex` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, " +
                "`tagRaw` TEXT NOT NULL, " +
                "`chipCode` TEXT NOT NULL, " +
                "`timestamp` INTEGER NOT NULL, " +
                "`utc_diff_ms` INTEGER NOT NULL, " +
                "`correction` INTEGER NOT NULL, " +
                "`signalstrength` INTEGER NOT NULL, " +
                "`hits` INTEGER NOT NULL, " +
                "`upload` INTEGER NOT NULL, " +
                "`file` INTEGER NOT NULL)")

        // Each T table is read fully into memory, its rows are inserted, and then it is dropped.
        // INSERT OR IGNORE skips any row whose chipindex already exists in passings.
        getChipcodeTableList(database).forEach { tableName ->
            getRecords(database, tableName).forEach{ passing ->
                Timber.d("Migrating passing " + passing.index)
                database.execSQL("INSERT OR IGNORE INTO `passings` (" +
                        "`chipindex`," +
                        "`tagRaw`," +
                        "`chipCode`," +
                        "`timestamp`," +
                        "`utc_diff_ms`," +
                        "`correction`," +
                        "`signalstrength`," +
                        "`hits`," +
                        "`upload`," +
                        "`file`) " +
                        "VALUES (?,?,?,?,?,?,?,?,?,?)",
                    arrayOf<Any?>(
                        passing.index,
                        passing.tagRaw,
                        passing.chipCode,
                        passing.timestampUtc,
                        passing.utcDiffMs,
                        passing.gpsCorrMs,
                        passing.strength,
                        passing.hits,
                        passing.uploadStatus,
                        passing.file))
            }

            database.execSQL("DROP TABLE $tableName")
        }

        // Same rename-copy-drop pattern: the old chipcode column is copied into uniqueChipcode
        // under a fresh autoincrement _id.
        database.execSQL("ALTER TABLE passings_unique RENAME TO passings_unique_old;")
        database.execSQL("CREATE TABLE IF NOT EXISTS `passings_unique` (`_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `uniqueChipcode` TEXT NOT NULL)")
        database.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_passings_unique_uniqueChipcode` ON `passings_unique` (`uniqueChipcode`)")
        database.execSQL("INSERT INTO passings_unique (uniqueChipcode) SELECT chipcode FROM passings_unique_old")
        database.execSQL("DROP TABLE passings_unique_old")
    }

    /**
     * Looks the table up in sqlite_master, ignoring case, and is true when at least one row
     * matches.
     */
    private fun tableExists(db: SupportSQLiteDatabase, name: String): Boolean {
        val c: Cursor = db.query(
            "SELECT name FROM sqlite_master WHERE type='table' AND name=? COLLATE NOCASE",
            arrayOf<Any?>(name))
        val exists = c.moveToFirst()
        c.close()
        return exists
    }

    /**
     * Reads all rows of one T table in _id order, handing cursorToItem the table name without its
     * leading T so it can serve as the file number.
     */
    private fun getRecords(db: SupportSQLiteDatabase, fileName: String): List<Passing> {
        val list: ArrayList<Passing> = ArrayList()

        val c: Cursor = db.query("SELECT * FROM '$fileName' ORDER BY _id ASC")
        if (c.moveToFirst()) {
            do {
                list.add(cursorToItem(c, fileName.removePrefix("T")))
            } while (c.moveToNext())
        }
        c.close()

        return list
    }

    /**
     * Maps one T-table row to a Passing. The table's chipcode column holds the raw tag, and the
     * decoded chipCode is recomputed with BibTagDecoder.
     */
    private fun cursorToItem(cursor: Cursor, fileName: String): Passing {
        val index: Long =
            cursor.getLong(cursor.getColumnIndex("chipindex"))
        val tagRaw: String =
            cursor.getString(cursor.getColumnIndex("chipcode"))
        val timestamp: Long =
            cursor.getLong(cursor.getColumnIndex("timestamp"))
        val utcDiffMs: Long =
            cursor.getLong(cursor.getColumnIndex("utc_diff_ms"))
        val gpsCorrection: Int =
            cursor.getInt(cursor.getColumnIndex("correction"))
        val uploadStatus: Int =
            cursor.getInt(cursor.getColumnIndex("upload"))
        val signalStrength: Int =
            cursor.getInt(cursor.getColumnIndex("signalstrength"))
        val hits: Int = cursor.getInt(cursor.getColumnIndex("hits"))

        val chipCode: String = BibTagDecoder().decodeFromString(tagRaw)

        // The file id is the stripped table name with its leading zeros removed, so table T0042
        // gives "0042" and then 42.
        return Passing(
            index,
            tagRaw,
            chipCode,
            timestamp,
            utcDiffMs,
            gpsCorrection,
            signalStrength,
            hits,
            uploadStatus,
            fileName.trimStart('0').toLong())
    }
}
