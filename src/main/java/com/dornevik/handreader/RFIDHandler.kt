/*
 * Drives a handheld RFID reader as one app-wide singleton. activate obtains the reader, attaches
 * rfidEventListener, starts it, and then sets radio power and RSSI reporting; startReading and
 * stopReading toggle an inventory that the inventoryActive flag guards. Each reader callback
 * parses a "code;rssi" payload, drops weak or already-seen codes using codesArray, crops the code
 * to 24 characters, and passes it to listener with a beep and an optional vibration. codesArray
 * keeps its codes across inventories until clearCodes runs, and a disconnect event clears both
 * reader and the flag. activate must run before any tag arrives, because beepSound and vibrator
 * are lateinit.
 */
package com.dornevik.handreader

import android.content.Context
import android.media.MediaPlayer
import android.os.Bundle
import android.os.Vibrator
import com.jaldetor.lib.event.DeviceEvent
import com.jaldetor.lib.event.ReaderEventListener
import com.jaldetor.lib.rfid.Reader
import com.dornevik.handreader.activities.settings.AppSettings
import timber.log.Timber

object RFIDHandler {
    const val ACTION_TRIGGER_BUTTON_DOWN = "com.jaldetor.action.TRIGGER_BUTTON_DOWN"
    const val ACTION_TRIGGER_BUTTON_UP = "com.jaldetor.action.TRIGGER_BUTTON_UP"
    /**
     * A reading must be strictly above this value, and an RSSI field that cannot be parsed becomes
     * 0, which passes.
     */
    const val rssiLimit = -99

    var listener : RFIDHandlerListener? = null
    var reader : Reader? = null
    var inventoryActive = false
    /**
     * Full, uncropped codes seen since the last clearCodes, so each tag is reported once even
     * across several inventories.
     */
    val codesArray = mutableListOf<String>()
    /**
     * Copied from settings at each startReading, so a change to the setting takes effect from the
     * next inventory.
     */
    private var vibrate = false
    lateinit var beepSound: MediaPlayer
    lateinit var vibrator : Vibrator


    /**
     * Returns false only when start() fails; when getReader yields null it returns true and leaves
     * reader null, so the other methods do nothing.
     */
    fun activate(context: Context) : Boolean {
        // retrieve the sound and vibrator objects
        beepSound = MediaPlayer.create(context, R.raw.beep)
        vibrator = context.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator

        // activate the reader
        reader = Reader.getReader(context)
        if(reader != null){
            reader?.apply {
                setEventListener(rfidEventListener)
                if(!start()){
                    Timber.d("failed to start reader!")
                    // This is a non-local return from activate, which works because apply is
                    // inline.
                    return false
                }
                // The module takes settings only once start() has connected it.
                setRadioPower(AppSettings.getInstance(context).signalStrength)
                // Turns on RSSI reporting; parseRFIDData accepts only payloads with exactly two
                // ';'-separated parts.
                setInventoryRssiReportState(1)
            }
        }

        return true
    }

    /**
     * Keeps the reader reference and inventoryActive unchanged; destroy is what releases the
     * reader.
     */
    fun deactivate(){
        reader?.let {
            it.stop()
            it.removeEventListener(rfidEventListener)
        }
    }

    fun destroy(){
        reader?.let{
            it.destroy()
        }
        reader = null
    }

    fun startReading(context: Context){

        // The flag is set before the call, so a repeated trigger returns here; a non-zero result
        // or a null reader (-100) resets it.
        if(inventoryActive)
            return

        inventoryActive = true
        vibrate = AppSettings.getInstance(context).vibrateOnScan
        Timber.d("reader::startInventory called")
        if ((reader?.startInventory(true, false, false) ?: -100) != 0) {
            // Failed
            inventoryActive = false
        }
    }

    fun stopReading(){
        if(!inventoryActive)
            return

        Timber.d("reader::stopOperation called")
        // Elvis binds tighter than ==, so this reads as (stopOperation() ?: -100) == 0, and the
        // flag clears only on a 0 result.
        if(reader?.stopOperation() ?: -100 == 0){
            inventoryActive = false
        }
    }

    fun isReading() : Boolean{
        return inventoryActive
    }

    fun clearCodes(){
        codesArray.clear()
    }

    fun setRadioPower(signalStrength: Int){
        Timber.d("Setting radio power to %s", signalStrength)
        reader?.let {
            it.setRadioPower(signalStrength)
        }
    }

    private val rfidEventListener = object: ReaderEventListener {
        override fun onReaderEvent(event: Int, result: Int, data: String?) {
            when (event) {
                // Inventory results and single-read results go through the same path.
                Reader.READER_CALLBACK_EVENT_INVENTORY, Reader.READER_CALLBACK_EVENT_READ -> {
                    if (result == 0 && data != null) {
                        val (code, rssiValue) = parseRFIDData(data)
                        if (code != null && rssiValue > rssiLimit && !codesArray.contains(code)) {
                            codesArray.add(code)

                            // Only the first 4 characters are dropped: a 28-character code becomes
                            // 24 and is accepted, a 30-character code becomes 26 and is rejected,
                            // and a code under 24 characters is rejected as it is.
                            val croppedCode =
                                if (code.length > 24) code.substring(4) else code
                            Timber.d("READER_CALLBACK_EVENT: code %s (codes found: %s)", croppedCode, codesArray.size)
                            if(croppedCode.length == 24){
                                listener?.onBibtagReceived(croppedCode, rssiValue)
                                beepSound.start()
                                if(vibrate){
                                    // Cancelling first restarts a fresh 50 ms pulse for each tag.
                                    vibrator.cancel()
                                    vibrator.vibrate(50)
                                }
                            }else{
                                Timber.w("Received a payload of %s characters", croppedCode.length)
                                // Sends an analytics event that carries the rejected, cropped
                                // payload.
                                MainApplication.app.firebaseAnalytics.logEvent("scan_failed", Bundle().apply {
                                    putString("payload", croppedCode)
                                })
                            }
                        }
                    }
                }

                Reader.READER_CALLBACK_EVENT_STOP_INVENTORY -> {
                    Timber.d("READER_CALLBACK_EVENT_STOP_INVENTORY: $result $data")
                    // Clears inventoryActive when the reader ends the inventory by itself,
                    // provided stopOperation returns 0.
                    stopReading()
                }

                else -> {
                    Timber.w("Unhandled reader event: $event, result: $result, data: $data")
                }
            }
        }


        override fun onReaderDeviceStateChanged(state: DeviceEvent) {
            Timber.w("DeviceEvent: $state")
            if (state == DeviceEvent.CONNECTED) {
                Timber.w("DeviceEvent: CONNECTED")
            }

            if (state == DeviceEvent.DISCONNECTED) {
                Timber.w("DeviceEvent: DISCONNECTED")
                // Later calls do nothing until activate runs again, and the cleared flag lets
                // startReading proceed after reconnecting.
                reader = null
                inventoryActive = false
            }
        }
    }

    /**
     * For example, "E2AB;RSSI:-45.5" becomes "e2ab;-45.5", which splits into ["e2ab", "-45.5"] and
     * returns ("e2ab", -45). Codes are therefore lowercase, and toInt truncates toward zero.
     */
    private fun parseRFIDData(data: String): Pair<String?, Int> {
        // Convert the data to lowercase for case-insensitive processing
        val lcData = data.lowercase()

        // Remove "rssi:" and split by ";"
        val rfids = lcData.replace("rssi:", "").split(";").map { it.trim() }

        return when {
            // Any other number of parts, such as no ';' or an extra one, gives a null code, which
            // the listener skips.
            rfids.size == 2 -> {
                // Code and RSSI value
                val rssi = rfids[1].toFloatOrNull()?.toInt() ?: 0 // Convert to Int, default to 0 if invalid
                Pair(rfids[0], rssi)
            }
            else -> {
                // Handle other cases (invalid data)
                Pair(null, 0)
            }
        }
    }

}
