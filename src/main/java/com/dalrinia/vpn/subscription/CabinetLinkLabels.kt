/*
 * Holds two optional string-to-string label maps, one for the web link and one for the telegram
 * link.
 */
package com.dalrinia.vpn.subscription

data class CabinetLinkLabels(
    val web: Map<String, String>? = null,
    val telegram: Map<String, String>? = null
)
