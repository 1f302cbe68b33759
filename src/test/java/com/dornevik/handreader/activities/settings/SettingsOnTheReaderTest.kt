/*
 * Follows settings values to where they take effect: the reader module's radio power, the
 * vibration on a scan and the start of TriggerButtonService. The RuleChain makes AppRule the outer
 * rule around ReaderModuleRule, so the app is ready before the module rule runs. The single test
 * goes in order: MainActivity's setup hands the stored strength to RFIDHandler.reader,
 * SettingsActivity then changes strength and vibration while main is paused, and a key press gives
 * a passing and a vibration. Last, MainActivity's resume starts TriggerButtonService only once the
 * app's own component is among the enabled accessibility services.
 */
package com.dornevik.handreader.activities.settings

import android.content.ComponentName
import android.os.Looper
import android.provider.Settings
import android.view.KeyEvent
import android.widget.CompoundButton
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.R
import com.dornevik.handreader.ReaderModuleRule
import com.dornevik.handreader.activities.main.MainActivity
import com.dornevik.handreader.services.TriggerButtonService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** The settings screen's values where they act: the reader module, the scan, the main screen. */
@RunWith(RobolectricTestRunner::class)
class SettingsOnTheReaderTest {
    /**
     * Not annotated as a rule itself; it runs only through the chain below, which fixes its order
     * relative to ReaderModuleRule.
     */
    private val app = AppRule()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(app).around(ReaderModuleRule("E20000172211014418901234:-55"))

    @Test
    fun signalStrengthReachesTheModuleVibrateTheScanAndTriggerServiceTheReturn() {
        // Stored before MainActivity starts, so the reader must receive this earlier value.
        app.settings.signalStrength = 20
        app.awaitSeededFiles()
        val main = Robolectric.buildActivity(MainActivity::class.java).setup()
        // The stored value is given to the module when the main screen activates the reader.
        assertEquals(20, RFIDHandler.reader!!.radioPower)

        // Main is paused as it would be while the settings screen covers it.
        main.pause()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        settings.findViewById<SeekBar>(R.id.seekbar_signal_strength).progress = 0
        // The module's power changes as soon as the seek bar moves, not later on main's resume.
        assertEquals(MIN_POWER, RFIDHandler.reader!!.radioPower)
        settings.findViewById<CompoundButton>(R.id.switch_vibrate_on_scan).isChecked = true
        main.resume()

        // Key code 60 is pressed on the main screen and held until the passing count reaches 1,
        // and only then released.
        main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, 60))
        app.await(read = { runBlocking(Dispatchers.IO) { app.repository.getAllPassings() }.size }) { it == 1 }
        main.get().dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, 60))
        // With vibrate on scan switched on, the scan vibrated for 50 ms.
        assertEquals(50L, shadowOf(RFIDHandler.vibrator).milliseconds)

        // The trigger button service, switched on, starts when the main screen is back, once the
        // user has turned on accessibility for it: another app's service alone brings the dialog.
        Settings.Secure.putInt(app.app.contentResolver, Settings.Secure.ACCESSIBILITY_ENABLED, 1)
        Settings.Secure.putString(app.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, "com.example.other/.OtherService")
        main.pause()
        settings.findViewById<CompoundButton>(R.id.switch_trigger_button_service).isChecked = true
        // Services started so far (UploadService) are passed over.
        generateSequence { shadowOf(app.app).nextStartedService }.toList()
        main.resume()
        // With only another app's service enabled, the resume starts nothing and shows the
        // accessibility dialog.
        assertNull(shadowOf(app.app).nextStartedService)
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals(app.app.getString(R.string.accessibility_dialog_title), dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.dismiss()
        // flattenToString gives the app's own service as package and class name, the form this
        // setting holds.
        Settings.Secure.putString(app.app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, ComponentName(app.app, TriggerButtonService::class.java).flattenToString())
        main.pause()
        // A further pause and resume repeats the check, and this time finds the service enabled.
        main.resume()
        assertEquals(TriggerButtonService::class.java.name, shadowOf(app.app).nextStartedService?.component?.className)
        // The view model's onCleared unbinds UploadService, which then ends.
        main.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }
}
