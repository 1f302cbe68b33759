/*
 * Checks that SettingsActivity stores each changed control in rule.settings as soon as it changes,
 * with no save step. It also checks that the signal strength seek bar at 0 means MIN_POWER, in
 * both the stored value and its label, and that a screen built afterwards shows the stored values
 * again.
 */
package com.dornevik.handreader.activities.settings

import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioButton
import android.widget.SeekBar
import android.widget.TextView
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.R
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SettingsActivityTest {
    @get:Rule
    val rule = AppRule()

    @Test
    fun changedValuesPersistAndSignalStrengthStopsAtMinPower() {
        val activity = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        // Before any change, the device name field shows "Handreader".
        assertEquals("Handreader", activity.findViewById<EditText>(R.id.edit_device_name).text.toString())

        activity.findViewById<EditText>(R.id.edit_device_name).setText("Finish line")
        // Progress 0 is the bottom of the seek bar: the value stored is MIN_POWER, not 0, and a
        // new screen shows MIN_POWER as progress 0 again.
        activity.findViewById<SeekBar>(R.id.seekbar_signal_strength).progress = 0
        activity.findViewById<CompoundButton>(R.id.switch_vibrate_on_scan).isChecked = true
        activity.findViewById<RadioButton>(R.id.radio_time_sync_internet).isChecked = true

        // These are read right after the controls were set, which shows the listeners write
        // straight to settings.
        assertEquals("Finish line", rule.settings.deviceName)
        assertEquals(MIN_POWER, rule.settings.signalStrength)
        assertEquals("Signal strength: $MIN_POWER", activity.findViewById<TextView>(R.id.text_signal_strength).text)
        assertTrue(rule.settings.vibrateOnScan)
        assertEquals(TimeSync.Internet, rule.settings.timeSyncMethod)
        // A new screen shows what was stored.
        val again = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(again.findViewById<RadioButton>(R.id.radio_time_sync_internet).isChecked)
        assertEquals(0, again.findViewById<SeekBar>(R.id.seekbar_signal_strength).progress)
    }
}
