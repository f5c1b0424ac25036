/*
 * Suspends to fetch the user's devices, returning only how many there are.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.countActiveDevices(token: String): Int = ApiService.getUserDevices(token).devices.size
