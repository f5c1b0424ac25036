/*
 * Describes one subscription: status, nullable source, trial and subscription start and end times
 * as strings, and plan.
 */
package com.dalrinia.vpn.subscription

data class MobileSubscription(
    val id: Int,
    val status: String,
    val source: String?,
    val trialStartedAt: String?,
    val trialEndsAt: String?,
    val subscriptionStartedAt: String?,
    val subscriptionEndsAt: String?,
    val plan: PlanInfo?
)
