/*
 * Connects the trigger key to RFIDHandler, and each bib tag it receives to a stored passing.
 * activate must run first: it installs the handler's listener, which builds a Passing from the
 * tag, the current clock, the time correction and the active file, then inserts it on the IO
 * dispatcher. buttonDown and buttonUp then start and stop reading.
 */
package com.dornevik.handreader.utils

import android.content.Context
import com.dornevik.handreader.RFIDHandler
import com.dornevik.handreader.RFIDHandlerListener
import com.dornevik.handreader.activities.settings.AppSettings
import com.dornevik.handreader.data.Passing
import com.dornevik.handreader.timecorrection.SYNC_NONE
import com.dornevik.handreader.timecorrection.TimeManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import timber.log.Timber

/**
 * Joins the trigger key (MainActivity or TriggerButtonService) to RFIDHandler, and every new bib
 * tag the handler reports to a passing stored in the active file.
 */
object RFIDWrapper {
    private val bibTagDecoder = BibTagDecoder()

    fun activate(context: Context) {
        // The listener keeps the application context rather than the caller's, because the
        // RFIDHandler object holds the listener beyond any one screen.
        val appContext = context.applicationContext
        val repository = InjectorUtils.provideDataRepository(appContext)
        // Each call to activate replaces the handler's listener, so the last caller's context and
        // repository are the ones used.
        RFIDHandler.listener = object : RFIDHandlerListener {
            override fun onBibtagReceived(tag: String, rssi: Int) {
                // The time is taken on arrival; the correction is the opposite of the clock's
                // difference (device minus true time), or SYNC_NONE while no sync has been made.
                val timeDiffMs = TimeManager.timeDiffInMs
                val passing = Passing(
                    tag,
                    bibTagDecoder.decodeFromString(tag),
                    System.currentTimeMillis(),
                    DateTimeUtils.getUtcDiffInMs(),
                    if (timeDiffMs == SYNC_NONE) SYNC_NONE else -timeDiffMs,
                    rssi,
                    1,
                    AppSettings.getInstance(appContext).activeFile
                )
                Timber.d("Storing passing %s (%s)", passing.chipCode, tag)
                // The insert runs on the IO dispatcher, off the thread that delivered the tag.
                GlobalScope.launch(Dispatchers.IO) {
                    repository.insertPassing(passing)
                }
            }
        }
        RFIDHandler.activate(context)
    }

    fun buttonDown(context: Context) {
        // Each press reports each tag in the field once; a held key repeats its down event while
        // the reading runs, which keeps the codes seen so far.
        if (!RFIDHandler.isReading()) RFIDHandler.clearCodes()
        RFIDHandler.startReading(context)
    }

    fun buttonUp(context: Context) {
        RFIDHandler.stopReading()
    }
}
