/*
 * Opens one shared Room database holding the File, Passing and UniquePassing tables at schema
 * version 5, upgrading older files through the listed migration chain. When the database file is
 * first created, two callbacks run. One enqueues a one-time seeding worker. The other installs a
 * SQL trigger that copies each new passing's id and tag into UniquePassing when that tag is not
 * there yet.
 */
package com.dornevik.handreader.data

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.sqlite.db.SupportSQLiteDatabase
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import com.dornevik.handreader.data.migrations.Migration1To2
import com.dornevik.handreader.data.migrations.Migration2To3
import com.dornevik.handreader.data.migrations.Migration3To4
import com.dornevik.handreader.data.migrations.MIGRATION_4_to_5
import com.dornevik.handreader.workers.SeedDatabaseWorker

@Database(
    entities = [File::class, Passing::class, UniquePassing::class],
    version = 5,
    exportSchema = true
)
abstract class AppDatabase : RoomDatabase() {

    abstract fun fileDao(): FileDao
    abstract fun passingDao(): PassingDao
    abstract fun uniqueDao(): UniqueDao

    companion object {
        /**
         * Volatile makes the instance written inside the lock visible to other threads that read
         * it without locking.
         */
        @Volatile
        private var instance: AppDatabase? = null

        fun getInstance(context: Context): AppDatabase =
            instance ?: synchronized(this) {
                // The second null check inside the lock keeps two threads that both missed the
                // first check from building two databases.
                instance ?: buildDatabase(context).also { instance = it }
            }

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(
                context,
                AppDatabase::class.java,
                "DataStorageV1.db"
            )
                .addMigrations(Migration1To2(), Migration2To3(), Migration3To4(), MIGRATION_4_to_5)
                .addCallback(object : Callback() {
                    // Room calls onCreate only when the database file is first created, not when
                    // an existing file is opened or migrated, so seeding is queued once per fresh
                    // database.
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)

                        val request = OneTimeWorkRequestBuilder<SeedDatabaseWorker>().build()
                        WorkManager.getInstance(context).enqueue(request)
                    }
                })
                .addCallback(triggerCallback)
                .build()
        }

        // Keeps UniquePassing filled with every tag inserted into passing
        val triggerCallback = object : Callback() {
            override fun onCreate(db: SupportSQLiteDatabase) {
                super.onCreate(db)
                // This runs only for fresh databases, and IF NOT EXISTS makes a repeat harmless.
                // For example, inserting passings tagged A, B, A adds UniquePassing rows only for
                // the first A and for B, each keeping the _id of that first passing.
                db.execSQL("CREATE TRIGGER IF NOT EXISTS trg_onInsert_into_passing AFTER INSERT ON passing BEGIN INSERT INTO UniquePassing (_id, tag) SELECT NEW._id, NEW.tag WHERE NOT EXISTS (SELECT 1 FROM UniquePassing WHERE tag = NEW.tag); END;")
            }
        }
    }
}
