/*
 * Pairs a button's action with its text; both default to null.
 */
package com.dalrinia.vpn.subscription

data class GiftNoticeButton(
    val action: String? = null,
    val text: String? = null
)
