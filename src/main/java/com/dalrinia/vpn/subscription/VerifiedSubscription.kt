package com.dalrinia.vpn.subscription

/**
 * One subscription, whose status and start and end times stay plain strings.
 */
data class VerifiedSubscription(
    val id: Int,
    val status: String,
    val subscriptionStartedAt: String,
    val subscriptionEndsAt: String,
    val plan: PlanInfo
)
