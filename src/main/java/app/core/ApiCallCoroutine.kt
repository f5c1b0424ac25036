/*
 * Dispatches one suspending API call chosen by an integer case, passing it the single string
 * argument and returning its result as Any?. Cases 0, 3 and 8 run their work through
 * ServiceAccountFallback under a string label, while cases 6 and 7 catch exceptions so callers get
 * null or Unit instead of a throw.
 */
package app.core

import android.util.Log
import com.dalrinia.vpn.handler.EndpointRefresher
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.getUsageStats
import com.dalrinia.vpn.subscription.getUserDevices
import com.dalrinia.vpn.subscription.getUserProfile

// Suspend body chosen by caseIndex; each case makes one API call with the given argument.
internal class ApiCallCoroutine(
    private val caseIndex: Int,
    private val argument: String,
) {
    /**
     * Any index outside 0 to 8, including negative ones, falls to the else branch, which returns
     * only the profile's avatar field.
     */
    suspend fun run(): Any? = when (caseIndex) {
        0 -> ServiceAccountFallback
            .withServiceAccountFallback("generateMergeCode", ApiRequestJob(0, argument)::invoke)
        1 -> ApiService.getUserProfile(argument)
        2 -> ApiService.forgotPassword(argument)
        3 -> ServiceAccountFallback
            .withServiceAccountFallback("bypassZones") { loadBypassSettings(argument) }
        4 -> ApiService.getUserDevices(argument)
        5 -> ApiService.getDetailedStatus(argument, false)
        6 -> try {
            ApiService.getUsageStats(argument)
        } catch (err: Exception) {
            Log.e("HomeFragment", "Failed to load usage stats", err)
            null
        }
        7 -> {
            try {
                EndpointRefresher.refreshIfNeeded(argument)
            } catch (ex: Exception) {
                // A failed refresh is ignored here.
            }
            // Unit is returned whether the refresh succeeded or threw.
            Unit
        }
        8 -> ServiceAccountFallback
            .withServiceAccountFallback("post-registration-paywall", ApiRequestJob(2, argument)::invoke)
        else -> ApiService.getUserProfile(argument).avatar
    }
}
