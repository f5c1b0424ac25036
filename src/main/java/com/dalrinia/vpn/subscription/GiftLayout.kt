/*
 * Carries an optional version and home settings (GiftHomeLayout); both default to null.
 */
package com.dalrinia.vpn.subscription

data class GiftLayout(
    val version: Int? = null,
    val home: GiftHomeLayout? = null
)
