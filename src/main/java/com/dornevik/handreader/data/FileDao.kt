/*
 * Room access to the file table. The with-count queries left-join passing on its file column and
 * group by file, so each FileWithPassingCount gets the number of its passings, or 0 when it has
 * none.
 */
package com.dornevik.handreader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Insert
import androidx.room.Query
import androidx.room.Update

@Dao
interface FileDao {

    @Insert
    suspend fun insertFile(file: File)

    @Update
    suspend fun updateFile(file: File)

    /**
     * There is no LIMIT, but a single-object LiveData gets only the first row from Room, so
     * observers see the file with the largest ts, or null when the table is empty.
     */
    @Query("SELECT * FROM file ORDER BY ts DESC")
    fun getLastFile(): LiveData<File?>

    @Query(
        "SELECT f.*, count(p._id) as passing_count FROM file as f " +
                "LEFT JOIN passing as p ON f._id = p.file " +
                "GROUP BY f._id " +
                "ORDER BY ts DESC;"
    )
    fun getFilesWithCount(): List<FileWithPassingCount>

    /**
     * The files whose sync_status is FILE_SHOULD_BE_SYNCED, each with the count of all its passings
     * (0 for a file without any).
     */
    @Query("SELECT f.*, count(p._id) as passing_count FROM file as f " +
            "LEFT JOIN passing as p ON f._id = p.file " +
            "WHERE f.sync_status = 0 " +
            "GROUP BY f._id " +
            "ORDER BY ts DESC;"
    )
    suspend fun getNotSyncedFiles(): List<FileWithPassingCount>

    @Query("SELECT f.*, count(p._id) as passing_count FROM file as f " +
            "LEFT JOIN passing as p ON f._id = p.file " +
            "GROUP BY f._id " +
            "ORDER BY ts DESC LIMIT 1;"
    )
    /**
     * Uses the same join as getFilesWithCount, but LIMIT 1 keeps only the newest file. It returns
     * null when no file exists and, not being suspend, runs on the calling thread.
     */
    fun getLastFileWithCount(): FileWithPassingCount?

    @Query("DELETE FROM file")
    suspend fun clear()
}
