/*
 * User record: id, nullable email and name, and avatar defaulting to null.
 */
package com.dalrinia.vpn.subscription

data class MergedUser(
    val id: Int,
    val email: String?,
    val name: String?,
    val avatar: String? = null
)
