/*
 * Adapts gift-card calls on ApiService to the argument shapes of getGiftCard and shareGiftCard
 * from the subscription API.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getGiftCard
import com.dalrinia.vpn.subscription.shareGiftCard

suspend fun ApiService.fetchGiftCard(
    giftCardId: String,
    uid: String,
    allowSwitchParam: String,
    oldAccountIdParam: String,
) = getGiftCard(giftCardId, uid, allowSwitchParam, oldAccountIdParam)

/**
 * The recipients string goes in as a single list entry and is not split, message and sender name
 * are always null, and oldAccountIdParam is passed as the token.
 */
suspend fun ApiService.shareGiftCard(
    giftCardId: String,
    uid: String,
    recipients: String,
    oldAccountIdParam: String,
) = shareGiftCard(
    giftCardId,
    listOf(recipients),
    uid,
    message = null,
    senderName = null,
    token = oldAccountIdParam
)
