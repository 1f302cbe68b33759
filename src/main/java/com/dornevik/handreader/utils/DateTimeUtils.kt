/*
 * Formats epoch milliseconds as a local clock string and reports the device's current UTC offset
 * in milliseconds, both using the system default time zone.
 */
package com.dornevik.handreader.utils

import org.threeten.bp.Instant
import org.threeten.bp.OffsetDateTime
import org.threeten.bp.ZoneId
import org.threeten.bp.ZonedDateTime
import org.threeten.bp.format.DateTimeFormatter

object DateTimeUtils {
    fun epochToLocalTimeStampStr(timestampMs: Long): String {
        val epochTime = OffsetDateTime.ofInstant(
            Instant.ofEpochMilli(timestampMs),
            ZoneId.systemDefault()
        )
        // The pattern drops the date, so an instant prints as something like 14:05:09.123.
        val formatter = DateTimeFormatter.ofPattern("HH:mm:ss.SSS")
        return epochTime.format(formatter)
    }

    fun getUtcDiffInMs() : Long{
        // The offset is read at the current instant, so it includes daylight saving; for example
        // UTC+02:00 is 7200 s, which is 7 200 000 ms.
        return ZonedDateTime.now().offset.totalSeconds*1000L
    }
}
