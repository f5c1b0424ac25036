/*
 * Holds optional web and telegram flags, their labels, a Telegram URL and updatedAt text; every
 * field defaults to null.
 */
package com.dalrinia.vpn.subscription

data class CabinetLinksResponse(
    val web: Boolean? = null,
    val telegram: Boolean? = null,
    val webLabel: String? = null,
    val telegramLabel: String? = null,
    val labels: CabinetLinkLabels? = null,
    val telegramUrl: String? = null,
    val updatedAt: String? = null
)
