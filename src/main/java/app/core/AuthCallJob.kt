/*
 * Runs one auth request chosen by kind: 0 logs in by email, 1 authorizes a QR token, anything else
 * links an email.
 */
package app.core

import com.dalrinia.vpn.subscription.ApiService

class AuthCallJob(val value: String, val auth: String, val lang: String, val kind: Int) {
    suspend fun run(): Any? = when (kind) { 0 -> ApiService.loginWithEmail(value, auth, lang, true); 1 -> ApiService.authorizeQrToken(value, auth, lang); else -> ApiService.linkEmail(value, auth, lang) }
}
