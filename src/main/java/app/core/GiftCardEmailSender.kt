/*
 * Thin wrappers that pass gift-card data to ApiService calls and return their results unchanged.
 * sendEmail reads the language from the sheet, while share receives it as a parameter and wraps
 * the single email in a one-item contact list.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.sendGiftCardEmail
import com.dalrinia.vpn.subscription.shareGiftCard
import com.dalrinia.vpn.ui.gift.GiftCardBottomSheet

/**
 * Сетевые вызовы подарочной карты для [GiftCardBottomSheet]: отправка на e-mail и передача.
 */
internal object GiftCardEmailSender {
    suspend fun sendEmail(
        sheet: GiftCardBottomSheet,
        giftCardOrderId: String,
        email: String,
        senderName: String?,
        token: String
    ) = ApiService.sendGiftCardEmail(
        giftCardOrderId,
        email,
        sheet.language,
        senderName,
        token
    )

    suspend fun share(
        giftCardOrderId: String,
        senderName: String,
        email: String,
        language: String,
        message: String,
        token: String
    ): Any? {
        val contacts = listOf(email)
        // The argument order differs from share's parameters, because senderName is passed after
        // message.
        return ApiService.shareGiftCard(
            giftCardOrderId,
            contacts,
            language,
            message,
            senderName,
            token
        )
    }
}
