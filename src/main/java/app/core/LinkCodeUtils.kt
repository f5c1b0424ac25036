package app.core

/** Link codes: 6 to 16 characters of an alphabet without 0, 1, I, L and O; case, spaces and dashes are ignored. */
object LinkCodeUtils {
    private const val ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789"

    @JvmStatic fun normalizeCode(code: String): String = code.trim().uppercase().replace("-", "").replace(" ", "")

    @JvmStatic fun isValidCode(code: String): Boolean = code.length in 6..16 && code.all { it in ALPHABET }
}

/** Top-level form used by the account-link click listener. */
internal fun normalizeCode(code: String): String = LinkCodeUtils.normalizeCode(code)
