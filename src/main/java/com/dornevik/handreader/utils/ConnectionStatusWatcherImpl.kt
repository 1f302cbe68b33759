/*
 * Keeps the current set of connection statuses in a StateFlow, driven by the network state from
 * NetworkHelper after a one-second debounce. Each network change replaces the whole set with
 * Offline or InternetConnected alone, which drops any statuses added earlier. offerStatus and
 * removeStatus edit a copy and publish it, but do nothing while Offline is in the set.
 */
package com.dornevik.handreader.utils

import com.dornevik.handreader.data.models.ConnectionStatus
import com.dornevik.handreader.dispatchers.AppScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import timber.log.Timber
import java.util.EnumSet

class ConnectionStatusWatcherImpl(
    networkHelper: NetworkHelper,
    appScope: AppScope,
) : ConnectionStatusWatcher {

    /**
     * The set starts as Offline, so any offer or remove call made before the first debounced
     * network value is ignored.
     */
    private val _statusFlow = MutableStateFlow(EnumSet.of(ConnectionStatus.Offline))

    override val statusFlow = _statusFlow.asStateFlow()

    init {
        networkHelper
            .stateFlow
            .debounce(1000)
            .onEach { isConnected ->
                val status = if (isConnected) ConnectionStatus.InternetConnected else ConnectionStatus.Offline
                _statusFlow.value = EnumSet.of(status)
            }
            .launchIn(appScope.scope)
    }

    override fun offerStatus(vararg statusArgs: ConnectionStatus) {
        // A clone is published instead of changing the set in place, because StateFlow emits only
        // when the new value differs from the old one, and the same changed instance would never
        // count as a change.
        val newStatuses = _statusFlow.value.clone()

        if (newStatuses.contains(ConnectionStatus.Offline)) {
            Timber.i("network is offline, no need to propagate other statuses")
            return
        }

        statusArgs.forEach { newStatuses.add(it) }

        _statusFlow.value = newStatuses
    }

    override fun removeStatus(vararg statusArgs: ConnectionStatus) {
        val newStatuses = _statusFlow.value.clone()

        if (newStatuses.contains(ConnectionStatus.Offline)) {
            Timber.i("network is offline, no need to propagate other statuses")
            return
        }

        statusArgs.forEach { newStatuses.remove(it) }

        _statusFlow.value = newStatuses
    }

    override fun hasStatus(status: ConnectionStatus): Boolean {
        return _statusFlow.value.contains(status)
    }
}
