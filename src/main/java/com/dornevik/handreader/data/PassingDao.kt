/*
 * Room access to the passing table: inserts, counts for display, time correction and an upload
 * queue driven by upload_status (0 new, 1 scheduled, 2 uploaded). setPassingUploaded moves rows to
 * 2, while updateTimeSync and requestNewUploadFromIndex put uploaded rows back into the queue.
 */
package com.dornevik.handreader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao
interface PassingDao {
    /**
     * Returns the generated _id of the new row.
     */
    @Insert
    suspend fun insertPassing(passing: Passing): Long

    /**
     * Only rows already uploaded (status 2) are rewritten, and they are reset to 0 so they upload
     * again. For example, corrMs 500 and utc_diff_ms 1000 give gps_corr_ms -500 and ts 1500.
     */
    @Query(
        "UPDATE passing SET " +
                "gps_corr_ms = (:corrMs - utc_diff_ms), " +
                "ts = (utc_diff_ms + :corrMs)," +
                "upload_status = 0" +
                " WHERE upload_status = 2"
    )
    suspend fun updateTimeSync(corrMs: Int)

    @Query("SELECT * FROM passing ORDER BY ts ASC")
    suspend fun getAll(): List<Passing>

    /**
     * Statuses 0 and 1 both count as queued, and rows come oldest first.
     */
    @Query("SELECT * FROM passing WHERE upload_status < 2 ORDER BY ts ASC")
    suspend fun getUploadQueue(): List<Passing>

    @Query("SELECT count(*) FROM passing WHERE upload_status < 2")
    fun getUploadQueueCount(): Flow<Int>

    /**
     * Only passings at or after the given id with status 2 are marked 1, which puts them back in
     * the upload queue; earlier ids are left untouched.
     */
    @Query(
        "UPDATE passing SET upload_status = 1" +
                " WHERE _id >= :index AND upload_status = 2"
    )
    fun requestNewUploadFromIndex(index: Long)

    /**
     * Ids with no matching row are ignored.
     */
    @Query("UPDATE passing SET upload_status = 2 WHERE _id IN (:indexes)")
    suspend fun setPassingUploaded(indexes: List<Long>)

    @Query("SELECT count(*) FROM passing")
    fun getTotalCount(): LiveData<Int>

    @Query("SELECT count(*) FROM passing")
    fun flowCount(): Flow<Int>

    /**
     * Returns the newest 50 passings of one file, with only the columns PassingMinimal maps.
     */
    @Query("SELECT _id, tag, ts, gps_corr_ms FROM passing WHERE file = :file ORDER BY ts DESC LIMIT 50")
    fun getMinimalPassingsForFile(file: Long): LiveData<List<PassingMinimal>>

    /**
     * Null when the table is empty.
     */
    @Query("SELECT ts FROM passing ORDER BY ts DESC LIMIT 1")
    fun getLastPassingTime(): LiveData<Long?>

    @Query("DELETE FROM passing")
    suspend fun clear()
}
