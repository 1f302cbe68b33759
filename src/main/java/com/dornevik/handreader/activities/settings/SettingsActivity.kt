/*
 * Binds each settings widget to its AppSettings property. Every widget is first set from the
 * stored value and then given a listener that writes each change back at once. Radio power is also
 * passed to RFIDHandler as the bar moves, and the time sync choice is logged.
 */
package com.dornevik.handreader.activities.settings

import android.os.Bundle
import android.widget.CompoundButton
import android.widget.EditText
import android.widget.RadioGroup
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.widget.doAfterTextChanged
import com.dornevik.handreader.R
import com.dornevik.handreader.RFIDHandler
import com.jaldetor.lib.rfid.type.RFID
import timber.log.Timber

/**
 * Edits the settings nothing else sets. Every change is stored in AppSettings at once; the
 * trigger button service takes effect when the main screen resumes.
 */
class SettingsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_settings)
        title = getString(R.string.menu_settings)

        val settings = AppSettings.getInstance(this)

        findViewById<EditText>(R.id.edit_device_name).apply {
            setText(settings.deviceName)
            // Stored on every edit, including each keystroke, not when the screen closes.
            doAfterTextChanged { settings.deviceName = it.toString() }
        }

        // The bar starts at 0, so its progress counts from MIN_POWER.
        val signalStrengthText = findViewById<TextView>(R.id.text_signal_strength)
        signalStrengthText.text = getString(R.string.settings_signal_strength, settings.signalStrength)
        findViewById<SeekBar>(R.id.seekbar_signal_strength).apply {
            max = RFID.Power.MAX_POWER - MIN_POWER
            progress = settings.signalStrength - MIN_POWER
            // progress is set before this listener, so opening the screen writes nothing back and
            // calls setRadioPower not at all.
            setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
                override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                    val signalStrength = progress + MIN_POWER
                    signalStrengthText.text = getString(R.string.settings_signal_strength, signalStrength)
                    settings.signalStrength = signalStrength
                    // Applied to the radio at every step of the bar, not only when the drag ends,
                    // so the touch callbacks are left empty.
                    RFIDHandler.setRadioPower(signalStrength)
                }

                override fun onStartTrackingTouch(seekBar: SeekBar) {}

                override fun onStopTrackingTouch(seekBar: SeekBar) {}
            })
        }

        findViewById<CompoundButton>(R.id.switch_vibrate_on_scan).apply {
            isChecked = settings.vibrateOnScan
            setOnCheckedChangeListener { _, isChecked -> settings.vibrateOnScan = isChecked }
        }

        findViewById<CompoundButton>(R.id.switch_trigger_button_service).apply {
            isChecked = settings.enableTriggerButtonService
            // Only the stored flag changes here; nothing is started or stopped from this screen.
            setOnCheckedChangeListener { _, isChecked -> settings.enableTriggerButtonService = isChecked }
        }

        findViewById<RadioGroup>(R.id.radio_time_sync).apply {
            // Any stored method other than GPS selects the internet button. The check happens
            // before the listener is set, so nothing is logged when the screen opens.
            check(if (settings.timeSyncMethod == TimeSync.GPS) R.id.radio_time_sync_gps else R.id.radio_time_sync_internet)
            setOnCheckedChangeListener { _, checkedId ->
                settings.timeSyncMethod =
                    if (checkedId == R.id.radio_time_sync_gps) TimeSync.GPS else TimeSync.Internet
                Timber.d("Time sync method set to %s", settings.timeSyncMethod)
            }
        }
    }
}
