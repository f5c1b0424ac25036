// Stand-in for the TrustTunnel VPN core (no artifact is served): a core client for one TOML config.
// No tunnel and no network: start() checks the config and moves CONNECTING -> CONNECTED, a lost
// network moves it to WAITING_FOR_NETWORK and back through RECOVERING, stop() to DISCONNECTED.
// Each change, and each error (an unparseable config, a use after close), goes to the notifier.
package com.adguard.trusttunnel

import java.io.Closeable

class VpnClient(private val config: String, private val notifier: AppNotifier) : Closeable {
    @Volatile var state: VpnState = VpnState.DISCONNECTED
        private set
    private var closed = false

    @Synchronized fun start(): Boolean {
        if (closed) { notifier.onError("client is closed"); return false }
        if (state != VpnState.DISCONNECTED) return true
        val problem = checkConfig(config)
        if (problem != null) {
            Logger.error("invalid config: $problem")
            notifier.onError("invalid config: $problem")
            return false
        }
        move(VpnState.CONNECTING)
        move(VpnState.CONNECTED)
        return true
    }

    @Synchronized fun stop() { if (state != VpnState.DISCONNECTED) move(VpnState.DISCONNECTED) }

    /** The underlying network came back ([available]) or went away. */
    @Synchronized fun notifyNetworkChange(available: Boolean) {
        if (closed || state == VpnState.DISCONNECTED) return
        if (!available) move(VpnState.WAITING_FOR_NETWORK)
        else if (state == VpnState.WAITING_FOR_NETWORK || state == VpnState.WAITING_RECOVERY) {
            move(VpnState.RECOVERING)
            move(VpnState.CONNECTED)
        }
    }

    @Synchronized override fun close() { stop(); closed = true }

    private fun move(next: VpnState) {
        state = next
        Logger.info("state $next")
        notifier.onStateChanged(next)
    }

    companion object {
        /** Why [toml] is not a usable config, or null: every line is a `[table]` or `key = value`,
         *  and `[endpoint]` names a `hostname` and at least one address. */
        fun checkConfig(toml: String): String? {
            var table = ""
            val endpoint = HashMap<String, String>()
            for ((i, raw) in toml.lines().withIndex()) {
                val line = raw.substringBefore('#').trim()
                if (line.isEmpty()) continue
                if (line.startsWith("[")) {
                    if (!line.endsWith("]")) return "line ${i + 1}: bad table"
                    table = line.trim('[', ']').trim()
                    continue
                }
                val eq = line.indexOf('=')
                if (eq <= 0) return "line ${i + 1}: expected key = value"
                if (table == "endpoint") endpoint[line.substring(0, eq).trim()] = line.substring(eq + 1).trim()
            }
            if (endpoint["hostname"].isNullOrBlank()) return "no [endpoint] hostname"
            val addresses = endpoint["addresses"] ?: return "no [endpoint] addresses"
            if (!addresses.startsWith("[") || !addresses.contains('"')) return "no [endpoint] addresses"
            return null
        }
    }
}
