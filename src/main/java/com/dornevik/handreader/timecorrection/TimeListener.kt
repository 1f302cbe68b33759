package com.dornevik.handreader.timecorrection

import com.dornevik.handreader.activities.main.enums.GpsState
import com.dornevik.handreader.activities.main.enums.SntpState

/**
 * Receives time-sync state changes from TimeManager, which may call it from a background coroutine
 * as well as the main thread.
 */
interface TimeListener {
    fun onGpsStateChanged(state: GpsState)
    fun onSntpStateChanged(state: SntpState)
    /**
     * The value passed is whole seconds remaining in the GPS countdown.
     */
    fun onGpsCountdownChanged(secondsRemaining: Long)
}
