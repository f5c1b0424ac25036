package app.core

import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.handler.VpnEntriesStore

/**
 * Credentials for the bundled API proxy ([core.LocalTrustTunnelProxy]), as kind-0 [Credentials]
 * (user, pass, personal flag, node "host:port").
 */

/** The bundled ("k3") credential shipped with the build; null when none is bundled. */
fun bundledProxyCredential(): Credentials? {
    val user = BundledConfigs.decodeUsername()
    val pass = BundledConfigs.decodePassword()
    val node = BundledConfigs.ENDPOINTS.firstOrNull() ?: return null
    if (user.isEmpty() || pass.isEmpty()) return null
    return Credentials(user, pass, false, "${node.domain}:${node.port}")
}

/** The personal credential of the stored VPN entries when there is one, otherwise the bundled one. */
fun getCredentials(): Credentials? {
    val block = VpnEntriesStore.INSTANCE.current()
    val user = block?.credentials?.username?.takeIf { it.isNotBlank() }
    val pass = block?.credentials?.password?.takeIf { it.isNotBlank() }
    val entry = block?.entries?.firstOrNull()
    if (user != null && pass != null && entry != null) return Credentials(user, pass, true, "${entry.name}:${entry.port}")
    return bundledProxyCredential()
}
