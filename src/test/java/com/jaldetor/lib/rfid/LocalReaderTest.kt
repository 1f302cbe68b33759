package com.jaldetor.lib.rfid

import android.os.Looper
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.ReaderModuleRule
import com.jaldetor.lib.event.DeviceEvent
import com.jaldetor.lib.event.ReaderEventListener
import com.jaldetor.lib.rfid.reader.RO900MIReader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * The library's local path against the module stand-in on its serial line: Reader → RO900MIReader
 * → Ro900MiProtocol → SerialPort (JNI serial_port), the module powered through HWControl.
 */
@RunWith(RobolectricTestRunner::class)
class LocalReaderTest {
    private val app = AppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app)
        .around(ReaderModuleRule("E20000172211014418901234:-61.5", "E2000017221101441890ABCD:-70"))

    private val events = mutableListOf<Pair<Int, String?>>()
    private val listener = object : ReaderEventListener {
        override fun onReaderEvent(event: Int, id: Int, message: String?) {
            events += event to message
        }

        override fun onReaderDeviceStateChanged(deviceEvent: DeviceEvent) {}
    }

    @Test
    fun connectsReportsTagsAndAborts() {
        val reader = Reader.getReader(app.app)!!
        reader.setEventListener(listener)

        // Connect: power-up, version register, OEM region read.
        assertTrue(reader.start())
        assertEquals((0x00010203).toString(), reader.getRFIDVersion())
        assertEquals(1, reader.getRegion())

        // Each tag report becomes an inventory event with PC + EPC and the RSSI in dBm.
        assertEquals(0, reader.startInventory(true, false, false))
        val expected = setOf("3000E20000172211014418901234;rssi:-61.5", "3000E2000017221101441890ABCD;rssi:-70.0")
        app.await(read = { events.map { it.second }.toSet() }) { it == expected }
        assertEquals(setOf(Reader.READER_CALLBACK_EVENT_INVENTORY), events.map { it.first }.toSet())
        val driver = Reader::class.java.getDeclaredField("driver").apply { isAccessible = true }.get(reader) as RO900MIReader
        assertTrue(driver.isInventoryRunning)

        // The abort is answered, and no report follows it.
        assertEquals(0, reader.stopOperation())
        assertFalse(reader.isOperationRunning())
        assertFalse(driver.isInventoryRunning)
        Thread.sleep(200)
        shadowOf(Looper.getMainLooper()).idle()
        val count = events.size
        Thread.sleep(400)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(count, events.size)
    }
}
