/*
 * Binding adapters that turn connection status, counts, timestamps and time-sync state into text,
 * text colors and row backgrounds. Each one is a @JvmStatic companion function, so data binding
 * can call it as a static method from layout attributes.
 */
package com.dornevik.handreader.utils

import android.graphics.Color
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.databinding.BindingAdapter
import com.dornevik.handreader.R
import com.dornevik.handreader.activities.main.enums.GpsState
import com.dornevik.handreader.activities.main.enums.SntpState
import com.dornevik.handreader.data.PassingMinimal
import com.dornevik.handreader.data.models.ConnectionStatus
import com.dornevik.handreader.timecorrection.SYNC_NONE

class DataBindingUtil {
    companion object {

        @JvmStatic
        @BindingAdapter("connectionColor")
        fun setConnectionColor(view: TextView, status: ConnectionStatus) {
            // The when has no else branch, so a new ConnectionStatus value will not compile until
            // it gets a color here and a text in setConnectionText.
            val color = when (status) {
                ConnectionStatus.InternetConnected -> view.context.getColor(R.color.orange)
                ConnectionStatus.CCNET -> view.context.getColor(R.color.orange)
                ConnectionStatus.DeviceIsRegisteredInCcnet -> view.context.getColor(R.color.yellow)
                ConnectionStatus.Offline -> view.context.getColor(R.color.red)
                ConnectionStatus.TS -> view.context.getColor(R.color.green)
            }
            view.setTextColor(color)
        }

        @JvmStatic
        @BindingAdapter("text")
        fun setConnectionText(view: TextView, status: ConnectionStatus) {
            val text = when (status) {
                // Only InternetConnected and DeviceIsRegisteredInCcnet use literal strings; the
                // other statuses take their text from string resources.
                ConnectionStatus.InternetConnected -> "Connecting..."
                ConnectionStatus.CCNET -> view.context.getString(R.string.connected_ccnet)
                ConnectionStatus.DeviceIsRegisteredInCcnet -> "Registered"
                ConnectionStatus.Offline -> view.context.getString(R.string.offline)
                ConnectionStatus.TS -> view.context.getString(R.string.connected_ts)
            }
            view.text = text
        }

        @JvmStatic
        @BindingAdapter("passingNumber")
        fun setPassingNumber(view: TextView, number: Long) {
            // passing_num is a format string, and the number is its argument.
            val text = view.context.getString(R.string.passing_num, number)
            view.text = text
        }

        @JvmStatic
        @BindingAdapter("listBackground")
        fun setPassingNumber(view: ConstraintLayout, index: Long) {
            // Rows alternate by index: even indexes such as 0 and 2 are white, and odd ones such
            // as 1 get the light gray.
            val color = if (index % 2 == 0L) Color.WHITE else ContextCompat.getColor(view.context, R.color.colorTableLightGray)

            view.setBackgroundColor(color)
        }

        @JvmStatic
        @BindingAdapter("uploadQueueCount")
        fun setQueueCount(view: TextView, value: Int) {
            // passings_queue is a format string, and the queue count is its argument.
            val text = view.context.getString(R.string.passings_queue, value)
            view.text = text
        }
        @JvmStatic
        @BindingAdapter("time")
        fun setTime(view: TextView, item: PassingMinimal) {
            // The value SYNC_NONE in gpsCorrMs means no correction is applied; otherwise, for
            // example, timestamp 1000 with correction 500 shows 1500.
            view.text = if (item.gpsCorrMs != SYNC_NONE) DateTimeUtils.epochToLocalTimeStampStr(item.timestampUtc + item.gpsCorrMs) else DateTimeUtils.epochToLocalTimeStampStr(item.timestampUtc)
        }


        @JvmStatic
        @BindingAdapter("gpsState", "sntpState", "gpsSeconds")
        fun setTimeSyncText(view: TextView, gpsState: GpsState?, sntpState: SntpState?, gpsSeconds: Long) {

            // A null gpsState falls to else and shows Error. When the sensor is disabled or no fix
            // was found, the SNTP state is shown instead.
            val text = when (gpsState) {
                GpsState.Fix -> "GPS: ok"
                GpsState.SensorDisabled -> getInternetTimeSync(sntpState)
                GpsState.PermissionsRequired -> "Permissions"
                // While searching, the seconds appear in brackets; for example, 12 gives "GPS
                // (12)".
                GpsState.Searching -> "GPS ($gpsSeconds)"
                GpsState.NotFound -> getInternetTimeSync(sntpState)
                else -> "Error"
            }

            view.text = text
        }

        private fun getInternetTimeSync(state: SntpState?): String {
            // SntpState.Error, null and any state not listed all give "Error".
            return when (state) {
                SntpState.Connecting -> "Connecting.."
                SntpState.Synced -> "Synced"
                SntpState.NotSynced -> "Not synced"
                SntpState.Error -> "Error"
                else -> "Error"
            }
        }
    }
}
