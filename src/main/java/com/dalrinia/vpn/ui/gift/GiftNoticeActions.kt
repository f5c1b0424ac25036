package com.dalrinia.vpn.ui.gift

import com.dalrinia.vpn.handler.GiftCardsRepository
import com.dalrinia.vpn.handler.GiftNoticeLogic
import com.dalrinia.vpn.subscription.GiftNotice

/** What a gift-notice button does before its dialog closes: invite/give/activate_self open the card's sheet, close does nothing. */
object GiftNoticeActions {
    fun run(dialog: GiftNoticeDialog, notice: GiftNotice, button: GiftNoticeLogic.Button) {
        val card = when (button.action) {
            GiftNoticeLogic.ACTION_INVITE -> GiftCardsRepository.findInvite()
            GiftNoticeLogic.ACTION_GIVE, GiftNoticeLogic.ACTION_ACTIVATE_SELF -> GiftCardsRepository.find(notice.cardId)
            else -> null
        } ?: return
        GiftCardBottomSheet.show(dialog.parentFragmentManager, card, null)
    }
}
