/*
 * Tests how MainActivity picks its time source. A countdown shown as "GPS (n)" waits for a GPS
 * position, and one accurate to within 40 m ends it with "GPS: ok". A countdown that runs out, GPS
 * switched off with the dialog declined, or a denied location permission each fall back to
 * internet time, shown as "Synced", or as "Error" when the NTP server doesn't answer. launch must
 * run in every test, since close destroys screen. Time is moved on by idling the main looper,
 * positions are handed in through the shadow LocationManager, and ntpServerAnswers runs chronyc to
 * allow or deny 127.0.0.1.
 */
package com.dornevik.handreader.timecorrection

import android.Manifest
import android.content.DialogInterface
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import com.dornevik.handreader.AppRule
import com.dornevik.handreader.R
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.activities.main.MainActivity
import com.dornevik.handreader.activities.settings.TimeSync
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowDialog
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class TimeSyncTest {
    @get:Rule
    val rule = AppRule()

    /**
     * A getter, so it always reads the current test's LocationManager.
     */
    private val locations get() = shadowOf(rule.app.getSystemService(LocationManager::class.java))
    /**
     * Fine and coarse location are granted or left ungranted together.
     */
    private val permissions = arrayOf(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION)

    private lateinit var screen: ActivityController<MainActivity>

    /**
     * The host's part: the location permission as the user left it, then the launcher activity
     * (Robolectric makes the service its view model binds, robolectric.bindRealServices).
     */
    private fun launch(granted: Boolean = true): MainActivity {
        // Without the grant, MainActivity asks for the permission, and deny answers that request.
        if (granted) shadowOf(rule.app).grantPermissions(*permissions)
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        return screen.get()
    }

    @After
    fun close() {
        // The view model's onCleared unbinds UploadService, which then ends.
        screen.destroy()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** The user's answer to the location permission request MainActivity made. */
    private fun MainActivity.deny() {
        val request = shadowOf(this).lastRequestedPermission
        // Every permission asked for is answered as denied, under the request code MainActivity
        // used.
        onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
            IntArray(request.requestedPermissions.size) { PackageManager.PERMISSION_DENIED })
    }

    /** A GPS fix as the host's LocationManager hands it over, [behindMs] behind the device clock. */
    private fun fix(accuracy: Float, behindMs: Long) = locations.simulateLocation(
        Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 59.33
            longitude = 18.06
            this.accuracy = accuracy
            // The position is dated behindMs before now, so behindMs = 1500 gives a time
            // difference of 1.5 s.
            time = System.currentTimeMillis() - behindMs
        })

    /**
     * Moves the main looper's clock on, so the countdown ticks scheduled on it run.
     */
    private fun passTime(seconds: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds))

    private fun MainActivity.status() = findViewById<TextView>(R.id.textview_status_gps).text.toString()

    private fun MainActivity.awaitStatus(text: String, timeoutMs: Long = 10_000) =
        rule.await(timeoutMs, read = { status() }) { it == text }

    /** "GPS (n)": the countdown starts before or while the activity starts, so n may be one lower. */
    private fun MainActivity.awaitCountdown(seconds: IntRange) =
        rule.await(read = { status() }) { it.removePrefix("GPS (").removeSuffix(")").toIntOrNull() in seconds }

    /** Taps the time-sync status and reads the dialog it opens. */
    private fun MainActivity.statusDialog(): String {
        findViewById<View>(R.id.textview_status_gps).performClick()
        // Runs the click's posted work so that the dialog is showing before it is read.
        shadowOf(Looper.getMainLooper()).idle()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        return dialog.findViewById<TextView>(android.R.id.message)!!.text.toString().also { dialog.dismiss() }
    }

    /** The NTP server's part (chronyd as .ci/run starts it): answers this machine, or leaves it unanswered. */
    private fun ntpServerAnswers(answer: Boolean) {
        // check passes only when chronyc exits with 0 and prints "200 OK"; otherwise it throws
        // with chronyc's output.
        val chronyc = ProcessBuilder("chronyc", if (answer) "allow" else "deny", "127.0.0.1")
            .redirectErrorStream(true).start()
        val out = chronyc.inputStream.bufferedReader().readText()
        check(chronyc.waitFor() == 0 && "200 OK" in out) { "chronyc: $out" }
    }

    @Test
    fun gpsFixWithin40mSyncsTimeAndCorrectsPassings() {
        val activity = launch()
        passTime(10)
        // Ten seconds in, the countdown reads 50, or 49 when it started before the activity did.
        activity.awaitCountdown(49..50)

        // At 41 m the first position is not accurate enough to use; the 5 m one, 1.5 s behind,
        // ends the countdown.
        fix(accuracy = 41f, behindMs = 3_000)
        fix(accuracy = 5f, behindMs = 1_500)

        activity.awaitStatus("GPS: ok")
        val dialog = activity.statusDialog().lines()
        assertEquals("Fix found, accuracy: 5", dialog[0])
        // About 1.5 s; the digits after that depend on how much time passed.
        assertTrue(dialog[1], Regex("Time diff: 1\\.5\\d* sec").matches(dialog[1]))
        // A passing read now carries the correction.
        RFIDHandler.listener!!.onBibtagReceived("E2801160600002054C9A3B21", -60)
        val passing = rule.await(read = { runBlocking { rule.repository.getUploadQueue() } }) { it.isNotEmpty() }.single()
        // The passing's gpsCorrMs is the negative of TimeManager.timeDiffInMs.
        assertEquals(-TimeManager.timeDiffInMs, passing.gpsCorrMs)
        // The fix ended the countdown: no fallback when it would have run out.
        passTime(60)
        assertEquals("GPS: ok", activity.status())
        assertEquals(TimeSync.GPS, rule.settings.timeSyncMethod)
    }

    @Test
    fun countdownRunningOutFallsBackToInternetTime() {
        val activity = launch()
        passTime(30)
        activity.awaitCountdown(29..30)

        // 30 s and then 31 s make 61 s, so the countdown, at 29 or 30, has run out.
        passTime(31)

        activity.awaitStatus("Synced")
        assertEquals(TimeSync.Internet, rule.settings.timeSyncMethod)
        val dialog = activity.statusDialog()
        // The internet time difference must be under one second either way.
        assertTrue(dialog, Regex("Could not get GPS fix.\n\nInternet time: Time synced\nTime diff: -?0\\.\\d+ sec\n").matches(dialog))
    }

    @Test
    fun gpsSwitchedOffAndNoToTheDialogFallsBackToInternetTime() {
        // GPS is off before launch, so MainActivity asks to enable it.
        locations.setProviderEnabled(LocationManager.GPS_PROVIDER, false)
        val activity = launch()
        val dialog = ShadowDialog.getLatestDialog() as AlertDialog
        assertEquals("Enable GPS?", dialog.findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text)
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()

        activity.awaitStatus("Synced")
        assertEquals(TimeSync.Internet, rule.settings.timeSyncMethod)
        // Declining still leaves gpsPermissionAsked set.
        assertTrue(rule.settings.gpsPermissionAsked)
    }

    @Test
    fun deniedLocationPermissionFallsBackToInternetTime() {
        val activity = launch(granted = false)

        activity.deny()

        activity.awaitStatus("Synced")
        // The countdown stopped with the fallback, so the status stays.
        passTime(5)
        assertEquals("Synced", activity.status())
    }

    @Test
    fun noAnswerFromTheNtpServerGivesError() {
        // With the NTP server ignoring this machine, the fallback shows "Connecting.." and then
        // gives up with "Error" within 20 s.
        ntpServerAnswers(false)
        try {
            val activity = launch(granted = false)
            activity.deny()

            activity.awaitStatus("Connecting..")
            activity.awaitStatus("Error", timeoutMs = 20_000)
            assertEquals("Could not get GPS fix.\n\nInternet time: Could not sync time. Check your internet " +
                "connection. Passings will not be uploaded to T&S.\n", activity.statusDialog())
        } finally {
            // Allowing again in finally keeps internet time working for the tests that follow.
            ntpServerAnswers(true)
        }
    }
}
