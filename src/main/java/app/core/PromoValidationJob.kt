package app.core

import android.content.Context
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.PromoValidateResponse
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.validatePromoCode
import kotlinx.coroutines.CoroutineScope

/**
 * Validates a promo code and yields its discount percent, or null when there
 * is no auth token, the code is invalid or it grants no discount.
 */
class PromoValidationJob(
    val context: Context,
    val tier: String,
) : suspend (CoroutineScope) -> Int? {

    override suspend fun invoke(scope: CoroutineScope): Int? {
        // Without an auth token, this returns null before any network request.
        val token = SubscriptionManager.getInstance(context).ensureAuthTokenForPayment() ?: return null
        val response: PromoValidateResponse =
            ServiceAccountFallback.withServiceAccountFallback("promo-validate") {
                ApiService.validatePromoCode(tier, token)
            }
        if (response.valid) {
            val percent = response.percent
            // A null percent counts as zero, so 0 or -5 gives null and 15 gives 15.
            if ((percent ?: 0) > 0) {
                return response.percent
            }
        }
        return null
    }

}
