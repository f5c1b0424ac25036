/*
 * Signs in with a restored purchase's token and user as a non-device account; the response must
 * carry newToken, or `!!` throws.
 */
package com.dalrinia.vpn.subscription

fun SubscriptionManager.applyRestoredAuth(response: VerifyPurchaseResponse) {
    applyAuthSuccess(
        token = response.newToken!!, userId = response.user?.id,
        email = response.user?.email,
        name = response.user?.name,
        avatar = response.user?.avatar,
        isDeviceAccount = false
    )
}
