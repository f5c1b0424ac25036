package app.core

import android.graphics.drawable.AnimatedImageDrawable
import android.graphics.drawable.Drawable
import android.util.Log

/** Logging and string-joining helpers: each log call writes the joined parts under a tag. */
object LogHelper2 {
    @JvmStatic fun log(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }
    @JvmStatic fun log(prefix: String, value: String?, suffix: String, tag: String) { Log.w(tag, prefix + value + suffix) }
    @JvmStatic fun logWarning(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }
    @JvmStatic fun logFailure(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }
    @JvmStatic fun logError(prefix: String, value: String?, tag: String) { Log.e(tag, prefix + value) }
    @JvmStatic fun logWithMessage(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }
    @JvmStatic fun logInfo(prefix: String, value: String?, suffix: String, tag: String) { Log.i(tag, prefix + value + suffix) }
    @JvmStatic fun logJoined(prefix: String, value: String?, suffix: String, tag: String) { Log.i(tag, prefix + value + suffix) }
    @JvmStatic fun warn(prefix: String, value: String?, tag: String) { Log.w(tag, prefix + value) }

    @JvmStatic fun concat(a: String?, b: String?, c: String?): String = a + b + c
    @JvmStatic fun concat(i: Int, prefix: String, suffix: String): String = prefix + i + suffix
    @JvmStatic fun join(a: String?, sep: String, b: String?): String = a + sep + b
    @JvmStatic fun build(sb: StringBuilder, i: Int, suffix: String): String = sb.append(i).append(suffix).toString()
    @JvmStatic fun appendIndexed(sb: StringBuilder, i: Int, suffix: String): String = build(sb, i, suffix)

    /** The drawable as an AnimatedImageDrawable (API 28+), or null. */
    @JvmStatic fun isAnimated(d: Drawable?): AnimatedImageDrawable? =
        if (android.os.Build.VERSION.SDK_INT >= 28 && d is AnimatedImageDrawable) d else null

    /** Whether QR data mask [mask] (1..8, as LogHelper.values gives them) flips the module at row [i], column [j]. */
    @JvmStatic fun isMasked(mask: Int, i: Int, j: Int): Boolean = when (mask) {
        1 -> (i + j) and 1 == 0
        2 -> i and 1 == 0
        3 -> j % 3 == 0
        4 -> (i + j) % 3 == 0
        5 -> (i / 2 + j / 3) and 1 == 0
        6 -> i * j % 6 == 0
        7 -> i * j % 6 < 3
        8 -> (i + j + i * j % 3) and 1 == 0
        else -> throw IllegalArgumentException("mask $mask")
    }
}
