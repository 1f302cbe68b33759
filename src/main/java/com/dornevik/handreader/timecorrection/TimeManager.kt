/*
 * Keeps one device-clock offset, taken from a GPS fix or from an SNTP query through TrueTime, and
 * reports progress to subscribed TimeListener objects. When the object starts, it initializes
 * TrueTime and builds the LocationService. Under the GPS setting it also starts a 60-second
 * countdown, and a fix from the LocationService stores the GPS offset and stops it. When the
 * countdown ends, or the GPS provider is turned off with a zero count, the setting becomes
 * Internet and getSNTPTime runs. SYNC_NONE marks an offset that is not yet known.
 */
package com.dornevik.handreader.timecorrection

import android.os.CountDownTimer
import com.instacart.library.truetime.TrueTime
import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.activities.main.enums.GpsState
import com.dornevik.handreader.activities.main.enums.SntpState
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.activities.settings.TimeSync
import com.dornevik.handreader.data.AppDatabase
import com.dornevik.handreader.data.DataRepository
import com.dornevik.handreader.timecorrection.location.LocationService
import com.dornevik.handreader.timecorrection.location.LocationServiceListener
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import timber.log.Timber

object TimeManager {
    /**
     * Offset from the latest GPS fix in milliseconds, or SYNC_NONE until setGpsTimeDiffInMs runs.
     */
    private var timeDiffMSGPS = SYNC_NONE
    /**
     * Set by stopGpsCountdown and cleared by createLocationService; while it is true, the
     * countdown's onTick and onFinish do nothing.
     */
    internal var gpsCountdownCancelled = false

    /**
     * Local time minus TrueTime time in milliseconds, set by getSNTPTime, or SYNC_NONE.
     */
    internal var timeDiffMSSNTP = SYNC_NONE

    private var timer: CountDownTimer? = null

    /**
     * The GPS offset wins over the SNTP offset when both are known; returns SYNC_NONE when neither
     * is.
     */
    val timeDiffInMs
        get() = when {
            timeDiffMSGPS != SYNC_NONE -> {
                timeDiffMSGPS
            }
            timeDiffMSSNTP != SYNC_NONE -> {
                timeDiffMSSNTP
            }
            else -> {
                SYNC_NONE
            }
        }

    internal val listeners: MutableList<TimeListener> = mutableListOf()

    lateinit var locationService: LocationService

    init {
        GlobalScope.launch {
            try {
                TrueTime.build().withNtpHost("time.google.com").initialize()
            } catch (e: Exception) {
                Timber.e(e)
            }
        }
        createLocationService()
        if (AppSettings.getInstance(MainApplication.app).timeSyncMethod == TimeSync.Internet) {
            getSNTPTime()
        }
    }

    fun setGpsTimeDiffInMs(value: Int) {
        Timber.i("Setting GPS difference: %s", value)
        stopGpsCountdown()
        timeDiffMSGPS = value
        for (listener in listeners) {
            listener.onGpsStateChanged(GpsState.Fix)
        }
    }

    fun getSNTPTime() {
        if (!TrueTime.isInitialized()) {
            GlobalScope.launch {
                try {
                    TrueTime.build().withNtpHost("time.google.com").initialize()
                } catch (e: Exception) {
                    Timber.e(e)
                    listeners.forEach { it.onSntpStateChanged(SntpState.Error) }
                }
            }
        }

        GlobalScope.launch {
            val trueTimeReady = GlobalScope.async<Boolean> {
                var loops = 0
                // loops advances twice per pass, once in the condition and once in the body, so
                // the wait ends after at most 30 passes of 500 ms each.
                while (!TrueTime.isInitialized() && loops++ < 60) {
                    listeners.forEach { it.onSntpStateChanged(SntpState.Connecting) }
                    Timber.w("TrueTime still initializing, trying for the %sth time.", loops)
                    loops++
                    delay(1000 / 2)
                }
                // Ready is reported only when the count stayed below 60.
                return@async loops < 60
            }.await()

            if(trueTimeReady) {
                // Positive when the device clock runs ahead: local 10,000 ms against TrueTime
                // 9,200 ms gives 800.
                val diff = (System.currentTimeMillis() - TrueTime.now().time).toInt()
                Timber.i("Setting SNTP difference: %s", diff)
                timeDiffMSSNTP = diff
                listeners.forEach { it.onSntpStateChanged(SntpState.Synced) }

            }else{
                listeners.forEach { it.onSntpStateChanged(SntpState.Error) }
            }
        }
    }

    fun subscribe(listener: TimeListener) {
        listeners.add(listener)

        // Every subscribed listener, not only the new one, is told the current state; a GPS Fix
        // takes precedence, and nothing is sent when neither offset is known.
        for (l in listeners) {
            if (timeDiffMSGPS != SYNC_NONE) {
                l.onGpsStateChanged(GpsState.Fix)
            } else if(timeDiffMSSNTP != SYNC_NONE) {
                l.onSntpStateChanged(SntpState.Synced)
            }
            //It could've been that the sntp was already synced.
        }
    }

    fun unsubscribe(listener: TimeListener) {
        listeners.remove(listener)
    }

    fun gpsAccuracyInM(): Int {
        return locationService.gpsAccuracyMeters
    }

    fun createLocationService() {
        gpsCountdownCancelled = false
        if(AppSettings.getInstance(MainApplication.app).timeSyncMethod == TimeSync.GPS)  {
            // Sixty seconds at one-second ticks; each tick reports whole seconds left, so 59,600
            // ms remaining shows as 59.
            timer = object : CountDownTimer(60000, 1000) {
                override fun onTick(millisUntilFinished: Long) {
                    if(!gpsCountdownCancelled) {
                        listeners.forEach {
                            it?.onGpsCountdownChanged(millisUntilFinished / 1000)
                        }
                    }
                    }

                override fun onFinish() {
                    if(!gpsCountdownCancelled) {
                        Timber.v("Time to get GPS signal has expired, using internet sync instead.")
                        // Changes the stored setting, so later GPS fixes are ignored by the check
                        // in locationResponse.
                        AppSettings.getInstance(MainApplication.app).timeSyncMethod = TimeSync.Internet
                        getSNTPTime()
                    }
                }
            }

            timer?.start()
        }

        locationService =
            LocationService(object : LocationServiceListener {
                override fun locationResponse(
                    isReady: Boolean,
                    lat: Double,
                    lon: Double,
                    time: Long,
                    timeDiffMs: Int
                ) {
                    // A fix is applied only while the setting is still GPS, so it is ignored after
                    // a fallback to Internet sync.
                    if (isReady && (AppSettings.getInstance(MainApplication.app).timeSyncMethod == TimeSync.GPS)) {
                        setGpsTimeDiffInMs(timeDiffMs)
                    } else {
                        Timber.d("Location: no GPS fix")
                    }
                }
            })
        if(AppSettings.getInstance(MainApplication.app).timeSyncMethod == TimeSync.Internet) {
            getSNTPTime()
        }
    }

    fun stopGpsCountdown() {
        if (timer != null) {
            timer!!.cancel()
            timer = null
        }

        // Raised even when no timer exists, so the callbacks of a countdown already under way are
        // suppressed.
        gpsCountdownCancelled = true
    }

    fun onGpsProviderTurnedOff() {
        stopGpsCountdown()
        val repo = DataRepository.getInstance(AppDatabase.getInstance(MainApplication.app).fileDao(), AppDatabase.getInstance(MainApplication.app).passingDao(), AppDatabase.getInstance(MainApplication.app).uniqueDao())
        val count = repo.getTotalCount().value
        // Falls back only when the total count is known and is zero; a null count leaves GPS as
        // the sync method.
        if(count != null && count == 0) {
            listeners.forEach { it.onGpsStateChanged(GpsState.SensorDisabled) }
            AppSettings.getInstance(MainApplication.app).timeSyncMethod = TimeSync.Internet
            getSNTPTime()
        }
    }
}
