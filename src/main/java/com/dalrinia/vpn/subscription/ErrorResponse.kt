package com.dalrinia.vpn.subscription

/** Error body of a failed API call. */
data class ErrorResponse(
    val error: String,
    val code: String? = null,
    val reason: String? = null,
    val message: String? = null,
    val limit: Int? = null,
    val current: Int? = null,
)
