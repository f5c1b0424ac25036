package app.core

/** Shortens a URL for logs: scheme and host only, so tokens in the path or query stay out. */
object LogFormatter {
    @JvmStatic fun formatUrl(url: String?): String {
        if (url.isNullOrEmpty()) return ""
        val uri = runCatching { java.net.URI(url.trim()) }.getOrNull()
        return if (uri?.host != null) "${uri.scheme}://${uri.host}/…" else url.take(12) + "…"
    }
}
