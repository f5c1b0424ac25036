/*
 * Extensions on the gift sheet forward its code and a query to the gift API calls, and a helper
 * pairs the bypass zones with the bypass settings.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet
import com.dalrinia.vpn.subscription.previewGiftCard as apiPreviewGiftCard
import com.dalrinia.vpn.subscription.redeemCode as apiRedeemCode
import com.dalrinia.vpn.subscription.redeemGiftCard as apiRedeemGiftCard

internal suspend fun GiftRedeemBottomSheet.previewGiftCard(query: String?) =
    ApiService.apiPreviewGiftCard(code, query)

/**
 * Unlike the other two wrappers, this one passes the query first and the code second.
 */
internal suspend fun GiftRedeemBottomSheet.redeemGiftCard(query: String) =
    ApiService.apiRedeemGiftCard(query, code)

internal suspend fun GiftRedeemBottomSheet.redeemCode(query: String) =
    ApiService.apiRedeemCode(code, query)

// Fetches the bypass zones first, then the bypass settings, and pairs them.
internal suspend fun loadBypassSettings(query: String) =
    ApiService.getBypassZones(query) to ApiService.getBypassSettings(query)
