package app.core

import java.util.Locale

/** The system's first preferred locale (same as BrowserLauncher.defaultLocale). */
object SystemLocale {
    @JvmStatic fun primary(): Locale = BrowserLauncher.defaultLocale()
}
