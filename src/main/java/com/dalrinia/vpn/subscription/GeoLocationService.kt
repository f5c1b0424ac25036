package com.dalrinia.vpn.subscription

import app.core.ApiEndpoints

/** The IP-geolocation endpoint (the host ClientPublicIP asks too), through the one host setting. */
object GeoLocationService {
    @JvmStatic fun getIpInfoUrl(): String = ApiEndpoints.hostUrl("https://app.vendor.example/ip-info")
}
