/*
 * Pairs an integer id with an active flag, and neither has a default.
 */
package com.dalrinia.vpn.subscription

data class PeerInfo(val id: Int, val isActive: Boolean)
