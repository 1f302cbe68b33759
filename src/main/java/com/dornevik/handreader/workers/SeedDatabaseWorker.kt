/*
 * A worker that inserts one File row for the active file id, stamped with the current time and the
 * time zone offset.
 */
package com.dornevik.handreader.workers

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters
import com.dornevik.handreader.FILE_IS_SYNCED
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.AppDatabase
import com.dornevik.handreader.data.File
import com.dornevik.handreader.utils.DateTimeUtils
import java.util.Date
import timber.log.Timber

/**
 * Enqueued when the database is first created: inserts the file that AppSettings.activeFile
 * names, so passings (each with a foreign key to a file) can be stored from the start.
 */
class SeedDatabaseWorker(
    context: Context,
    workerParams: WorkerParameters
) : CoroutineWorker(context, workerParams) {

    override suspend fun doWork(): Result {
        return try {
            val settings = AppSettings.getInstance(applicationContext)
            AppDatabase.getInstance(applicationContext).fileDao().insertFile(
                File(
                    id = settings.activeFile,
                    timestampUtc = Date().time,
                    timeZoneOffsetMs = DateTimeUtils.getUtcDiffInMs(),
                    firstChipIndex = settings.passingIndex + 1,
                    syncStatus = FILE_IS_SYNCED
                )
            )
            Result.success()
        } catch (e: Exception) {
            Timber.e(e, "Error seeding database")
            // Any exception is logged and reported as failure, so WorkManager does not retry the
            // work.
            Result.failure()
        }
    }
}
