package com.dalrinia.vpn.subscription

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object ApiService {

    @Volatile
    var deviceId: String? = null

    @Volatile
    var forceBundledProxy: Boolean = false

    @Volatile
    var preferFastDirect: Boolean = false

    @Volatile
    var supportsLimitedState: Boolean = false

    @Volatile
    var processSource: String = ""

    /**
     * This runs on Dispatchers.IO because execute() blocks the thread until the response arrives.
     * Every failure, thrown or not, comes back as ErrorKind.SERVER.
     */
    suspend fun sendProtectionStats(
        vpnToken: String?,
        body: ProtectionStatsRequest?
    ): Result<ProtectionStatsResponse> = withContext(Dispatchers.IO) {
        try {
            // removeSuffix leaves exactly one slash whether or not the base URL ends in one.
            // "host/" and "host" both give "host/api/app/settings/stats".
            val request = Request.Builder()
                .url(effectiveBaseUrl.removeSuffix("/") + "/api/app/settings/stats")
                .post(gson.toJson(body).toRequestBody("application/json; charset=utf-8".toMediaType()))
                .addHeader("Authorization", "Bearer $vpnToken")
                .build()

            // Success is judged from the body alone. The HTTP status code is not read, so a JSON
            // reply with an error status still gets parsed.
            val raw = client.newCall(request).execute().body?.string()
            // An empty body or an HTML page means the request did not reach the API
            val ok = raw != null && raw.isNotEmpty() && !raw.trimStart().startsWith("<")
            if (!ok) {
                // Only the first 200 characters of the reply are kept, so a long error page does
                // not flood the message.
                Result.Error(ErrorKind.SERVER, raw?.take(200) ?: "stats request failed")
            } else {
                // A body that is not valid JSON for ProtectionStatsResponse makes fromJson throw,
                // and the catch below turns that into an error.
                Result.Success(gson.fromJson(raw, ProtectionStatsResponse::class.java))
            }
        } catch (e: Exception) {
            // Network and parse failures are handled alike here. A fixed text is used when the
            // exception has no message.
            Result.Error(ErrorKind.SERVER, e.message ?: "stats request failed")
        }
    }

    /**
     * Debug tool: sets the subscription and trial state of an account on the server.
     * Failures come back as a Result.Error instead of being thrown.
     */
    suspend fun setDebugAccountState(
        vpnToken: String?,
        userId: String?,
        action: String?,
        plan: String?,
        subEndsInDays: Int?,
        trialEndsInDays: Int?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            AccAsmoClient.api.debugAccountStateCall(
                userId = userId,
                action = action,
                plan = plan,
                subEndsInDays = subEndsInDays,
                trialEndsInDays = trialEndsInDays,
                jwtAuth = vpnToken,
            )
        }.toResult()
    }

    /**
     * Debug tool: turns the traffic limit of the account on or off.
     */
    suspend fun setDebugTrafficLimit(
        vpnToken: String?,
        enabled: Boolean,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        // As in the other calls here, runCatching captures whatever the call throws, and toResult
        // turns it into the returned Result.
        runCatching {
            AccAsmoClient.api.trafficLimitCall(
                enabled = enabled,
                jwtAuth = vpnToken,
            )
        }.toResult()
    }

    /**
     * Sets the protection switches (firewall, ad blocking, tracking protection) of an account.
     * A null switch is left unchanged.
     */
    suspend fun setProtection(
        vpnToken: String?,
        userId: String?,
        firewall: Boolean?,
        blockAds: Boolean?,
        tracking: Boolean?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            AccAsmoClient.api.protectionCall(
                userId = userId,
                firewall = firewall,
                blockAds = blockAds,
                tracking = tracking,
                jwtAuth = vpnToken,
            )
        }.toResult()
    }

    suspend fun shareGiftCard(
        vpnToken: String?,
        cardId: String?,
        recipientEmails: List<String>?,
        senderName: String?,
        message: String?,
        language: String?,
    ) = withContext(Dispatchers.IO) {
        runCatching {
            AccAsmoClient.api.shareGiftCardCall(
                cardId = cardId,
                recipientEmails = recipientEmails,
                message = message,
                senderName = senderName,
                language = language,
                jwtAuth = vpnToken,
            )
        }.toResult()
    }

    suspend fun startTrial(vpnToken: String?, days: Int): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                AccAsmoClient.api.startTrialCall(
                    days = days,
                    jwtAuth = vpnToken,
                )
            }.toResult()
        }

    /**
     * Detaches this install from the server. Failures come back as a Result.Error
     * instead of being thrown.
     */
    suspend fun unregisterDevice(vpnToken: String?, androidId: String?): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                AccAsmoClient.api.deviceCall(androidId = androidId, vpnToken = vpnToken)
            }.toResult()
        }

    /**
     * Sends the app language chosen by the user to the server.
     */
    suspend fun updateDeviceLanguage(vpnToken: String?, androidId: String?, language: String?): Result<Unit> =
        withContext(Dispatchers.IO) {
            runCatching {
                AccAsmoClient.api.updateDeviceLanguageCall(
                    androidId = androidId,
                    lang = LanguageStore.apiCode(language),
                    token = vpnToken,
                )
            }.toResult()
        }

    // Updates the profile fields of the current account.
    suspend fun updateUserProfile(
        vpnToken: String?,
        fullName: String?,
        email: String?,
        phoneNumber: String?,
        country: String?,
    ): Result<Unit> = withContext(Dispatchers.IO) {
        runCatching {
            AccAsmoClient.api.updateUserProfileCall(
                fullName = fullName,
                email = email,
                phoneNumber = phoneNumber,
                country = country,
                token = vpnToken,
            )
        }.toResult()
    }

    // Checks a promo code on the server.
    suspend fun validatePromoCode(vpnToken: String?, code: String?) =
        withContext(Dispatchers.IO) {
            runCatching {
                AccAsmoClient.api.validatePromoCodeCall(
                    code = code,
                    jwtAuth = vpnToken,
                )
            }.toResult()
        }

    // Sends a store purchase to the server for verification.
    suspend fun verifyPurchase(
        vpnToken: String?,
        productId: String?,
        purchaseToken: String?,
        orderId: String?,
    ) = withContext(Dispatchers.IO) {
        runCatching {
            AccAsmoClient.api.verifyPurchaseCall(
                productId = productId,
                purchaseToken = purchaseToken,
                orderId = orderId,
                jwtAuth = vpnToken,
            )
        }.toResult()
    }
}
