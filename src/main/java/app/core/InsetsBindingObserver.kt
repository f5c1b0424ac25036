package app.core

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner

/** Kind 1: drops an insets binding from EdgeInsets.bindings when its view lifecycle ends. */
class InsetsBindingObserver(private val binding: InsetsBinding, private val kind: Int) : DefaultLifecycleObserver {
    override fun onDestroy(owner: LifecycleOwner) {
        EdgeInsets.bindings.remove(binding)
    }
}
