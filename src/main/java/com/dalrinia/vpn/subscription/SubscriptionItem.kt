/*
 * Holds one subscription's status, dates, billing period and feature list as an immutable value.
 */
package com.dalrinia.vpn.subscription

/**
 * Only isPrimary and isDeletable have defaults, false and true, so every other field must be
 * passed.
 */
data class SubscriptionItem(
    val id: Int,
    val type: String,
    val displayName: Any?,
    val status: String,
    val source: String?,
    val isActive: Boolean,
    val hasLimits: Boolean,
    val startDate: String?,
    val endDate: String?,
    val trialEndDate: String?,
    val billingPeriod: String?,
    val subFeatures: List<SubscriptionFeature>,
    val isPrimary: Boolean = false,
    val isDeletable: Boolean = true
)
