package com.dalrinia.vpn.subscription

/**
 * Every flag defaults to false and every section to null. A bare instance therefore has canToggle
 * false, and callers must handle null sections.
 */
data class ProtectionResponse(
    val success: Boolean = false,
    val available: Boolean = false,
    val premiumRequired: Boolean = false,
    val ads: ProtectionSwitch? = null,
    val trackers: ProtectionSwitch? = null,
    val adult: ProtectionSwitch? = null,
    val mode: String? = null,
    val days: List<ProtectionDay>? = null,
    val today: ProtectionCounts? = null,
    val total: ProtectionCounts? = null,
) {
    /** True when the response succeeded, protection is available and no premium is required. */
    val canToggle: Boolean get() = success && available && !premiumRequired
}
