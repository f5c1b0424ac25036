package com.dalrinia.vpn.subscription

// ── Location Change Response ────────────────────────────────────────────────

data class LocationChanged(
    val group: String? = null,
    val location: String? = null,
    val countryCode: String? = null,
    val flag: String? = null,
    val reason: String? = null,
)
