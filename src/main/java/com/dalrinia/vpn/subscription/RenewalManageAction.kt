/*
 * Describes a renewal management action; type, url, labelKey and label all default to null.
 */
package com.dalrinia.vpn.subscription

data class RenewalManageAction(
    val type: String? = null,
    val url: String? = null,
    val labelKey: String? = null,
    val label: String? = null,
)
