package com.dalrinia.vpn.subscription

/** Optional call-to-action of a [ServerCard]. */
data class ServerCardCta(
    val label: String? = null,
    val action: String? = null,
    val value: String? = null,
)
