package com.dalrinia.vpn.subscription

/** The account that owns a config token, with its usage totals. */
data class ConfigOwnerSubscriptionResponse(
    val success: Boolean = false,
    val ownerUserId: String? = null,
    val ownerEmail: String? = null,
    val typeName: String? = null,
    val subscriptionType: String? = null,
    val typeDisplayName: Any? = null,
    val subFeatures: List<SubFeatureInfo>? = null,
    val isPrimary: Boolean = false,
    val isDeletable: Boolean = true,
    val totalVolumeBytes: String = "0",
    val todayVolumeBytes: String = "0",
    val totalTimeSeconds: Int = 0,
    val todayTimeSeconds: Int = 0,
    val canUseVpn: Boolean? = null,
)
