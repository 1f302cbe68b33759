/*
 * Reads the hardware address of the interface named wlan0 and formats it, returning a fixed
 * fallback address whenever that cannot be done.
 */
package com.dornevik.handreader.utils

import java.net.NetworkInterface
import timber.log.Timber

object NetworkUtil {
    /**
     * Address reported when the Wi-Fi interface or its hardware address cannot be read, as
     * Android does for apps since version 6.
     */
    private const val UNKNOWN_MAC = "02:00:00:00:00:00"

    /**
     * Hardware address of the Wi-Fi interface as upper-case hex pairs joined by colons.
     */
    fun getMacAddr(): String {
        try {
            val wlan = NetworkInterface.getNetworkInterfaces()?.toList()
                ?.firstOrNull { it.name.equals("wlan0", ignoreCase = true) }
            val bytes = wlan?.hardwareAddress
            // A null or empty address falls back too, as does any exception.
            if (bytes != null && bytes.isNotEmpty()) {
                // Bytes are formatted as unsigned, so a byte of -1 becomes "FF".
                return bytes.joinToString(":") { "%02X".format(it) }
            }
        } catch (e: Exception) {
            Timber.e(e)
        }
        return UNKNOWN_MAC
    }

    fun getMacAddressWithoutColons(): String {
        return getMacAddr().replace(":", "")
    }

    val macAddressWithoutColons: String
        /**
         * JvmName keeps this getter from clashing on the JVM with the getMacAddressWithoutColons
         * function.
         */
        @JvmName("macAddressWithoutColons") get() = getMacAddressWithoutColons()
}
