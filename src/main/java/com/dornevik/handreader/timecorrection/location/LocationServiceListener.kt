/*
 * Callback that receives the position, the GPS time and the clock difference in ms from
 * LocationService.
 */
package com.dornevik.handreader.timecorrection.location

interface LocationServiceListener {
    fun locationResponse(
        isReady: Boolean,
        lat: Double,
        lon: Double,
        time: Long,
        timeDiffMs: Int
    )
}
