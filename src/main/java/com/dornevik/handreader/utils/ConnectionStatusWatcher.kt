/*
 * Contract for a shared set of connection statuses, exposed as a StateFlow, with calls that add,
 * remove and test single statuses.
 */
package com.dornevik.handreader.utils

import com.dornevik.handreader.data.models.ConnectionStatus
import kotlinx.coroutines.flow.StateFlow
import java.util.EnumSet

interface ConnectionStatusWatcher {

    val statusFlow: StateFlow<EnumSet<ConnectionStatus>>

    fun offerStatus(vararg statusArgs: ConnectionStatus)

    fun removeStatus(vararg statusArgs: ConnectionStatus)

    fun hasStatus(status: ConnectionStatus): Boolean
}
