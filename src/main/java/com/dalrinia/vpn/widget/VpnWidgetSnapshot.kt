/*
 * Holds one immutable reading of the connection for the widget: IP, location, provider, VPN status
 * and the time it was fetched.
 */
package com.dalrinia.vpn.widget

data class VpnWidgetSnapshot(
    val ip: String?,
    val country: String?,
    val countryCode: String?,
    val city: String?,
    val isp: String?,
    val vpnStatus: VpnStatus,
    val fetchedAt: Long
) {
    companion object {
        /**
         * Shared default with every nullable field null, UNKNOWN status and fetchedAt zero.
         */
        val EMPTY = VpnWidgetSnapshot(
            ip = null,
            country = null,
            countryCode = null,
            city = null,
            isp = null,
            vpnStatus = VpnStatus.UNKNOWN,
            fetchedAt = 0L
        )
    }
}
