package com.dalrinia.vpn.subscription

/**
 * Legal documents response
 */
data class LegalDocumentsResponse(
    val success: Boolean,
    val privacyPolicy: String?,
    val termsOfService: String?,
    val licenseAgreement: String?
)
