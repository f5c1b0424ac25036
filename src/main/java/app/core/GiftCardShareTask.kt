package app.core

import com.dalrinia.vpn.subscription.ApiService

suspend fun ApiService.fetchGiftCard(
    giftCardId: String,
    uid: String,
    allowSwitchParam: String,
    oldAccountIdParam: String,
) = getGiftCard(giftCardId, uid, allowSwitchParam, oldAccountIdParam)

/**
 * The single recipients string is sent as a one-element list, and expiresInDays is always null.
 */
suspend fun ApiService.shareGiftCard(
    giftCardId: String,
    uid: String,
    recipients: String,
    oldAccountIdParam: String,
) = shareGiftCard(
    giftCardId,
    uid,
    listOf(recipients),
    oldAccountId = oldAccountIdParam,
    expiresInDays = null
)
