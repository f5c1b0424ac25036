package app.core

import android.app.Activity
import androidx.core.view.WindowCompat

/** Window set-up for the start screens, and fresh ids for stored items. */
object AppUtils {
    /** Lets the start screens draw behind the system bars (called before setContentView). */
    @JvmStatic fun prepareActivity(activity: Activity) = WindowCompat.setDecorFitsSystemWindows(activity.window, false)

    @JvmStatic fun generateId(): String = BrowserLauncher.generateId()
}
