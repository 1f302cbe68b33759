/*
 * Drives RFIDWrapper, once it is activated on the app from AppRule, with two tag reports through
 * RFIDHandler.listener, and checks the passings it stores in the repository. The first report
 * comes before any GPS time difference is set and the second after 1500 ms is set, so the two
 * passings carry different clock corrections.
 */
package com.dornevik.handreader.utils

import com.dornevik.handreader.AppRule
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.timecorrection.SYNC_NONE
import com.dornevik.handreader.timecorrection.TimeManager
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RFIDWrapperTest {
    @get:Rule
    val rule = AppRule()

    @Test
    fun eachBibTagBecomesAPassingOfTheActiveFileWithTheClockCorrection() {
        // The seeded files must exist before activation, because the passings are expected in file
        // 1.
        rule.awaitSeededFiles()
        RFIDWrapper.activate(rule.app)
        val before = System.currentTimeMillis()

        // Before any time sync the correction is the "none" value; after it, the opposite of the
        // clock's difference (here the device runs 1.5 s ahead of GPS time).
        RFIDHandler.listener!!.onBibtagReceived("E2801160600002054C9A3B21", -60)
        // Waiting for the first passing before the time difference is set keeps it from being
        // built with the new correction.
        rule.await(read = { runBlocking { rule.repository.getAllPassings() } }) { it.size == 1 }
        TimeManager.setGpsTimeDiffInMs(1500)
        RFIDHandler.listener!!.onBibtagReceived("E2801160600002054C9A3B22", -70)
        val (first, second) = rule.await(read = { runBlocking { rule.repository.getAllPassings() } }) { it.size == 2 }

        assertEquals("E2801160600002054C9A3B21", first.tagRaw)
        assertEquals(BibTagDecoder().decodeFromString(first.tagRaw), first.chipCode)
        assertEquals(-60, first.strength)
        assertEquals(1, first.hits)
        assertEquals(1L, first.file)
        assertTrue(first.timestampUtc >= before)
        assertEquals(DateTimeUtils.getUtcDiffInMs(), first.utcDiffMs)
        assertEquals(SYNC_NONE, first.gpsCorrMs)
        assertEquals(-1500, second.gpsCorrMs)
    }
}
