/*
 * Two tests run the app against a module process that reports three bib tags at RSSI -55, -60 and
 * -65, plus a shorter code at -50. hold presses the key down, waits for passings, repeats the down
 * event, then releases it. The shared assertions check that each bib tag becomes exactly one
 * decoded passing per press, in the active file, with the beep played and reading stopped. The
 * first test presses twice on the main screen and checks the counts, the failed-scan log and the
 * screen texts. The second enables the accessibility service, feeds it keys through onKeyEvent and
 * checks its notification.
 */
package com.dornevik.handreader

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.provider.Settings
import android.view.KeyEvent
import android.widget.TextView
import com.dornevik.handreader.activities.main.MainActivity
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.services.TriggerButtonService
import com.dornevik.handreader.utils.BibTagDecoder
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowMediaPlayer.State.PLAYBACK_COMPLETED
import org.robolectric.shadows.ShadowMediaPlayer.State.STARTED

/**
 * Reading bib tags with the trigger key: MainActivity or TriggerButtonService → RFIDWrapper →
 * RFIDHandler → the reader library's local path → the module stand-in given three bib tags and a
 * shorter code.
 */
@RunWith(RobolectricTestRunner::class)
class ReadingTagsTest {
    /**
     * Three codes of the 24-character bib length, each given its own RSSI so the assertions can
     * tell them apart.
     */
    private val epcs = listOf("E20000172211014418901234", "E2000017221101441890ABCD", "E20000172211014418905678")
    /** A code of another length than a bib tag's 24 characters. */
    private val shortEpc = "E280116060000205"
    /**
     * Kept in a field so tests can use its helpers; the rule chain below is what runs it.
     */
    private val app = AppRule()

    /**
     * outerRule runs AppRule's before first and its after last, so the app exists around the
     * module process and is reset only after the reader is destroyed.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app)
        .around(ReaderModuleRule("${epcs[0]}:-55", "${epcs[1]}:-60", "${epcs[2]}:-65", "$shortEpc:-50"))

    private fun mainScreen(): MainActivity {
        // Waits for the seeded active file first, so the passings stored during the test go to it.
        app.awaitSeededFiles()
        return app.launch(MainActivity::class.java)
    }

    /**
     * Used as await's read; blocks until the IO query returns all passings.
     */
    private fun passings(): List<Passing> = runBlocking(Dispatchers.IO) { app.repository.getAllPassings() }

    /**
     * Holds the key through several inventory rounds, so each tag is reported again meanwhile, and
     * its down event repeats as a held key's does; [count] passings in all are awaited.
     */
    private fun hold(count: Int = 3, press: (Int) -> Unit): List<Passing> {
        // The first down starts reading; await returns once at least count passings are stored.
        press(KeyEvent.ACTION_DOWN)
        app.await(read = ::passings) { it.size >= count }
        // A repeated down, as a held key sends it. Any extra reading or extra store it caused
        // would show in the exact counts asserted afterwards.
        press(KeyEvent.ACTION_DOWN)
        // The sleeps give further inventory rounds time to report the same tags again, so any
        // duplicate is stored before the counts are taken.
        Thread.sleep(500)
        app.await(read = ::passings) { true }
        // Releasing the key ends reading; the read after the last sleep is what callers assert on.
        press(KeyEvent.ACTION_UP)
        Thread.sleep(200)
        return app.await(read = ::passings) { true }
    }

    private fun assertThreePassings(passings: List<Passing>) {
        // The handler takes the codes in lower case.
        val codes = epcs.map { it.lowercase() }
        // Exactly three, though the module reports each tag repeatedly and also a fourth, shorter
        // code; duplicates and that code must both be dropped.
        assertEquals(3, passings.size)
        assertEquals(codes.toSet(), passings.map { it.tagRaw }.toSet())
        // chipCode must equal BibTagDecoder's result for each lower-case code.
        assertEquals(codes.map { BibTagDecoder().decodeFromString(it) }.toSet(), passings.map { it.chipCode }.toSet())
        // Each tag's RSSI from the module arrives as its passing's strength; the short code's -50
        // is absent.
        assertEquals(setOf(-55, -60, -65), passings.map { it.strength }.toSet())
        assertEquals(setOf(app.settings.activeFile), passings.map { it.file }.toSet())
        // The beep has played.
        assertTrue(shadowOf(RFIDHandler.beepSound).state in setOf(STARTED, PLAYBACK_COMPLETED))
        // After key up the handler has stopped reading.
        assertFalse(RFIDHandler.isReading())
    }

    @Test
    fun eachPressOfTheTriggerKeyOnTheMainScreenStoresEachTagOnce() {
        val activity = mainScreen()

        // The same key code is used for both the down and up events that hold dispatches.
        assertThreePassings(hold { activity.dispatchKeyEvent(KeyEvent(it, 60)) })

        // A second press reads the same tags again, each once more.
        val again = hold(count = 6) { activity.dispatchKeyEvent(KeyEvent(it, 60)) }
        // hold waited for 6 because the second press adds its three passings to the first three in
        // the same file.
        assertEquals(6, again.size)
        // Each lower-case code appears exactly twice, once per press.
        assertEquals(epcs.map { it.lowercase() to 2 }.toSet(), again.groupingBy { it.tagRaw }.eachCount().toList().toSet())

        // The short code is no passing: it is logged as a failed scan, once a press.
        assertEquals(2, ShadowLog.getLogsForTag("FirebaseAnalytics").count { it.msg.startsWith("logEvent: scan_failed") })

        // The adapter fills asynchronously, so its row count is awaited before the counters are
        // read.
        app.await(read = { activity.adapter.itemCount }) { it == 6 }
        assertEquals("6 passings", activity.findViewById<TextView>(R.id.text_passings).text.toString())
        // Six passings of three codes give 3 unique.
        assertEquals("3 unique", activity.findViewById<TextView>(R.id.textview_uniquepassings).text.toString())
        // Any text other than the "-" placeholder shows that a last passing is displayed.
        assertNotEquals("-", activity.findViewById<TextView>(R.id.textview_lastpassing).text.toString())
    }

    @Test
    fun triggerServiceStoresTheSamePassingsAndCountsThem() {
        // Set before the screen starts, so MainActivity leaves the trigger key to the service.
        app.settings.enableTriggerButtonService = true
        // The accessibility permission as the user granted it from the app's dialog.
        Settings.Secure.putInt(app.app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        // The enabled list holds the service's flattened component name, the form the platform
        // uses to name an enabled accessibility service.
        Settings.Secure.putString(app.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app.app, TriggerButtonService::class.java).flattenToString())
        val activity = mainScreen()
        // Drains the started-service queue until the service's intent appears. If it never does,
        // the sequence ends at null and first fails the test.
        val started = generateSequence { shadowOf(app.app).nextStartedService }
            .first { it.component?.className == TriggerButtonService::class.java.name }
        // Builds the service from that intent and runs create and startCommand itself, standing in
        // for the system.
        val service = Robolectric.buildService(TriggerButtonService::class.java, started).create().startCommand(0, 1).get()

        // With the service on, the main screen leaves the key to it.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 60))
        // The main screen's down event did not start a reading.
        assertFalse(RFIDHandler.isReading())
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 60))

        // The system hands the service its key events through the protected onKeyEvent.
        val onKeyEvent = TriggerButtonService::class.java.getDeclaredMethod("onKeyEvent", KeyEvent::class.java)
            .apply { isAccessible = true }
        // Reflection with isAccessible reaches the protected method; the same three passings as on
        // the main screen are expected.
        assertThreePassings(hold { onKeyEvent.invoke(service, KeyEvent(it, KeyEvent.KEYCODE_SHIFT_RIGHT)) })

        val notifications = shadowOf(app.app.getSystemService(NotificationManager::class.java))
        // The notification text changes after the passings are stored, so it is polled until it
        // reads "3 passings".
        app.await(read = { notifications.getNotification(service.NOTIFICATION_ID)?.extras?.getString(Notification.EXTRA_TEXT) }) {
            it == "3 passings"
        }
    }
}
