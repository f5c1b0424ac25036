/*
 * Merge source: user id and nullable list of transferred subscription strings.
 */
package com.dalrinia.vpn.subscription

data class MergedAccountInfo(
    val userId: Int,
    val transferredSubscriptions: List<String>?,
)
