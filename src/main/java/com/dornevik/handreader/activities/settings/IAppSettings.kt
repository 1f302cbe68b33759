/*
 * Defines the settings contract implemented by AppSettings: every property is read-write except
 * macAddress, which is read-only.
 */
package com.dornevik.handreader.activities.settings

interface IAppSettings {
    var deviceName: String
    val macAddress: String
    var signalStrength: Int
    var gpsPermissionAsked: Boolean
    var timeSyncMethod: TimeSync
    var canExport: Boolean
    var passingIndex: Long
    var vibrateOnScan: Boolean
    var enableTriggerButtonService: Boolean
    var activeFile: Long
}
