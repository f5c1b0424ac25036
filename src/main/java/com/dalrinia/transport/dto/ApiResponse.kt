package com.dalrinia.transport.dto

/** A backend answer carrying [T]. */
interface ApiResponse<T> {
    val success: Boolean
}
