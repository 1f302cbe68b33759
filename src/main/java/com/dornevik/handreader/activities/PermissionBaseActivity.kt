/*
 * Base activity giving subclasses two permission flows. requestLocationPermissions asks for fine
 * and coarse location, and onRequestPermissionsResult then either starts location updates or stops
 * the GPS countdown and falls back to SNTP time through TimeManager. tryStartButtonService starts
 * TriggerButtonService in the foreground when checkAccessibilityPermission finds it enabled.
 * Otherwise it shows a dialog whose action opens the system accessibility settings through
 * requestAccessibilityPermission. The return from that settings screen arrives under
 * REQUESTACCESSIBILITYSERVICE, which subclasses can match in onActivityResult.
 */
package com.dornevik.handreader.activities

import android.Manifest
import android.content.ComponentName
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.dornevik.handreader.services.TriggerButtonService
import com.dornevik.handreader.timecorrection.TimeManager
import com.dornevik.handreader.utils.showAccessibilityServiceDialog
import timber.log.Timber

open class PermissionBaseActivity: AppCompatActivity() {
    private val permissionFineLocation = Manifest.permission.ACCESS_FINE_LOCATION
    private val permissionCoarseLocation = Manifest.permission.ACCESS_COARSE_LOCATION

    /**
     * The request codes tell the location flow and the accessibility flow apart in their result
     * callbacks.
     */
    private val REQUESTCODELOCATION = 1123
    protected val REQUESTACCESSIBILITYSERVICE = 1124

    protected fun requestLocationPermissions(){
        // The toast appears only when the system says a rationale is due; the request is made
        // either way.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, permissionFineLocation)) {
            Toast.makeText(this, "Permission is required to obtain location. Now using internet to sync time.", Toast.LENGTH_SHORT).show()
        }
        ActivityCompat.requestPermissions(this, arrayOf(permissionFineLocation, permissionCoarseLocation), REQUESTCODELOCATION)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        if(requestCode == REQUESTCODELOCATION) {
            // Only the first entry, fine location, is checked, so granting coarse location alone
            // takes the SNTP path.
            if (grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                TimeManager.locationService.startUpdatingLocation(this)
            } else {
                TimeManager.stopGpsCountdown()
                TimeManager.getSNTPTime()
            }
        }
    }

    // region ACCESSIBILITYSERVICE
    protected fun tryStartButtonService(){
        if(checkAccessibilityPermission()){
            // We have permission
            // Start the service
            Timber.d("We have permission, start foreground service.")
            // On Android O and later, the started service must call startForeground soon after
            // starting.
            ContextCompat.startForegroundService(
                this,
                Intent(this, TriggerButtonService::class.java)
            )
        } else{
            // We don't have permission
            // Show dialog
            Timber.d("We don't have required permission to start the accessibility service.")
            // The service is not started here, even if the user enables it from the dialog.
            showAccessibilityServiceDialog(
                this,
                ::requestAccessibilityPermission,
                null
            )
        }
    }

    protected fun checkAccessibilityPermission() : Boolean {
        var accessibilityEnabled = 0
        try {
            accessibilityEnabled = Settings.Secure.getInt(
                contentResolver,
                Settings.Secure.ACCESSIBILITY_ENABLED
            )
        } catch (e: Settings.SettingNotFoundException) {
            // The exception is logged and swallowed, which leaves the value at 0.
            Timber.e(e)
        }
        // This checks the global accessibility switch and whether TriggerButtonService
        // itself is enabled. A missing setting counts as disabled.
        if (accessibilityEnabled == 0) return false
        val expected = ComponentName(this, TriggerButtonService::class.java)
        // The value is a colon-separated list of flattened component names; null means none are
        // enabled.
        val enabledServices = Settings.Secure.getString(
            contentResolver,
            Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        ) ?: return false
        // Comparing parsed ComponentNames matches both the short ".Class" form and the full form;
        // entries that cannot be parsed give null and never match.
        return enabledServices.split(':').any { ComponentName.unflattenFromString(it) == expected }
    }

    protected fun requestAccessibilityPermission() {
        // Opens the general accessibility settings list, where the user must enable the service by
        // hand.
        startActivityForResult(
            Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS),
            REQUESTACCESSIBILITYSERVICE
        )
    }
    // endregion
}
