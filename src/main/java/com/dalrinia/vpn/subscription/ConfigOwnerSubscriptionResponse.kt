package com.dalrinia.vpn.subscription

/** The account that owns a config token, with its usage totals. */
data class ConfigOwnerSubscriptionResponse(
    val success: Boolean = false,
    val ownerUserId: String? = null,
    val ownerEmail: String? = null,
    val typeName: String? = null,
    val totalVolumeBytes: Long = 0,
    val todayVolumeBytes: Long = 0,
    val totalTimeSeconds: Long = 0,
    val todayTimeSeconds: Long = 0,
    val canUseVpn: Boolean? = null,
)
