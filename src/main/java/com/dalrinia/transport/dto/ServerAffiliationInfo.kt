package com.dalrinia.transport.dto

/** Per-server data kept beside the profile: the last ping result (negative = failed). */
data class ServerAffiliationInfo(var testDelayMillis: Long = 0L) {
    val testDelayString: String get() = if (testDelayMillis == 0L) "" else "${testDelayMillis}ms"
}
