package com.dalrinia.vpn.subscription

/**
 * Action attached to a rail tile, described by [type], [value] and [mirror].
 */
data class RailAction(
    val type: String? = null,
    val value: String? = null,
    val mirror: String? = null,
)
