package app.core

import com.dalrinia.vpn.handler.WebCabinetLauncher

/** Web cabinet links: https on the service's own host (or a subdomain), opened through WebCabinetLauncher. */
object CabinetLinks {
    @JvmStatic fun isCabinetLink(url: String): Boolean = WebCabinetLauncher.isOurSignInLink(url)
    @JvmStatic fun isCabinetUrl(url: String): Boolean = isCabinetLink(url)
}
