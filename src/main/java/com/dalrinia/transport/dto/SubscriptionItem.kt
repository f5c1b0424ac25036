package com.dalrinia.transport.dto

/** A config subscription: a URL whose content is imported as [ProfileItem]s. */
data class SubscriptionItem(
    var remarks: String = "",
    var url: String = "",
    var enabled: Boolean = true,
    val addedTime: Long = System.currentTimeMillis(),
    var lastUpdated: Long = -1,
    var autoUpdate: Boolean = false,
    val updateInterval: Int? = null,
    var filter: String? = null,
    var allowInsecureUrl: Boolean = false,
    var userAgent: String? = null,
    /** Protected entries cannot be renamed, shared or deleted. */
    var isProtected: Boolean = false,
    var isPersonal: Boolean = false,
    var managed: Boolean = false,
) {
    // The app's own (managed) subscriptions are the protected ones the limit and rename checks read.
    init { if (managed) isProtected = true }
}
