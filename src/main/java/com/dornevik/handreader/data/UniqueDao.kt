/*
 * getCount counts distinct tags in passing, while clear empties the separate UniquePassing table.
 */
package com.dornevik.handreader.data

import androidx.lifecycle.LiveData
import androidx.room.Dao
import androidx.room.Query

@Dao
interface UniqueDao {
    @Query("SELECT COUNT(DISTINCT(tag)) FROM passing")
    fun getCount(): LiveData<Int>

    @Query("DELETE FROM UniquePassing")
    suspend fun clear()
}
