/*
 * Holds one VPN location as an immutable value: descriptive fields that may be null, availability
 * and selection flags with defaults, and optional protocol and server collections. The server
 * lookup scans servers in list order and matches protocol names case-insensitively, so a null list
 * or no match both give null.
 */
package com.dalrinia.vpn.subscription


/**
 * As a data class, equality, hashCode and copy take in every constructor field, lists and maps
 * included. Omitted flags default to true for active, healthy, selectable and app-store
 * availability, and to false for premium-only and assigned.
 */
data class VpnLocation(
    val id: Int?,
    val group: String?,
    val city: String?,
    val country: String?,
    val countryCode: String?,
    val continent: String?,
    val flag: String?,
    val latitude: Double?,
    val longitude: Double?,
    val isActive: Boolean = true,
    val isHealthy: Boolean = true,
    val latencyMs: Int? = null,
    val isPremiumOnly: Boolean = false,
    val isAvailableForAppstore: Boolean = true,
    val status: String? = null,
    val isSelectable: Boolean = true,
    val protocols: List<String>? = null,
    val supportedProtocols: Map<String, Boolean>? = null,
    val serverIds: List<Int>? = null,
    val servers: List<VpnLocationServer>? = null,
    val primaryServerId: Int? = null,
    val minVersion: MinVersion? = null,
    val unselectableReason: String? = null,
    val unselectableText: String? = null,
    val unselectableTextLang: String? = null,
    val isAssigned: Boolean = false,
    val badges: List<String>? = null,
    val badgeTexts: Map<String, String>? = null,
    val badgeTextsLang: Map<String, String>? = null,
    val state: String? = null,
    val stateText: String? = null,
    val stateTextLang: String? = null
) {
    /** First server whose protocol matches [forProtocol], or null when there is none. */
    fun server(forProtocol: String): VpnLocationServer? =
        servers?.firstOrNull { it.protocol.equals(forProtocol, ignoreCase = true) }
}
