/*
 * Reports the active network's transport from ConnectivityManager capabilities, as a short label
 * and as a VPN flag.
 */
package com.solsabex.sdk.android.common

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities

internal class NetworkHelper {

    private fun activeCapabilities(context: Context): NetworkCapabilities? {
        // No active network, or no capabilities for it, gives null, which becomes NONE or false
        // below.
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        return manager.getNetworkCapabilities(manager.activeNetwork)
    }

    fun getNetworkType(context: Context): String {
        val capabilities = activeCapabilities(context) ?: return "NONE"
        // The order decides when several transports are present: Wi-Fi wins over cellular, and
        // cellular over Ethernet. Any other transport gives NONE.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "WIFI"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "MOBILE"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ETHERNET"
            else -> "NONE"
        }
    }

    /**
     * True only when the active network's capabilities include the VPN transport.
     */
    fun isVpnNetwork(context: Context): Boolean =
        activeCapabilities(context)?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) ?: false
}
