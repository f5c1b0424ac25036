/*
 * Describes one server endpoint; only status is nullable, defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class VpnLocationServer(
    val id: Int,
    val protocol: String,
    val hostname: String,
    val port: Int,
    val status: String? = null,
)
