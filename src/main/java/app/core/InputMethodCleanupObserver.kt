/*
 * Responds to the activity's ON_DESTROY by clearing the input method manager's next served view,
 * but only when its current served view is no longer attached to a window. The helper comes from a
 * lazy that the companion object shares across every instance.
 */
package app.core

import android.view.inputmethod.InputMethodManager
import androidx.activity.ComponentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

class InputMethodCleanupObserver(
    private val activity: ComponentActivity,
) : LifecycleEventObserver {

    override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
        if (event == Lifecycle.Event.ON_DESTROY) {
            val manager = activity.getSystemService("input_method") as InputMethodManager
            val state = dismissStateLazy.value
            val lock = state.getLock(manager) ?: return
            val cleared = synchronized(lock) {
                // These returns leave onStateChanged itself, so a null or still-attached view
                // skips both the clear and the follow-up call.
                val decorView = state.getServedView(manager) ?: return
                if (decorView.isAttachedToWindow) {
                    return
                }
                state.clearNextServedView(manager)
            }
            if (cleared) {
                // The result is not needed; the call is made for its side effect.
                manager.isActive
            }
        }
    }

    companion object {
        val dismissStateLazy = lazy(StaticLambdas.immCleanerFactory)
    }
}
