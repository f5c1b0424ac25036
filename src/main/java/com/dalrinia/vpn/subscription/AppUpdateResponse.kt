/*
 * Result of an app update check. Every field has a default, so fields missing from the parsed JSON
 * keep these values.
 */
package com.dalrinia.vpn.subscription

data class AppUpdateResponse(
    val success: Boolean = false,
    val updateAvailable: Boolean = false,
    val latestVersion: String? = null,
    val latestVersionCode: Int = 0,
    val latestBuild: Int = 0,
    val downloadUrl: String? = null,
    val required: Boolean = false,
    val releaseNotes: String? = null,
    val hasUpdate: Boolean = false,
    val fileSize: String? = null,
    val releaseDate: String? = null
)
