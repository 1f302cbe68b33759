/*
 * Lists the connection states, Offline through TS, as named constants.
 */
package com.dornevik.handreader.data.models

enum class ConnectionStatus {
    Offline, InternetConnected, CCNET, DeviceIsRegisteredInCcnet, TS
}
