/*
 * Fills {name} tokens in text from a params map and prints whole numbers without a decimal part.
 * An alias ending in H falls back to its base key's value, read as megabytes and shown as MB or GB
 * by humanTraffic. Unknown or null-valued tokens stay in the text, where hasUnresolved can detect
 * them.
 */
package com.dalrinia.vpn.lifecycle

import androidx.appcompat.app.AppCompatDelegate
import java.util.Locale

object LifecyclePlaceholders {
    private val TOKEN = Regex("""\{([a-zA-Z0-9_]+)\}""")

    // Удобные _h алиасы от бэкенда.
    private val H_TOKEN_BASE = mapOf(
        "usedH" to "used",
        "limitH" to "limit",
        "startH" to "startMb",
        "basicH" to "basicMb",
    )

    fun apply(s: String?, params: Map<String, Any?>?): String? {
        // Null or empty text, or missing params, returns the input unchanged with its tokens
        // intact.
        if (s.isNullOrEmpty() || params.isNullOrEmpty()) return s
        return TOKEN.replace(s) { m ->
            val key = m.groupValues[1]
            when {
                // A direct key wins over an alias, and a key holding null keeps the raw token
                // because stringify returns null.
                params.containsKey(key) -> stringify(params[key]) ?: m.value
                // Example: {usedH} with used = 1536 gives "1.54 GB" under a non-ru locale; a
                // non-numeric base value leaves the token.
                key in H_TOKEN_BASE -> stringify(params[H_TOKEN_BASE.getValue(key)])?.toDoubleOrNull()
                    ?.let { humanTraffic(it) } ?: m.value
                else -> m.value
            }
        }
    }

    // Остался неразрешённый плейсхолдер.
    fun hasUnresolved(s: String?): Boolean = s != null && TOKEN.containsMatchIn(s)

    // По умолчанию — язык активного AppCompat locale.
    fun humanTraffic(
        mb: Double,
        lang: String = (AppCompatDelegate.getApplicationLocales().let { if (it.isEmpty) null else it[0] }
            ?: Locale.getDefault()).language.lowercase()
    ): String {
        val ru = lang == "ru" || lang == "uk" || lang == "be"
        // Uses decimal units: 2500 gives "2.5 GB" and 3000 gives "3 GB". Below 1000 the value is
        // truncated, so 999.9 gives "999 MB". Locale.US keeps the dot that trimEnd strips.
        return if (mb >= 1000) {
            val gb = mb / 1000.0
            val num = if (gb % 1.0 == 0.0) gb.toLong().toString()
            else String.format(Locale.US, "%.2f", gb).trimEnd('0').trimEnd('.')
            "$num ${if (ru) "ГБ" else "GB"}"
        } else {
            "${mb.toLong()} ${if (ru) "МБ" else "MB"}"
        }
    }

    /**
     * Gson decodes JSON numbers in untyped maps as Double, so 5.0 prints "5" while 5.5 stays
     * "5.5".
     */
    fun stringify(v: Any?): String? = when (v) {
        null -> null
        is Double -> if (v % 1.0 == 0.0) v.toLong().toString() else v.toString()
        is Float -> if (v % 1f == 0f) v.toLong().toString() else v.toString()
        else -> v.toString()
    }
}
