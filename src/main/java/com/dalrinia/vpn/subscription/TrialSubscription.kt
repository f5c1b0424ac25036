/*
 * Describes a trial subscription: its status, start and end times as strings, and its plan.
 */
package com.dalrinia.vpn.subscription

data class TrialSubscription(
    val id: Int,
    val status: String,
    val trialStartedAt: String,
    val trialEndsAt: String,
    val plan: PlanInfo
)
