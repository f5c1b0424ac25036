package com.dalrinia.vpn.subscription

import java.net.InetAddress

import okhttp3.Dns

/**
 * Resolves [policyHost] to [explicitIp]; every other host goes to the system resolver.
 */
class PolicyHostDns(
    private val policyHost: String,
    private val explicitIp: String,
) : Dns {
    override fun lookup(hostname: String): List<InetAddress> {
        // The match ignores case. getByName on an IP literal parses it without a DNS query.
        if (hostname.equals(policyHost, ignoreCase = true)) {
            return listOf(InetAddress.getByName(explicitIp))
        }
        return Dns.SYSTEM.lookup(hostname)
    }
}
