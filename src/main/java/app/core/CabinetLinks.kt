package app.core

import com.dalrinia.vpn.handler.WebCabinetLauncher

/** Tells links into the web cabinet (https on the service's own domain) from other links. */
object CabinetLinks {
    @JvmStatic fun isCabinetUrl(url: String): Boolean = WebCabinetLauncher.isOurSignInLink(url)

    @JvmStatic fun isCabinetLink(url: String): Boolean = isCabinetUrl(url)
}
