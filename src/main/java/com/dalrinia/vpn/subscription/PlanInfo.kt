/*
 * trialDays is nullable, so a plan may carry no trial length.
 */
package com.dalrinia.vpn.subscription

data class PlanInfo(val id: Int, val name: String, val trialDays: Int?)
