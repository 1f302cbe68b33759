/*
 * Enum of clock-correction sources, each with a fixed integer; fromInteger maps 1 to Internet and
 * every other value, including 0, to GPS.
 */
package com.dornevik.handreader.activities.settings

/**
 * Source of the clock correction; intValue is what AppSettings stores.
 */
enum class TimeSync(val intValue: Int) {
    GPS(0),
    Internet(1);

    companion object {
        /**
         * Unknown values fall back to GPS, the default method.
         */
        fun fromInteger(value: Int): TimeSync {
            return when (value) {
                1 -> Internet
                else -> GPS
            }
        }
    }
}
