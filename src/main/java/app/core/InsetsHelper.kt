package app.core

import android.app.Activity
import android.view.View
import androidx.core.view.ViewCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.updatePadding
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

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

    /** Keeps a scrolling view's content clear of the navigation bar for as long as [owner] (a fragment's view) lives. */
    @JvmStatic fun enableEdgeToEdge(owner: LifecycleOwner, view: View?) {
        val target = view ?: return
        val bottom = target.paddingBottom
        ViewCompat.setOnApplyWindowInsetsListener(target) { v, insets ->
            v.updatePadding(bottom = bottom + insets.getInsets(WindowInsetsCompat.Type.systemBars()).bottom)
            insets
        }
        ViewCompat.requestApplyInsets(target)
        owner.lifecycle.addObserver(LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_DESTROY) ViewCompat.setOnApplyWindowInsetsListener(target, null)
        })
    }
}
