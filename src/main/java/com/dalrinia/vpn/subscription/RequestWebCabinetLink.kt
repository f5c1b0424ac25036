/*
 * Suspends to request a web cabinet link from the API for this token.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.requestWebCabinetLink(token: String) = ApiService.generateWebCabinetLink(token)
