package app.core

import com.dalrinia.vpn.handler.MmkvManager

/** Small string builders: prefix + number, settings read under an indexed key, and a hashCode step. */
object StringFormatter {
    @JvmStatic fun prefixed(code: Int, prefix: String): String = prefix + code
    @JvmStatic fun format(i: Int, prefix: String): String = prefix + i
    @JvmStatic fun concat(i: Int, prefix: String): String = prefix + i
    @JvmStatic fun decodeIndexed(prefix: String, i: Int, suffix: String, mmkv: MmkvManager): String? =
        mmkv.decodeSettingsString(prefix + i + suffix)
    /** One step of a data class's hashCode chain: (acc + value's hash) * multiplier. */
    @JvmStatic fun combineHash(value: Any?, acc: Int, multiplier: Int): Int = (acc + value.hashCode()) * multiplier
}
