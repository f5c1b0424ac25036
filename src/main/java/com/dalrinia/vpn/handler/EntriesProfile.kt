package com.dalrinia.vpn.handler

import com.dalrinia.vpn.config.BundledConfigs
import java.net.URLEncoder

/**
 * Builder for the "ASMO-TrustTunnel" profile: its name and the `trusttunnel://` config URI.
 */
object EntriesProfile {

    const val PROFILE_NAME = "ASMO-TrustTunnel"

    /** The saved personal subscription id (protected, http(s) URL, not bundled), preferring the
     *  active server's subscription, else the first one; null if there is none. */
    fun personalSubscriptionId(): String? {
        // Only protected subscriptions with an http or https URL that is not bundled count as
        // personal.
        val personal = MmkvManager.decodeSubscriptions().filter { (_, s) ->
            s.isProtected && s.url.startsWith("http", ignoreCase = true) && !BundledConfigs.isBundledUri(s.url)
        }
        if (personal.isEmpty()) return null
        val activeSub = MmkvManager.selectServer
            ?.let { MmkvManager.decodeServerConfig(it)?.subscriptionId }
        // Falls back to the first personal subscription when no server is selected or its
        // subscription is not personal.
        return (personal.find { it.first == activeSub } ?: personal.first()).first
    }

    // URL-escape credentials, encoding spaces as %20 instead of '+'.
    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8").replace("+", "%20")

    /**
     * The `trusttunnel://` config URI for [entry], or null without non-blank credentials.
     * [http3] picks `&protocol=http3`, otherwise `http2`.
     */
    fun uriFor(creds: VpnEntriesBlock.Credentials?, entry: VpnEntriesBlock.Entry, http3: Boolean = false): String? {
        val c = creds ?: return null
        val user = c.username?.takeIf { it.isNotBlank() } ?: return null
        val pass = c.password?.takeIf { it.isNotBlank() } ?: return null
        val protocol = if (http3) "http3" else "http2"
        // Escaping keeps ':' and '@' inside credentials from splitting the userinfo, for example
        // "a b@c" becomes "a%20b%40c".
        val uri = "trusttunnel://${enc(user)}:${enc(pass)}@${entry.name}:${entry.port}" +
            "?protocol=$protocol&has_ipv6=${entry.hasIpv6}&anti_dpi=true#$PROFILE_NAME"
        // DNS parameters are added by ProtectionDns.
        return ProtectionDns.appendTo(uri, ProtectionDns.current())
    }
}
