package com.dalrinia.vpn.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Thin suspend facade over the request functions. Each call runs its request on Dispatchers.IO, so
 * a blocking network call never runs on the caller's thread, and the result comes back on the
 * caller's dispatcher. Exceptions thrown by a request reach the caller unchanged.
 */
class ApiService(
    var apiBaseUrl: String,
) {

    suspend fun checkUpdate(
        tunnelHeader: String?,
        versionCode: Int,
    ): String? = withContext(Dispatchers.IO) {
        checkUpdateRequest(tunnelHeader)
    }


    suspend fun authDeviceDirect(tunnelHeader: String): String? = withContext(Dispatchers.IO) {
        authDeviceDirectRequest(tunnelHeader)
    }

    suspend fun authDeviceViaBundledTrustTunnel(tunnelHeader: String): String? = withContext(Dispatchers.IO) {
        authDeviceViaBundledTrustTunnelRequest(tunnelHeader)
    }

    suspend fun authGoogleViaBundledTrustTunnel(
        idToken: String,
        deviceId: String,
        tunnelHeader: String?,
    ): String? = withContext(Dispatchers.IO) {
        authGoogleViaBundledTrustTunnelRequest(idToken, deviceId, tunnelHeader)
    }

    suspend fun authDevice(tunnelHeader: String): String? = withContext(Dispatchers.IO) {
        authDeviceRequest(tunnelHeader)
    }

    /**
     * freeTrialOnboarding defaults to false, so callers that leave it out still compile and send
     * false.
     */
    suspend fun authGoogle(
        idToken: String,
        deviceId: String,
        promoCode: String?,
        tunnelHeader: String?,
        freeTrialOnboarding: Boolean = false,
    ): String? = withContext(Dispatchers.IO) {
        authGoogleRequest(idToken, deviceId, promoCode, tunnelHeader, freeTrialOnboarding)
    }

    suspend fun authB2bToken(b2bToken: String, tunnelHeader: String?): String = withContext(Dispatchers.IO) {
        authB2bTokenRequest(b2bToken, tunnelHeader)
    }

    suspend fun authByConfigToken(configToken: String): String = withContext(Dispatchers.IO) {
        authByConfigTokenRequest(configToken)
    }

    suspend fun authorizeQrToken(qrToken: String, accessToken: String, deviceId: String): ApiResult<String> = withContext(Dispatchers.IO) {
        authorizeQrTokenRequest(qrToken, accessToken, deviceId)
    }

    suspend fun deleteAccount(token: String, ignoreSslErrors: Boolean): String = withContext(Dispatchers.IO) {
        deleteAccountRequest(token, ignoreSslErrors)
    }

    suspend fun activatePromoCode(token: String, code: String): String = withContext(Dispatchers.IO) {
        activatePromoCodeRequest(token, code)
    }

    
    /**
     * Named arguments are used here because most parameters are Strings. A positional call could
     * swap successUrl and failUrl, or other Strings, without a compile error.
     */
    suspend fun createPaywallPayment(
        token: String?,
        planCode: String,
        entryPoint: String,
        email: String,
        ignoreSslErrors: Boolean,
        successUrl: String,
        failUrl: String,
    ): String = withContext(Dispatchers.IO) {
        // The argument order here differs from this function's own signature. This is harmless
        // only because every argument is named.
        createPaywallPaymentRequest(
            token = token,
            planCode = planCode,
            entryPoint = entryPoint,
            email = email,
            successUrl = successUrl,
            failUrl = failUrl,
            ignoreSslErrors = ignoreSslErrors,
        )
    }

    suspend fun createTelegramLinkToken(token: String, deviceId: String?, currentVersionLabel: String): String = withContext(Dispatchers.IO) {
        createTelegramLinkTokenRequest(token, deviceId, currentVersionLabel)
    }

    suspend fun deleteDevice(token: String, deviceId: String): String = withContext(Dispatchers.IO) {
        deleteDeviceRequest(token, deviceId)
    }

    suspend fun fetchSiteIcon(siteId: String, portalSecret: String?): ByteArray? = withContext(Dispatchers.IO) {
        fetchSiteIconRequest(siteId, portalSecret)
    }

}
