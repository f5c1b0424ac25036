/*
 * Suspends to fetch usage statistics for the user behind the given token.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.loadUsageStats(token: String) = ApiService.getUsageStats(token)
