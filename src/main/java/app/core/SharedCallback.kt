package app.core

import android.util.Log

/** Callbacks of the home screen that need no screen: they only log. */
class SharedCallback(val kind: Int) : (Any?) -> Unit {
    override fun invoke(value: Any?) {
        when (kind) {
            24 -> Log.d("HomeFragment", "failover connection status: $value")
            25 -> Log.d("HomeFragment", "limit speed notice: $value")
            else -> Log.w("HomeFragment", "config-token auth failed: $value")
        }
    }
}
