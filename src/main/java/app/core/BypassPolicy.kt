package app.core

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.MmkvManager
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope

/** App-wide helpers: the app context, limit-state signal, flags and coroutine contexts. */
object BypassPolicy {
    /** The application context once the app has started; null before. */
    @JvmStatic var appContext: Context? = null

    /** Sends the current limit state right away instead of with the next batch. */
    @JvmStatic fun flushNow(context: Context) {
        Asmo360AnalyticsApi.reportInteractionWithNet(
            context.applicationContext, "limit_state",
            state = if (LimitStateTelemetry.isBlocked()) "blocked" else "clear",
        )
    }

    /** Reports [event] with its boolean result. */
    @JvmStatic fun report(event: String, value: Boolean) {
        Asmo360AnalyticsApi.reportInteraction(event, result = value.toString())
    }

    /** Keeps a boolean flag in settings. */
    @JvmStatic fun setFlag(key: String, value: Boolean) { MmkvManager.encodeSettings(key, value) }

    /** The byte counters the tunnel watchers read (uid or device totals). */
    @JvmStatic fun trafficCounter(): InboundCounter = InboundCounter()

    @JvmStatic fun combine(a: CoroutineContext, b: CoroutineContext): CoroutineContext = a + b
    @JvmStatic fun viewModelScope(vm: ViewModel): CoroutineScope = vm.viewModelScope
    @JvmStatic fun scopeOf(vm: ViewModel): CoroutineScope = vm.viewModelScope
    @JvmStatic fun find(regex: Regex, startIndex: Int, input: CharSequence): MatchResult? = regex.find(input, startIndex)
}
