package app.core

import java.net.URI

/**
 * Where API calls go. The Java system property `api.base.url` (e.g. http://127.0.0.1:8787), when
 * set, gives every API base URL and the web base URL derived from it; hosts the code hard-codes
 * go through [hostUrl]. When it is not set, the code's own values stay: they are blanked here.
 */
object ApiEndpoints {
    const val PROPERTY = "api.base.url"

    private fun configured(): String? = System.getProperty(PROPERTY)?.trimEnd('/')?.takeIf { it.isNotBlank() }

    @JvmStatic fun baseUrl(): String = configured() ?: ""

    @JvmStatic fun accountBaseUrl(): String = baseUrl()

    @JvmStatic fun webBaseUrl(): String = baseUrl()

    @JvmStatic fun defaultApiHost(): String = configured()?.let { URI(it).host } ?: ""

    @JvmStatic fun k3BootstrapHost(): String = defaultApiHost()

    /** A hard-coded URL, moved onto the configured base's scheme, host and port when it is set. */
    @JvmStatic fun hostUrl(url: String): String {
        val base = configured() ?: return url
        val u = URI(url)
        return base + (u.rawPath ?: "") + (u.rawQuery?.let { "?$it" } ?: "")
    }
}
