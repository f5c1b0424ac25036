/*
 * Suspends to fetch detailed status for the token, always passing true as the second argument.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.loadDetailedStatus(token: String) = ApiService.getDetailedStatus(token, true)
