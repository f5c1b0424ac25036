/*
 * Carries one plan: numeric id, name, trial length, and optional keyed text maps, prices and
 * sub-features.
 */
package com.dalrinia.vpn.subscription

data class SubscriptionPlan(
    val id: Int,
    val name: String,
    val displayName: Map<String, String>?,
    val description: Map<String, String>?,
    val trialDays: Int,
    val prices: List<MobilePlanPrice>?,
    val subFeatures: List<SubFeatureInfo>?
)
