/*
 * Declares four SNTP sync states as a plain enum with no data.
 */
package com.dornevik.handreader.activities.main.enums

enum class SntpState {
    Synced,
    NotSynced,
    Connecting,
    Error
}
