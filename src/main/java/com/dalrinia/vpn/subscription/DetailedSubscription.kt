/*
 * Describes one subscription's status, dates, source, type and renewal flag.
 */
package com.dalrinia.vpn.subscription

/**
 * When not passed, isPrimary defaults to false and isDeletable to true.
 */
data class DetailedSubscription(
    val id: Int,
    val status: String,
    val startDate: String?,
    val endDate: String?,
    val trialEndDate: String?,
    val autoRenew: Boolean,
    val source: String?,
    val typeName: String?,
    val typeDisplayName: Any?,
    val isPrimary: Boolean = false,
    val isDeletable: Boolean = true
)
