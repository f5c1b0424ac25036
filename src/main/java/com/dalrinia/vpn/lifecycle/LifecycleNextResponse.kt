/*
 * Carries an optional screen id with its params, plus action, campaignId and ackKey strings, all
 * nullable.
 */
package com.dalrinia.vpn.lifecycle

data class LifecycleNextResponse(
    val screenId: String? = null,
    val params: Map<String, Any?>? = null,
    val action: String? = null,
    val campaignId: String? = null,
    val ackKey: String? = null
)
