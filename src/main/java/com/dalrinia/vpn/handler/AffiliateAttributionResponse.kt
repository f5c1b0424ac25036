package com.dalrinia.vpn.handler

// Response from POST /affiliate/mobile/attribute
data class AffiliateAttributionResponse(
    val success: Boolean,
    val message: String? = null,
    val error: String? = null,
    val alreadyAttributed: Boolean = false,
)
