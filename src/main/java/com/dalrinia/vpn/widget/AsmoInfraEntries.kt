package com.dalrinia.vpn.widget

/**
 * The service's own server addresses with their known location, so the widget needs no geo lookup
 * for them. No addresses are known to this source, so every server IP goes to the geo lookup.
 */
object AsmoInfraEntries {
    val entries: List<AsmoInfraEntry> = emptyList()

    fun findByIp(ip: String): AsmoInfraEntry? = entries.firstOrNull { it.ip == ip }
}
