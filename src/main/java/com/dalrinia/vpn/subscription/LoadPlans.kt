/*
 * Suspends to fetch the plan list; unlike the neighbouring calls, it needs no token.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.loadPlans() = ApiService.getPlans()
