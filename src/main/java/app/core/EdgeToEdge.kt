package app.core

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat

/**
 * Draws the activity edge to edge and pads the header below the status bar (its own top padding
 * is kept and the status-bar height added). A null header only turns edge to edge on.
 */
fun applyEdgeToEdge(activity: Activity, header: View?) {
    WindowCompat.setDecorFitsSystemWindows(activity.window, false)
    if (header == null) return
    val top = header.paddingTop
    ViewCompat.setOnApplyWindowInsetsListener(header) { v, insets ->
        v.setPadding(v.paddingLeft, top + insets.getInsets(WindowInsetsCompat.Type.systemBars()).top, v.paddingRight, v.paddingBottom)
        insets
    }
}
