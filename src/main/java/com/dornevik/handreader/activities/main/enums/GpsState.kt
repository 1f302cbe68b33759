/*
 * Declares five GPS states as a plain enum with no data.
 */
package com.dornevik.handreader.activities.main.enums

enum class GpsState {
    SensorDisabled,
    PermissionsRequired,
    Searching,
    Fix,
    NotFound,
}
