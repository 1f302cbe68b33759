/*
 * Turns stored passings and file summaries into TSConn reader messages by copying fields into a
 * builder, leaving the time-zone offset unset wherever the UTC_DIFF_NONE_RECORDED marker is
 * stored.
 */
package com.dornevik.handreader.data.converters

import com.dornevik.handreader.MainApplication
import com.dornevik.handreader.TSConn
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.FileWithPassingCount
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.data.migrations.UTC_DIFF_NONE_RECORDED

fun Passing.toTSPassing(): TSConn.ReaderMessage.Passing {
    val passingBuilder = TSConn.ReaderMessage.Passing.newBuilder()
    passingBuilder.index = index
    passingBuilder.chipCodeRaw = tagRaw
    // Strength is taken from the current app settings, not from the passing's own stored strength.
    passingBuilder.strength =
        AppSettings.getInstance(MainApplication.app).signalStrength.toLong()
    passingBuilder.hits = hits.toLong()
    // Without a recorded correction the raw timestamp is sent; otherwise the correction is added,
    // so 1000 ms with a 250 ms correction gives 1250.
    passingBuilder.timeUtcMs = when (gpsCorrMs) {
        UTC_DIFF_NONE_RECORDED.toInt() -> timestampUtc
        else -> timestampUtc + gpsCorrMs
    }

    if (utcDiffMs != UTC_DIFF_NONE_RECORDED) passingBuilder.timeZoneOffsetMs = utcDiffMs

    return passingBuilder.build()
}

fun FileWithPassingCount.toTSFile(): TSConn.ReaderMessage.File {
    val fileBuilder = TSConn.ReaderMessage.File.newBuilder()
    fileBuilder.index = file.id
    fileBuilder.timeUtcMs = file.timestampUtc
    if (file.timeZoneOffsetMs != UTC_DIFF_NONE_RECORDED) fileBuilder.timeZoneOffsetMs =
        file.timeZoneOffsetMs
    fileBuilder.firstChipIndex = file.firstChipIndex
    fileBuilder.passingCount = passingsCount.toLong()

    return fileBuilder.build()
}
