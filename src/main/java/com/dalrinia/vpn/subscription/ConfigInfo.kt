package com.dalrinia.vpn.subscription

/** A config (subscription URL) of the account in by-config-token and merge answers. */
data class ConfigInfo(val id: Int, val name: String?, val url: String?)
