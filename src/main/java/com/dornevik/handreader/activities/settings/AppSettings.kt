/*
 * Persists the app's user settings in one private SharedPreferences file named "settings" and
 * exposes them as typed properties behind IAppSettings. The companion passes the private
 * constructor to SingletonHolder, so instances come from the companion rather than direct
 * construction. Every getter reads the stored value or falls back to a fixed default, so a fresh
 * install yields defaults. Every setter writes through an editor with apply().
 */
package com.dornevik.handreader.activities.settings

import android.content.Context
import android.content.SharedPreferences

import com.dornevik.handreader.utils.NetworkUtil
import com.dornevik.handreader.utils.SingletonHolder

class AppSettings private constructor(context: Context) : IAppSettings {
    companion object: SingletonHolder<AppSettings, Context>(::AppSettings) {
        private const val FILE_NAME = "settings"
    }

    private val DEVICE_NAME = "deviceName"
    private val MAC_ADDRESS = "macAddress"
    private val CAN_EXPORT_KEY = "canExportKey"
    private val PASSING_INDEX_KEY = "passingIndex"
    private val ACTIVE_FILE = "activeFile"
    private val ENABLE_TRIGGER_BUTTON_SERVICE = "enableTriggerButtonService"
    private val SIGNAL_STRENGTH = "signalStrength"
    private val HAS_ASKED_FOR_GPS = "hasAskedForGPS"
    private val TIME_SYNC_METHOD = "timeSyncMethod"
    private val VIBRATE_ON_SCAN = "VibrateOnScan"

    private val defaultCCNetDevice = "Handreader"

    /**
     * A single preferences handle is shared by all properties, so every key below lives in the
     * same file.
     */
    private val pref: SharedPreferences = context.getSharedPreferences(FILE_NAME, Context.MODE_PRIVATE)

    override var deviceName: String
    get() = pref.getString(DEVICE_NAME, defaultCCNetDevice)!!
        set(value) {
            // apply() updates the in-memory preferences at once and writes to disk asynchronously,
            // so a read right after this set sees the new value.
            val editor = pref.edit()
            editor.putString(DEVICE_NAME, value)
            editor.apply()
        }

    override val macAddress: String
        get() {
            // The stored value is returned when present; otherwise the value from
            // NetworkUtil.getMacAddr() is saved and returned, so later reads come from preferences
            // instead of calling it again.
            return pref.getString(MAC_ADDRESS, null)
                ?: NetworkUtil.getMacAddr().let {
                    val editor = pref.edit()
                    editor.putString(MAC_ADDRESS, it)
                    editor.apply()
                    it
                }
        }

    override var signalStrength: Int
    get() {
        // Falls back to 30 when nothing has been stored yet.
        return pref.getInt(SIGNAL_STRENGTH, 30)
    }
    set(value) {
        val editor = pref.edit()
        editor.putInt(SIGNAL_STRENGTH, value)
        editor.apply()
    }

    override var gpsPermissionAsked: Boolean
    get() = pref.getBoolean(HAS_ASKED_FOR_GPS, false)
    set(value) {
        val editor = pref.edit()
        editor.putBoolean(HAS_ASKED_FOR_GPS, value)
        editor.apply()
    }

    override var timeSyncMethod: TimeSync
    get() = TimeSync.fromInteger(pref.getInt(TIME_SYNC_METHOD, TimeSync.GPS.intValue))
    set(value) {
        val editor = pref.edit()
        editor.putInt(TIME_SYNC_METHOD, value.intValue)
        editor.apply()
    }

    override var canExport: Boolean
        get() = pref.getBoolean(CAN_EXPORT_KEY, false)
        set(value) {
            val editor = pref.edit()
            editor.putBoolean(CAN_EXPORT_KEY, value)
            editor.apply()
        }

    override var passingIndex: Long
        get() = pref.getLong(PASSING_INDEX_KEY, 0)
        set(value) {
            val editor = pref.edit()
            editor.putLong(PASSING_INDEX_KEY, value)
            editor.apply()
        }

    override var vibrateOnScan: Boolean
        get() = pref.getBoolean(VIBRATE_ON_SCAN, false)
        set(value) {
            val editor = pref.edit()
            editor.putBoolean(VIBRATE_ON_SCAN, value)
            editor.apply()
        }

    override var enableTriggerButtonService: Boolean
        get() = pref.getBoolean(ENABLE_TRIGGER_BUTTON_SERVICE, false)
        set(value) {
            val editor = pref.edit()
            editor.putBoolean(ENABLE_TRIGGER_BUTTON_SERVICE, value)
            editor.apply()
        }

    override var activeFile: Long
        get() {
            // Defaults to 1, while passingIndex defaults to 0.
            return pref.getLong(ACTIVE_FILE, 1)
        }
        set(value) {
            val editor = pref.edit()
            editor.putLong(ACTIVE_FILE, value)
            editor.apply()
        }
}
