package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.ui.gift.GiftRedeemBottomSheet

/**
 * The sheet's own code is sent along with the query on every gift call.
 */
internal suspend fun GiftRedeemBottomSheet.previewGiftCard(query: String) =
    ApiService.previewGiftCard(query, code)

internal suspend fun GiftRedeemBottomSheet.redeemGiftCard(query: String) =
    ApiService.redeemGiftCard(query, code)

internal suspend fun GiftRedeemBottomSheet.redeemCode(query: String) =
    ApiService.redeemCode(query, code)

// Fetches the bypass zones first, then the bypass settings, and pairs them.
internal suspend fun loadBypassSettings(query: String) =
    ApiService.getBypassZones(query) to ApiService.getBypassSettings(query)
