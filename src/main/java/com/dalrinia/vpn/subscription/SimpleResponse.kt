package com.dalrinia.vpn.subscription

// ============= Response Models =============

data class SimpleResponse(
    val success: Boolean,
    val message: String?,
    val error: String? = null,
    val code: String? = null
)
