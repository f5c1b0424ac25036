package app.core

import android.view.View
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Space the main screen's header and footer take, published by SimpleConnectAction: tab content
 * pads itself by it and is told again whenever it changes.
 */
object EdgeInsets {
    /** Bottom edge of the header. */
    @JvmField var lastBottom = 0
    /** Height from the footer top to the screen bottom (0 while the footer is hidden). */
    @JvmField var lastOffset = 0
    /** System bar insets that win over the ones a view was given, when positive. */
    @JvmField var sysTopOverride = 0
    @JvmField var sysBotOverride = 0
    /** Run after each change of [lastBottom] or [lastOffset]. */
    @JvmField val listeners = CopyOnWriteArrayList<Function0<*>>()
    /** Inset bindings of sheets, applied again on a change (they run with the listeners). */
    @JvmField val bindings = listeners

    /** Pads [view] clear of header and footer for as long as [owner] lives. */
    @JvmStatic fun applyTo(owner: LifecycleOwner, view: View) {
        val apply = { view.setPadding(view.paddingLeft, lastBottom, view.paddingRight, lastOffset) }
        apply()
        listeners.add(apply)
        owner.lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onDestroy(owner: LifecycleOwner) { listeners.remove(apply) }
        })
    }
}
