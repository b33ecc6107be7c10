/*
 * Maps the device's active network to an OpenRTB connection type, using ConnectivityManager.
 */
package com.velvovik.internal.services

import android.net.ConnectivityManager
import android.net.NetworkCapabilities

class Connectivity {
    /**
     * The OpenRTB connection type of the active network: 2 wifi, 1 ethernet, 3 cellular, else 0.
     */
    fun connectionType(): Int {
        val manager = ServiceLocator.contextService.application
            .getSystemService(ConnectivityManager::class.java) ?: return 0
        // With no active network, or none with readable capabilities, the result is 0. The checks
        // below run in order, so a network with both wifi and cellular transports reports 2.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return 0
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> 2
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> 1
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> 3
            else -> 0
        }
    }
}
