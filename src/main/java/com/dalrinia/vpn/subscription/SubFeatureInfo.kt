package com.dalrinia.vpn.subscription

/**
 * معلومات الميزة
 */
data class SubFeatureInfo(
    val id: Int,
    val name: String,
    val key: String,
    val description: String?,
    val limitType: String,
    val limitValue: Int?
)
