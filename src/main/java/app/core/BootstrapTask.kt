package app.core

import android.util.Log
import com.dalrinia.vpn.handler.AffiliateAttributionResponse
import com.dalrinia.vpn.handler.Asmo360ApiManager
import com.dalrinia.vpn.handler.CardUpgradeLauncher
import com.dalrinia.vpn.handler.ClientPublicIP
import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticesRepository
import com.dalrinia.vpn.handler.MmkvManager
import com.dalrinia.vpn.handler.ProtectionSync
import com.dalrinia.vpn.handler.RemoteConfigManager
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.NetworkPolicyStore
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getLegalDocuments
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Runs one startup job chosen by variant; branches yield Unit, Boolean or Result, so run's return
 * type is their common supertype and callers get no typed value.
 */
internal class BootstrapTask(private val variant: Int) {
    /**
     * Variants 1 and 9 make the same call, and any value outside 0 to 12 runs the same initial
     * sync as variant 6.
     */
    suspend fun run() = when(variant) {
        0 -> attributeAffiliate()
        1 -> ClientPublicIP.detectIfNeeded()
        // An exception here makes the branch yield Unit instead of propagating out of run.
        2 -> try {
            CardUpgradeLauncher.loadPremiumPlan()
        }
        catch (e: Exception) {}
        3 -> {
            // Fetched and activated first so the direct IP read on the next line reflects the
            // fresh config.
            RemoteConfigManager.fetchAndActivate()
            NetworkPolicyStore.seedBackendDirectIp(RemoteConfigManager.getBackendDirectIp())
        }
        4 -> {
            // The mirror fetch runs on the IO dispatcher; the trailing Unit makes the branch yield
            // Unit whatever withContext returns.
            withContext(Dispatchers.IO) { ApiHostsMirrorFetcher(2).run() }
            Unit
        }
        5 -> GiftCardsRepository.refresh()
        6 -> {
            VpnTunnelHelper.runInitialSync()
            Unit
        }
        7 -> ApiService.getLegalDocuments(com.dalrinia.vpn.ui.LegalActivity.currentLocaleTag())
        8 -> ProtectionSync.load()
        9 -> ClientPublicIP.detectIfNeeded()
        10 -> GiftNoticesRepository.check()
        11 -> {
            val token = SecureAuthStore.getToken()
            // With no stored token the branch yields false without calling the status API.
            if (token.isNullOrEmpty()) false
            else {
                val status = ApiService.getDetailedStatus(token)
                // Only an explicit true counts; a null isDebugAllowed yields false.
                status.isDebugAllowed == true
            }
        }
        12 -> ClientPublicIP.forceDetect()
        else -> {
            VpnTunnelHelper.runInitialSync()
            Unit
        }
    }

    /**
     * Tries affiliate attribution at most once per install. The skip cases return success with a
     * message. Not being authenticated returns failure without setting either flag, so a later run
     * can try again.
     */
    private suspend fun attributeAffiliate(): Result<Any?> {
        if (MmkvManager.decodeSettingsBool("pref_affiliate_attributed", false)) {
            return Result.success("Already attributed")
        }
        if (MmkvManager.decodeSettingsBool("pref_affiliate_attribution_attempted", false)) {
            return Result.success("Attribution already attempted")
        }
        // An empty stored code is treated the same as no code.
        val code = MmkvManager.decodeSettingsString("pref_affiliate_code")?.takeIf { it.isNotEmpty() }
        if (code == null) return Result.success("No affiliate code")
        if (!Asmo360ApiManager.isAuthenticated()) {
            return Result.failure(Exception("Not authenticated"))
        }
        try {
            // fold is inline, so each return inside its lambdas exits attributeAffiliate directly.
            // A reply saying attribution failed still sets the attempted flag, so it is never
            // retried. A network failure sets no flag, which leaves a retry possible.
            Asmo360ApiManager.attributeAffiliate(code).fold(
                onSuccess = { response ->
                    if (response.success) {
                        MmkvManager.encodeSettings("pref_affiliate_attributed", true)
                        MmkvManager.encodeSettings("pref_affiliate_attribution_attempted", true)
                        return Result.success(response.message ?: "Success")
                    }
                    MmkvManager.encodeSettings("pref_affiliate_attribution_attempted", true)
                    Log.w("AffiliateManager", "Attribution failed: ${response.error}")
                    return Result.failure(Exception(response.error ?: "Attribution failed"))
                },
                onFailure = { e ->
                    Log.e("AffiliateManager", "Attribution network error", e)
                    return Result.failure(e)
                },
            )
        } catch (e: Exception) {
            // Exceptions thrown by the call itself are logged and returned as failure, and both
            // flags stay unchanged.
            Log.e("AffiliateManager", "Attribution error", e)
            return Result.failure(e)
        }
    }
}
