/*
 * Publishes whether the device has internet as a StateFlow, fed by a network callback registered
 * for networks with internet capability.
 */
package com.dornevik.handreader.utils

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import com.dornevik.handreader.dispatchers.AppScope
import kotlinx.coroutines.channels.awaitClose
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.flow.stateIn

/**
 * Follows the system's networks with internet capability; the flow starts from the state at
 * construction and is kept in the app scope.
 */
class NetworkHelperImpl(context: Context, appScope: AppScope) : NetworkHelper {
    private val connectivityManager =
        context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

    /**
     * Eagerly starts collecting at construction, so the callback is registered then and stays
     * registered until appScope is cancelled, when awaitClose unregisters it. The initial value is
     * read before any callback arrives.
     */
    override val stateFlow: StateFlow<Boolean> = callbackFlow {
        val callback = object : ConnectivityManager.NetworkCallback() {
            override fun onAvailable(network: Network) {
                trySend(true)
            }

            override fun onLost(network: Network) {
                // Losing one network need not mean being offline, so the active network is checked
                // again; if Wi-Fi is lost while mobile data stays up, true is sent.
                trySend(isConnected())
            }
        }
        val request = NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        connectivityManager.registerNetworkCallback(request, callback)
        awaitClose { connectivityManager.unregisterNetworkCallback(callback) }
    }.stateIn(appScope.scope, SharingStarted.Eagerly, isConnected())

    @Suppress("DEPRECATION")
    private fun isConnected(): Boolean {
        // With no active network the info is null, and that gives false.
        return connectivityManager.activeNetworkInfo?.isConnected == true
    }
}
