/*
 * Suspends to request a QR token from the API for the given user token.
 */
package com.dalrinia.vpn.subscription

private suspend fun SubscriptionActivity.requestQrToken(token: String) = ApiService.generateQrToken(token)
