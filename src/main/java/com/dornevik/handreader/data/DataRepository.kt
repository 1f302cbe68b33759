/*
 * Sits between the DAOs and the rest of the app, and tracks which file new passings belong to. The
 * active file id is kept both in AppSettings, which persists it, and in a StateFlow, so flows that
 * depend on it query again when it changes. insertPassing stamps each passing with the active file
 * and stores the insert id as the passing index. createNewFile then derives the next file's id and
 * first chip index from those two values, and switches the active file only if the insert
 * succeeds.
 */
package com.dornevik.handreader.data

import androidx.lifecycle.LiveData
import androidx.lifecycle.asFlow
import com.dornevik.handreader.FILE_IS_SYNCED
import com.dornevik.handreader.FILE_SHOULD_BE_SYNCED
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.utils.DateTimeUtils
import java.util.Date
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.transformLatest
import timber.log.Timber

class DataRepository private constructor(
    private val fileDao: FileDao,
    private val passingDao: PassingDao,
    private val uniqueDao: UniqueDao
) {
    /**
     * Starts from the persisted value, so the active file survives app restarts.
     */
    private val activeFile: MutableStateFlow<Long> = MutableStateFlow(AppSettings.getInstance(MainApplication.app).activeFile)

    /**
     * Emitting on the flow here makes getMinimalPassingsForActiveFile switch to the new file's
     * query.
     */
    private fun setActiveFile(value: Long) {
        AppSettings.getInstance(MainApplication.app).activeFile = value
        activeFile.value = value
    }

    private fun getPassingIndex(): Long {
        return AppSettings.getInstance(MainApplication.app).passingIndex
    }

    private fun setPassingIndex(value: Long) {
        AppSettings.getInstance(MainApplication.app).passingIndex = value
    }

    suspend fun insertPassing(passing: Passing) {
        // Any file the caller set is overwritten, and the caller's object is changed in place.
        passing.file = activeFile.value
        // The id returned by the insert is stored as the passing index, which later seeds
        // firstChipIndex of the next file.
        setPassingIndex(passingDao.insertPassing(passing))
    }

    /**
     * transformLatest cancels the previous file's collection when the id changes, so only the
     * current file's list is emitted.
     */
    fun getMinimalPassingsForActiveFile(): Flow<List<PassingMinimal>> = activeFile.transformLatest { selectedFile ->
       emitAll(passingDao.getMinimalPassingsForFile(selectedFile).asFlow())
    }

    fun getLastPassingTime(): LiveData<Long?> {
        return passingDao.getLastPassingTime()
    }

    fun getMinimalPassingsForFile(fileId: Long): LiveData<List<PassingMinimal>> {
        return passingDao.getMinimalPassingsForFile(fileId)
    }

    suspend fun getAllPassings(): List<Passing> {
        return passingDao.getAll()
    }

    fun getUniqueCount(): LiveData<Int> {
        return uniqueDao.getCount()
    }

    fun flowTotalCount(): Flow<Int> {
        return passingDao.flowCount()
    }

    fun getTotalCount() : LiveData<Int> {
        return passingDao.getTotalCount()
    }

    fun getUploadQueueCount(): Flow<Int> {
        return passingDao.getUploadQueueCount()
    }

    fun requestNewUploadFromIndex(index: Long) {
        passingDao.requestNewUploadFromIndex(index)
    }

    suspend fun getUploadQueue(): List<Passing> {
        return passingDao.getUploadQueue()
    }

    suspend fun setPassingUploaded(indexes: List<Long>) {
        // Large lists are split so each update's list stays below SQLite's traditional 999
        // bound-parameter limit. For example, 2000 ids become calls of 900, 900 and 200, while 998
        // ids go in one call.
        if (indexes.size < 999) {
            passingDao.setPassingUploaded(indexes)
        } else {
            // Large lists are updated in chunks
            indexes.chunked(900).forEach { chunk ->
                passingDao.setPassingUploaded(chunk)
            }
        }
    }

    suspend fun updateTimeSync(corrMs: Int) {
        passingDao.updateTimeSync(corrMs)
    }

    suspend fun createNewFile(syncRequired: Boolean) {
        // Relies on file ids being sequential. For example, with active file 4 and last passing
        // index 120, this creates file 5 with firstChipIndex 121.
        val newFileId = activeFile.value + 1

        try {
            val newFile = File(
                id = newFileId,
                timestampUtc = Date().time,
                timeZoneOffsetMs = DateTimeUtils.getUtcDiffInMs(),
                firstChipIndex = getPassingIndex() + 1,
                syncStatus = if (syncRequired) FILE_SHOULD_BE_SYNCED else FILE_IS_SYNCED
            )
            fileDao.insertFile(newFile)
        } catch (e: Throwable) {
            Timber.e(e)
            return
        }
        setActiveFile(newFileId)
    }

    fun getLastFile(): LiveData<File?> {
        return fileDao.getLastFile()
    }

    fun getLastFileWithCount(): FileWithPassingCount? {
        return fileDao.getLastFileWithCount()
    }

    fun getFilesWithCount(): List<FileWithPassingCount> {
        return fileDao.getFilesWithCount()
    }

    suspend fun getNotSyncedFiles(): List<FileWithPassingCount> {
        return fileDao.getNotSyncedFiles()
    }

    suspend fun updateFile(file: File) {
        fileDao.updateFile(file)
    }

    suspend fun clear() {
        fileDao.clear()
        passingDao.clear()
        uniqueDao.clear()
        // Resetting to 0 means the next createNewFile creates file 1.
        setActiveFile(0)
    }

    companion object {
        @Volatile
        private var instance: DataRepository? = null

        /**
         * Only the DAOs from the first call are kept; later calls return the existing instance and
         * ignore their arguments.
         */
        fun getInstance(fileDao: FileDao, passingDao: PassingDao, uniqueDao: UniqueDao) =
            instance ?: synchronized(this) {
                instance ?: DataRepository(
                    fileDao,
                    passingDao,
                    uniqueDao
                ).also { instance = it }
            }
    }
}
