/*
 * Holds trial state: whether it is active, its length in days and its end time as a string.
 */
package com.dalrinia.vpn.subscription

data class TrialInfo(
    val isTrialActive: Boolean,
    val trialDays: Int,
    val trialEndsAt: String
)
