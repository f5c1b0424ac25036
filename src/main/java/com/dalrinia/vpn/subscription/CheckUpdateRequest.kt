/*
 * Asks the backend for the latest app version of one distribution flavor and decides locally
 * whether it is newer than the built-in version. The platform name maps to a flavor query
 * parameter, and the parsed reply has updateAvailable overwritten, not taken from the server.
 */
package com.dalrinia.vpn.subscription

import com.dalrinia.vpn.subscription.ApiService.BASE_URL
import com.dalrinia.vpn.subscription.ApiService.client
import com.dalrinia.vpn.subscription.ApiService.compareVersions
import com.dalrinia.vpn.subscription.ApiService.gson
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import okhttp3.Request

suspend fun checkUpdateRequest(platform: String): AppUpdateResponse {
            // Unknown platforms fall back to the site flavor, so "ios" yields flavor=site.
            val apiFlavor = when (platform) {
                "android" -> "playstore"
                "android_site" -> "site"
                "android_fdroid" -> "fdroid"
                "android_alt" -> "alt"
                else -> "site"
            }
            val request = Request.Builder()
                .url("$BASE_URL/app-version?platform=android&flavor=$apiFlavor")
                .get()
                .build()
            val response = FirebasePerfOkHttpClient.execute(client.newCall(request))
            val body = response.body?.string() ?: throw Exception("Empty response")
            if (!response.isSuccessful) throw Exception("Failed to check update: ${response.code}")
            val updateResponse = gson.fromJson(body, AppUpdateResponse::class.java)
            val installed = "3.0.9"
            // A missing latestVersion means no update; otherwise only a positive compareVersions
            // result against the fixed installed string sets the flag.
            val hasUpdate = updateResponse.latestVersion != null &&
                compareVersions(updateResponse.latestVersion, installed) > 0
            return updateResponse.copy(updateAvailable = hasUpdate)
        }
