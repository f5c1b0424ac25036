package com.dalrinia.transport.dto

/** A backend auth token with its expiry in epoch milliseconds. */
data class Asmo360AuthToken(val token: String, val expiresAt: Long)
