/*
 * Reports an analytics event whenever the device's network transport type changes. start registers
 * a single network callback for internet-capable networks and first stores the current transport
 * type in lastType. Both onAvailable and onLost call report, which compares a fresh transport
 * lookup with lastType, saves the new value, and sends the previous type, the new type and whether
 * either tunnel manager says it is running.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import app.core.LogHelper2
import app.core.NetworkInfoUtil

object NetworkChangeReporter {
    private const val TAG = "NetworkChangeReporter"

    private var lastType: String? = null

    private var registered = false

    fun start(context: Context) {
        // The guard makes repeat calls no-ops only after a successful registration; if
        // registration threw, registered stays false and a later call tries again.
        if (registered) return
        // The callback keeps this context for as long as it stays registered, so the application
        // context is used rather than a possibly short-lived Activity.
        val appContext = context.applicationContext
        try {
            val cm = appContext.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
                ?: return
            // Seeding lastType means a callback that finds the same type as at start-up sends
            // nothing.
            lastType = NetworkInfoUtil.getTransportType(appContext)
            val request = NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .build()
            cm.registerNetworkCallback(
                request,
                object : ConnectivityManager.NetworkCallback() {
                    override fun onAvailable(network: Network) {
                        report(appContext)
                    }

                    override fun onLost(network: Network) {
                        report(appContext)
                    }
                },
            )
            registered = true
        } catch (e: Exception) {
            LogHelper2.warn("could not register network callback: ", e.message, TAG)
        }
    }

    private fun report(context: Context) {
        // A failed or null lookup drops this callback and leaves lastType as it was.
        val newType = runCatching { NetworkInfoUtil.getTransportType(context) }.getOrNull() ?: return
        val previous = lastType
        if (previous == newType) return
        lastType = newType
        // When no type was known before (for example the seed lookup returned null), the first
        // known type is only recorded, not reported.
        if (previous == null) return
        // Any failure while checking tunnel state is reported as tunnelUp false.
        val tunnelUp = runCatching {
            TrustTunnelServiceManager.isRunning() || V2RayServiceManager.isRunning()
        }.getOrDefault(false)
        Asmo360AnalyticsApi.reportInteraction(
            event = "network_changed",
            context = mapOf(
                "from" to previous,
                "to" to newType,
                "tunnelUp" to tunnelUp,
            ),
        )
    }
}
