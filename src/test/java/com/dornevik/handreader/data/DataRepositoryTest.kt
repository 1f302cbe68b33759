/*
 * Uses AppRule's repository on the seeded database. Passings go into the active file, and the
 * total, unique and last-time values follow them. createNewFile makes the new file active and sets
 * where its chip indexes start. setPassingUploaded clears every index it is given, even when there
 * are more than 999.
 */
package com.dornevik.handreader.data

import com.dornevik.handreader.AppRule
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class DataRepositoryTest {
    @get:Rule
    val rule = AppRule()

    /**
     * The tag fills both code fields, and the time defaults to 1000.
     */
    private fun passing(tag: String, ts: Long = 1_000L) = Passing(tag, tag, ts, 0, 0, -50, 1, 0)

    @Test
    fun passingLandsInSeededActiveFileAndCountsFollow() {
        val repo = rule.repository
        // The seeded data is a single file with id 1.
        assertEquals(listOf(1L), rule.awaitSeededFiles().map { it.file.id })

        runBlocking {
            repo.insertPassing(passing("111111"))
            repo.insertPassing(passing("111111", 2_000L))
            repo.insertPassing(passing("222222", 3_000L))
        }

        // The counts are observed values, awaited until they reach the expected number.
        assertEquals(3, rule.awaitValue(repo.getTotalCount()) { it == 3 })
        // Three passings but only two tags, since 111111 was read twice.
        assertEquals(2, rule.awaitValue(repo.getUniqueCount()) { it == 2 })
        assertEquals(3_000L, rule.awaitValue(repo.getLastPassingTime()) { it == 3_000L })
        assertEquals(3L, rule.files().single { it.file.id == 1L }.passingsCount)
        assertEquals(3, runBlocking { repo.getUploadQueue() }.size)
    }

    @Test
    fun newFileBecomesTheActiveOne() {
        val repo = rule.repository
        rule.awaitSeededFiles()

        runBlocking {
            // After createNewFile(true), the active file is 2, so the passing inserted next is
            // stored there.
            repo.createNewFile(true)
            repo.insertPassing(passing("333333"))
        }

        assertEquals(2L, rule.settings.activeFile)
        val newFile = rule.files().single { it.file.id == 2L }
        assertEquals(1L, newFile.passingsCount)
        assertEquals(com.dornevik.handreader.FILE_SHOULD_BE_SYNCED, newFile.file.syncStatus)
        // The next file starts after the last stored passing.
        runBlocking { repo.createNewFile(false) }
        // With one passing stored, file 3's firstChipIndex is 2.
        assertEquals(2L, rule.files().single { it.file.id == 3L }.file.firstChipIndex)
    }

    @Test
    fun moreThan999UploadedIndexesAreAllMarked() {
        val repo = rule.repository
        rule.awaitSeededFiles()
        // 1001 passings, each with its own tag and a time from 0 to 1000.
        runBlocking { repeat(1001) { repo.insertPassing(passing("T$it", it.toLong())) } }
        val queue = runBlocking { repo.getUploadQueue() }
        assertEquals(1001, queue.size)

        // All 1001 indexes go in one call; the queue ends up empty only if none of them is left
        // out.
        runBlocking { repo.setPassingUploaded(queue.map { it.index }) }

        assertTrue(runBlocking { repo.getUploadQueue() }.isEmpty())
    }
}
