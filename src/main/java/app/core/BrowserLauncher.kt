package app.core

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.core.os.LocaleListCompat
import java.util.Locale
import java.util.UUID

/** System locale, fresh ids for stored items, and opening links in the browser. */
object BrowserLauncher {
    /** The first of the system's preferred locales. */
    @JvmStatic fun defaultLocale(): Locale = LocaleListCompat.getAdjustedDefault()[0] ?: Locale.getDefault()
    @JvmStatic fun getDefaultLocale(): Locale = defaultLocale()
    @JvmStatic fun currentLocale(): Locale = defaultLocale()
    @JvmStatic fun browserFirstLocale(): Locale = defaultLocale()

    /** Puts the app-selected language into the activity's resources, for screens that build their views in code. */
    @JvmStatic fun applyLocale(activity: android.app.Activity) {
        val locales = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
        val locale = (if (locales.isEmpty) null else locales[0]) ?: return
        val res = activity.resources
        val config = android.content.res.Configuration(res.configuration).apply { setLocale(locale) }
        @Suppress("DEPRECATION") res.updateConfiguration(config, res.displayMetrics)
    }

    /** A random id (UUID without dashes) for a new stored item. */
    @JvmStatic fun newGuid(): String = UUID.randomUUID().toString().replace("-", "")
    @JvmStatic fun newId(): String = newGuid()
    @JvmStatic fun newSubscriptionId(): String = newGuid()
    @JvmStatic fun generateId(): String = newGuid()

    /** Opens [url] in the browser. */
    @JvmStatic fun openUrl(context: Context, url: String) {
        try {
            context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (e: Exception) {
            android.util.Log.w("BrowserLauncher", "openUrl failed: " + e.message)
        }
    }
}
