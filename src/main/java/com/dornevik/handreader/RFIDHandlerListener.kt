/*
 * Callback that receives each accepted 24-character tag and its RSSI.
 */
package com.dornevik.handreader

interface RFIDHandlerListener {
    fun onBibtagReceived(tag : String, rssi: Int)
}
