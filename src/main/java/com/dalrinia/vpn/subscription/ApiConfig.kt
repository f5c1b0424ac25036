package com.dalrinia.vpn.subscription

/** URLs of the API calls that name them by constant; each is the API base URL plus a path. */
object ApiConfig {
    fun baseUrl(): String = app.core.ApiEndpoints.baseUrl()
    val VPN_LOCATIONS_URL get() = "${baseUrl()}/vpn/locations"
    val VPN_NET_LISTS_URL get() = "${baseUrl()}/vpn/net-lists"
    val USERS_LINK_ACCOUNT_URL get() = "${baseUrl()}/account/link"
    val USERS_LINK_EMAIL_URL get() = "${baseUrl()}/auth/link-email"
    val USERS_LINK_GOOGLE_URL get() = "${baseUrl()}/auth/link-google"
    val AUTH_EMAIL_LOGIN_URL get() = "${baseUrl()}/auth/login"
    val AUTH_LOGOUT_EVERYWHERE_URL get() = "${baseUrl()}/auth/logout-everywhere"
    val USERS_MERGE_ACCOUNTS_URL get() = "${baseUrl()}/users/merge-accounts"
    val USERS_GIFT_NOTICE_SHOWN_URL get() = "${baseUrl()}/users/gift-notice-shown"
    val USERS_FIRST_PAYWALL_SHOWN_URL get() = "${baseUrl()}/users/first-paywall-shown"
    val DIAGNOSTICS_URL get() = "${baseUrl()}/diagnostics"
}
