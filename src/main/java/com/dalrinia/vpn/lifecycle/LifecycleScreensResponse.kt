package com.dalrinia.vpn.lifecycle

/** Versioned set of lifecycle screens keyed by screen id. */
data class LifecycleScreensResponse(
    val version: Int = 0,
    val screens: Map<String, LifecycleScreen>? = null,
)
