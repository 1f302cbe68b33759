/*
 * Obtains one GPS fix that meets an accuracy limit and reports position, GPS time and the gap
 * between the device clock and GPS time to a LocationServiceListener. startUpdatingLocation checks
 * whether the GPS provider is on. If it is on and both location permissions are granted, it
 * registers locationCallback. If it is off, it either shows a dialog that leads to the location
 * settings or falls back to SNTP time through TimeManager. The callback drops fixes worse than
 * GPS_ACCURACY_LIMIT, stores the accuracy, reports the first good fix and then unregisters itself.
 */
package com.dornevik.handreader.timecorrection.location

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Bundle
import android.provider.Settings
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.activities.settings.TimeSync
import com.dornevik.handreader.timecorrection.GPS_ACCURACY_LIMIT
import com.dornevik.handreader.timecorrection.TimeManager
import timber.log.Timber

class LocationService(val locationListener: LocationServiceListener) {
    private val locationCallback: LocationListener
    private var locationManager: LocationManager?

    var gpsAccuracyMeters = 0
    /**
     * Kept between calls so that a dialog already on screen is reused and a second one is not
     * stacked on top of it.
     */
    private var enableGPSSettingDialog: AlertDialog? = null

    /**
     * Holds the result of the last provider check in startUpdatingLocation, and is false when no
     * LocationManager was obtained.
     */
    private var gpsEnabled = false

    init {
        Timber.d("LocationService::init")
        // The cast is nullable, so if there is no location service, locationManager stays null and
        // the later ?. calls on it do nothing.
        locationManager =
            MainApplication.app.getSystemService(Context.LOCATION_SERVICE) as LocationManager?
        locationCallback = object : LocationListener {
            override fun onLocationChanged(location: Location) {
                // Accuracy is a radius in meters; a fix with a larger radius is ignored and
                // updates keep running until a better one arrives.
                if (location.accuracy > GPS_ACCURACY_LIMIT) {
                    Timber.d("LocationListener::onLocationChanged - not enough accuracy (${location.accuracy})")
                    return
                }

                val latitude = location.latitude
                val longitude = location.longitude
                val gpsTime = location.time
                // This is positive when the device clock is ahead of GPS; for example, a device
                // clock of 10500 ms and a fix time of 10000 ms give 500.
                val timeCorrection =
                    (System.currentTimeMillis() - location.time).toInt()
                gpsAccuracyMeters = location.accuracy.toInt()
                locationListener.locationResponse(
                    true,
                    latitude,
                    longitude,
                    gpsTime,
                    timeCorrection
                )
                // Updates are removed after the first accepted fix, so the GPS is not left
                // running.
                stopLocationUpdates()
            }

            override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
                Timber.d("LocationListener::onStatusChanged for $provider: $status")
            }

            override fun onProviderEnabled(provider: String) {
                Timber.d("LocationListener::onProviderEnabled: $provider")
            }

            override fun onProviderDisabled(provider: String) {
                Timber.d("LocationListener::onProviderDisabled: $provider")
            }
        }
    }

    fun validateLocationPermissions(): Boolean {
        val fineLocationState = ActivityCompat.checkSelfPermission(
            MainApplication.app.baseContext,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        val coarseLocationState = ActivityCompat.checkSelfPermission(
            MainApplication.app.baseContext,
            Manifest.permission.ACCESS_COARSE_LOCATION
        )
        // Both fine and coarse location must be granted; holding only one of them returns false.
        return fineLocationState == PackageManager.PERMISSION_GRANTED &&
                coarseLocationState == PackageManager.PERMISSION_GRANTED
    }

    private fun requestLocationUpdates() {
        try {
            // A minimum time of 0 ms and a minimum distance of 0 m ask for every update the GPS
            // provider produces.
            locationManager?.requestLocationUpdates(
                LocationManager.GPS_PROVIDER,
                0,
                0f,
                locationCallback
            )
        } catch (ec: SecurityException) {
            // A missing permission or provider is only logged here, so the listener gets no
            // response.
            Timber.d(ec)
        } catch (ec: IllegalArgumentException) {
            Timber.d(ec)
        }
    }

    fun startUpdatingLocation(activity: AppCompatActivity) {
        Timber.d("startUpdatingLocation")
        gpsEnabled = locationManager?.isProviderEnabled(LocationManager.GPS_PROVIDER) ?: false
        Timber.d("gpsEnabled: $gpsEnabled")
        // With GPS off, control goes to the dialog or to the SNTP fallback, and no updates are
        // requested.
        if (!gpsEnabled) {
            turnOnLocationSetting(activity)
            return
        } else if (validateLocationPermissions()) {
            // When permissions are missing, nothing is requested here and no response follows.
            requestLocationUpdates()
        }
    }


    private fun turnOnLocationSetting(mainActivity: AppCompatActivity) {
        with(AppSettings.getInstance(mainActivity)) {

            // The dialog appears only if the user has not declined it before and internet sync is
            // not the chosen method; otherwise the else branch goes straight to SNTP.
            if (!gpsPermissionAsked && timeSyncMethod != TimeSync.Internet) {
                val alertDialogBuilder = AlertDialog.Builder(mainActivity)
                alertDialogBuilder.setTitle("Enable GPS?")
                alertDialogBuilder
                    .setMessage("Do you want to enable GPS to synchronize the time? If you choose No, we will use the internet to synchronize time. \n\nThis can be changed in settings at any time.")
                    .setPositiveButton(
                        "YES"
                    ) { dialog, id ->
                        mainActivity.startActivity(Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS))
                        // Nothing in this handler registers for updates, so after the settings
                        // screen a later startUpdatingLocation call has to check the provider
                        // again.
                        dialog.dismiss()
                    }
                    .setNegativeButton(
                        "NO"
                    ) { dialog, id ->
                        gpsPermissionAsked = true
                        // Together with the flag above, this stores the refusal in AppSettings, so
                        // later calls take the else branch straight to SNTP.
                        timeSyncMethod = TimeSync.Internet
                        // The GPS countdown is stopped before SNTP time is requested, the same as
                        // in the else branch.
                        TimeManager.stopGpsCountdown()
                        TimeManager.getSNTPTime()
                        dialog.dismiss()
                    }

                // A new dialog is built only when none exists or the old one is hidden, so a
                // dialog that is visible stays as it is.
                if (enableGPSSettingDialog == null || !enableGPSSettingDialog!!.isShowing) {
                    enableGPSSettingDialog = alertDialogBuilder.create()
                }

                if (enableGPSSettingDialog != null && !enableGPSSettingDialog!!.isShowing) {
                    // This ties the dialog to the activity that was passed to this method.
                    enableGPSSettingDialog!!.ownerActivity = mainActivity
                    enableGPSSettingDialog!!.show()
                }
            } else {
                TimeManager.stopGpsCountdown()
                TimeManager.getSNTPTime()
            }
        }
    }

    /**
     * The callback calls this after the first accepted fix; callers can also call it to stop
     * earlier.
     */
    fun stopLocationUpdates() {
        locationManager?.removeUpdates(locationCallback)
    }
}
