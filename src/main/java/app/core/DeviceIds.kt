package app.core

import android.annotation.SuppressLint
import android.content.Context
import android.provider.Settings

/** Device identity: the system ANDROID_ID when it is a usable value. */
object DeviceIds {
    // A value shared by a batch of old devices, so it identifies none of them.
    private const val BROKEN_ID = "9774d56d682e549c"

    /** ANDROID_ID, or null when it is missing, all zeros or the known shared value. */
    @SuppressLint("HardwareIds")
    @JvmStatic fun validAndroidId(context: Context): String? {
        val id = try { Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) } catch (e: Exception) { null }
        return id?.takeUnless { it.isBlank() || it == BROKEN_ID || it.all { c -> c == '0' } }
    }
    @JvmStatic fun androidId(context: Context): String? = validAndroidId(context)
    @JvmStatic fun getDeviceId(context: Context): String? = validAndroidId(context)
    @JvmStatic fun getValidDeviceId(context: Context): String? = validAndroidId(context)
    @JvmStatic fun get(context: Context): String? = validAndroidId(context)
    @JvmStatic fun deviceId(context: Context): String = validAndroidId(context) ?: ""
    @JvmStatic fun getDeviceUniqueId(context: Context): String = deviceId(context)
    @JvmStatic fun deviceIdentifier(context: Context): String = deviceId(context)
    /** Short form for display: the last 8 characters, upper-case. */
    @JvmStatic fun shortId(context: Context): String = deviceId(context).takeLast(8).uppercase()
}
