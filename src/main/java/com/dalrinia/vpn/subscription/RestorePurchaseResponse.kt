/*
 * Holds a restore-purchase result; success and restored are separate flags, and subscription may
 * be null.
 */
package com.dalrinia.vpn.subscription

data class RestorePurchaseResponse(
    val success: Boolean,
    val restored: Boolean,
    val subscription: RestoredSubscription?,
)
