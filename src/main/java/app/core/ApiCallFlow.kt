/*
 * Thin suspend wrappers that forward a code and token to ApiService calls by named arguments and
 * return each call's result unchanged; they share no state and need no call order.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.getGiftCard
import com.dalrinia.vpn.subscription.qrLogin
import com.dalrinia.vpn.subscription.redeemCode
import com.dalrinia.vpn.subscription.redeemGiftCard
import com.dalrinia.vpn.subscription.validatePromoCode

suspend fun activatePromo(code: String, token: String) =
    ApiService.activatePromoCode(code = code, token = token)

suspend fun validatePromo(code: String, token: String) =
    ApiService.validatePromoCode(code = code, token = token)

/**
 * Fetches gift card details; the remaining parameters keep their defaults.
 */
suspend fun fetchGiftCard(code: String, token: String) =
    ApiService.getGiftCard(id = code, lang = null, senderName = null, token = token)

/**
 * The ApiService receiver makes this call resolve to ApiService's redeemCode, not recurse into
 * this same-named function.
 */
suspend fun redeemCode(code: String, token: String) =
    ApiService.redeemCode(code = code, token = token)

suspend fun redeemGiftCard(code: String, token: String) =
    ApiService.redeemGiftCard(code = code, token = token)

/**
 * The traceId argument is passed through as qrLogin's shortCode parameter.
 */
suspend fun loginWithQr(qrToken: String, traceId: String) =
    ApiService.qrLogin(qrToken = qrToken, shortCode = traceId)
