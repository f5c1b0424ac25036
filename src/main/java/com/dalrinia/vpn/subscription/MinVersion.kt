/*
 * Holds optional version strings for three platforms, each defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class MinVersion(
    val ios: String? = null,
    val macos: String? = null,
    val android: String? = null
)
