package com.dalrinia.transport.dto

/** A row of the server list: a stored profile and its guid. */
data class ServersCache(val guid: String, val profile: ProfileItem)
