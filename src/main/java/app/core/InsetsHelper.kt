package app.core

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding

/** Edge-to-edge screens: the content draws under the system bars and the header is pushed below the status bar. */
object InsetsHelper {
    @JvmStatic fun applyInsets(activity: Activity, header: View?) {
        WindowCompat.setDecorFitsSystemWindows(activity.window, false)
        val view = header ?: return
        val top = view.paddingTop
        ViewCompat.setOnApplyWindowInsetsListener(view) { v, insets ->
            v.updatePadding(top = top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top)
            insets
        }
    }
}
