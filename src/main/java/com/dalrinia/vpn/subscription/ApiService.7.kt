package com.dalrinia.vpn.subscription

// Suspending API requests, each run on the IO dispatcher.
object ApiService {

    // === LIFECYCLE PUSH ACK ===
    // Acknowledge a received lifecycle push
    suspend fun postLifecyclePushAck(token: String, pushId: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The helper takes pushId before token, the reverse of this wrapper's parameters. Both are
        // String, so the compiler cannot catch a swap.
        postLifecyclePushAckRequest(pushId, token)
    }

    // === PAYMENT FUNNEL ===
    // Send payment funnel events
    suspend fun postPaymentFunnelEvents(token: String, events: List<PaymentFunnelEvent>) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        postPaymentFunnelEventsRequest(events, token)
    }

    // === SCREEN TRACKING ===
    // Report which screen was shown
    suspend fun postScreenShown(token: String, screen: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        postScreenShownRequest(screen, token)
    }

    // === WINBACK RESPONSE ===
    // Report the user's response to a winback offer
    suspend fun postWinbackResponse(token: String, response: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        postWinbackResponseRequest(response, token)
    }

    // === GIFT CARDS ===
    // Preview a gift card
    suspend fun previewGiftCard(token: String, code: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        previewGiftCardRequest(code, token)
    }

    // QR login
    suspend fun qrLogin(token: String, code: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Unlike most wrappers here, qrLoginRequest takes the token first and the code second.
        // Both are String, so a swapped order would still compile.
        qrLoginRequest(token, code)
    }

    // Code Redemption
    suspend fun redeemCode(token: String, code: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        redeemCodeRequest(code, token)
    }

    // Gift Card Redemption
    suspend fun redeemGiftCard(token: String, code: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The token goes first here too, then the code. Both are String, so a swapped order would
        // still compile.
        redeemGiftCardRequest(token, code)
    }

    // Token Refresh
    suspend fun refreshToken(token: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        refreshTokenRequest(token)
    }

    // Register account
    suspend fun registerAccount(token: String, email: String, password: String, name: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        registerAccountRequest(email, password, name, token)
    }

    // Register device
    suspend fun registerDevice(token: String, deviceId: String, deviceModel: String,
                               osVersion: String, appVersion: String, locale: String, timezone: String, pushToken: String, isTablet: Boolean) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The order must match registerDeviceRequest exactly. Seven String values come in a row,
        // so a misplaced one still compiles.
        registerDeviceRequest(deviceId, deviceModel, osVersion, appVersion, locale, timezone, pushToken, isTablet, token)
    }

    // Restore Purchases
    suspend fun restorePurchases(token: String, receipt: String?, productId: String?) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // Receipt and productId may be null and are forwarded as given, with the token last.
        restorePurchasesRequest(receipt, productId, token)
    }

    // Save Bypass Settings
    suspend fun saveBypassSettings(token: String, request: BypassSettingsRequest) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        saveBypassSettingsRequest(request, token)
    }

    // VPN Location Selection
    suspend fun selectVpnLocation(token: String, locationId: Int?, region: String?) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        // The token goes first, then locationId and region. Either of the last two may be null and
        // is passed on unchanged.
        selectVpnLocationRequest(token, locationId, region)
    }

    // Send Gift Card Email
    suspend fun sendGiftCardEmail(token: String, email: String, code: String, from: String, message: String) = kotlinx.coroutines.withContext(kotlinx.coroutines.Dispatchers.IO) {
        sendGiftCardEmailRequest(email, code, from, message, token)
    }
}
