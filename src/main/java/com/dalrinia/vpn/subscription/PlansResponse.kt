/*
 * Wraps a required, non-null list of SubscriptionPlan, which may be empty.
 */
package com.dalrinia.vpn.subscription

data class PlansResponse(val plans: List<SubscriptionPlan>)
