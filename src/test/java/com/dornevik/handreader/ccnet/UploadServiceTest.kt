package com.dornevik.handreader.ccnet

import android.net.ConnectivityManager
import android.os.Looper
import android.widget.TextView
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.R
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.main.MainActivity
import com.dornevik.handreader.activities.main.popups.ConnectionStatusDialog
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.timecorrection.TimeManager
import com.dornevik.handreader.utils.NetworkUtil
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetwork
import org.threeten.bp.ZonedDateTime
import standin.TimingServerStandIn

@RunWith(RobolectricTestRunner::class)
class UploadServiceTest {
    @get:Rule
    val rule = AppRule()

    private val mac = NetworkUtil.getMacAddressWithoutColons()
    private lateinit var server: TimingServerStandIn
    private lateinit var screen: ActivityController<MainActivity>
    private val activity get() = screen.get()
    private val seen = mutableListOf<String>()

    /**
     * The main screen, whose view model binds UploadService (Robolectric creates the app's bound
     * services, robolectric.bindRealServices), then a GPS fix as LocationService hands it to
     * TimeManager: the time sync that enables upload.
     */
    private fun start(listed: Set<String> = setOf(mac)) {
        server = TimingServerStandIn(listed)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        TimeManager.setGpsTimeDiffInMs(0)
    }

    @After
    fun stop() {
        // The view model's onCleared unbinds the service, which then ends.
        screen.destroy()
        shadowOf(Looper.getMainLooper()).idle()
        server.close()
    }

    private fun text(id: Int) = activity.findViewById<TextView>(id).text.toString()

    /** The main screen's connection text; each one it shows on the way is kept in [seen]. */
    private fun connection() = text(R.id.textview_status_connect).also { if (seen.lastOrNull() != it) seen += it }

    private fun awaitConnection(condition: (String) -> Boolean) = rule.await(read = ::connection, condition = condition)

    private fun answer(condition: (TSConn.ReaderMessage) -> Boolean): TSConn.ReaderMessage =
        rule.await(read = { server.received.poll(20, TimeUnit.MILLISECONDS) }) { it != null && condition(it) }!!

    private fun insert(vararg tags: String) = runBlocking {
        tags.forEachIndexed { i, tag -> rule.repository.insertPassing(Passing(tag, tag, 1_000L + i, 0, 0, -50, 1, 0)) }
    }

    /** The four rows of the dialog that tapping the connection text opens. */
    private fun dialogRows(): List<String> {
        activity.findViewById<TextView>(R.id.textview_status_connect).performClick()
        val dialog = rule.await(read = {
            activity.supportFragmentManager.findFragmentByTag("connectionStatusDialog") as ConnectionStatusDialog?
        }) { it != null }!!
        val ids = listOf(R.id.internetStatus, R.id.ccNetStatus, R.id.ccNetRegistrationStatus, R.id.timingAndScoringStatus)
        return rule.await(read = { ids.map { dialog.dialogView.findViewById<TextView>(it).text.toString() } }) { "" !in it }
    }

    @Test
    fun registersThenUploadsAndStopsOnCommand() {
        start()
        awaitConnection { it == "T&S" }
        // Offline until the network state has settled (a second), which a slow start may not show.
        assertEquals(listOf("Connecting...", "Registered", "T&S"), seen.dropWhile { it == "Offline" })
        assertEquals(activity.getColor(R.color.green), activity.findViewById<TextView>(R.id.textview_status_connect).currentTextColor)
        assertEquals(listOf("Connected", "Connected", "Registered", "Connected"), dialogRows())
        assertEquals(true, rule.settings.canExport)

        insert("A1", "A2", "A3")
        rule.await(read = { text(R.id.textview_status_queue) }) { it == "3 in queue" }
        server.send("SEND_PASSINGS_FROM_INDEX 1")
        assertEquals(listOf("A1", "A2", "A3"), answer { it.passingsCount > 0 }.passingsList.map { it.chipCodeRaw })
        rule.await(read = { text(R.id.textview_status_queue) }) { it == "0 in queue" }
        // Asked again from index 2, the passings from there on go out once more.
        server.send("SEND_PASSINGS_FROM_INDEX 2")
        assertEquals(listOf("A2", "A3"), answer { it.passingsCount > 0 }.passingsList.map { it.chipCodeRaw })
        rule.await(read = { text(R.id.textview_status_queue) }) { it == "0 in queue" }

        server.send("STOP_PASSING SEND_CLOCK")
        answer { it.hasClock() }
        insert("A4")
        // Two more loop passes answered: an upload of A4 would have gone out in the first.
        repeat(2) { server.send("SEND_CLOCK"); answer { it.hasClock() } }
        assertEquals(listOf("A4"), runBlocking { rule.repository.getUploadQueue() }.map { it.tagRaw })
    }

    @Test
    fun answersFileAndDeviceCommands() {
        start()
        awaitConnection { it == "T&S" }

        server.send("NEW_FILE")
        assertEquals(2L, answer { it.fileCount > 0 }.fileList.single().index)
        rule.await(read = { text(R.id.textview_fileinfo) }) { it == "File 2" }
        server.send("SEND_FILES")
        assertEquals(listOf(2L, 1L), answer { it.fileCount > 0 }.fileList.map { it.index })

        // A frame longer than one 1024-byte read buffer comes whole.
        server.send("SEND_CLOCK ".repeat(300))
        answer { it.hasClock() }
        // A TS payload that doesn't parse is passed over; the next command is still answered.
        server.sendFrame(byteArrayOf(0x0A, 0x05, 0x01))
        server.send("SEND_CLOCK SEND_DEVICE_NAME SEND_DEVICE")
        val values = answer { it.hasClock() }
        assertEquals(ZonedDateTime.now().offset.totalSeconds / 60L, values.clock.timeZoneId)
        assertEquals(rule.settings.deviceName, values.deviceName.deviceName)
        assertEquals(mac, values.device.mac)

        insert("B1")
        server.send("CLEAR_DEVICE")
        assertEquals(true, answer { it.hasClear() }.clear.deviceHasCleared)
        rule.await(read = { text(R.id.textview_fileinfo) to text(R.id.text_passings) }) { it == ("File 1" to "0 passings") }
        assertEquals(listOf(1L), rule.files().map { it.file.id })
    }

    @Test
    fun unlistedDeviceIsNotRegisteredAndLosesExport() {
        rule.settings.canExport = true
        start(listed = emptySet())
        rule.await(read = { connection(); rule.settings.canExport }) { !it }
        assertFalse("Registered" in seen || "T&S" in seen)
        assertEquals(listOf("Not registered", "No connection"), dialogRows().drop(2))
    }

    @Test
    fun serverOrNetworkThatGoesAwayIsRetried() {
        start()
        awaitConnection { it == "T&S" }
        // A server that goes without a word is seen at the end of its stream, well before the
        // failed pings would end the connection.
        server.drop()
        awaitConnection { it == "Connecting..." }
        awaitConnection { it == "T&S" }
        server.close()
        awaitConnection { it == "Connecting..." }
        server = TimingServerStandIn(setOf(mac))
        awaitConnection { it == "T&S" }

        // The host reports the network lost, then back.
        val connectivity = rule.app.getSystemService(ConnectivityManager::class.java)
        val network = connectivity.activeNetworkInfo
        shadowOf(connectivity).setActiveNetworkInfo(null)
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(ShadowNetwork.newInstance(1)) }
        awaitConnection { it == "Offline" }
        shadowOf(connectivity).setActiveNetworkInfo(network)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(ShadowNetwork.newInstance(1)) }
        awaitConnection { it == "T&S" }
        val again = listOf("Connecting...", "Registered", "T&S")
        assertEquals(again + again + again + listOf("Connecting...", "Offline") + again, seen.dropWhile { it == "Offline" })
    }
}
