/*
 * Decides whether a network change should move a connection from a direct entry address to a relay
 * or back to direct, and keeps a stored pause deadline. Indices below entry.addresses.size are
 * direct addresses, and size plus a position in relays is a relay.
 */
package com.dalrinia.vpn.handler

object NetChangeRoute {

    const val SETTLE_MS = 1_000L
    const val VERIFY_WAIT_MS = 90_000L
    const val PROBE_TIMEOUT_MS = 5_000
    const val PAUSE_MS = 30 * 60 * 1000L

    private const val KEY_PAUSED_UNTIL = "vpn_direct_return_paused_until"
    private const val ROLE_RESERVE = "reserve"

    /**
     * The pin counts only for its host, ignoring case; an index outside 0 until limit gives 0, so
     * pin index 3 with limit 2 gives 0.
     */
    fun effectiveIndex(pin: EntryAddressPin.Pin?, host: String, limit: Int): Int {
        val p = if (pin != null && pin.host.equals(host, ignoreCase = true)) pin.index else 0
        return if (p in 0 until limit) p else 0
    }

    fun relayAfterNetChange(
        block: VpnEntriesBlock,
        host: String,
        index: Int,
        closed: Set<Long>,
        failed: Set<Long>,
        isBadPair: (VpnEntriesBlock.Relay, Long) -> Boolean,
    ): Int? {
        // Gives a relay only while on a direct address whose entry id is closed or failed. The
        // first usable relay in relaysByDrain wins, so with size 2 and that relay at position 1 in
        // relays, the result is 3.
        if (block.relayForced || block.relays.isEmpty()) return null
        val entry = block.entryFor(host) ?: return null
        val size = entry.addresses.size
        if (size == 0 || index >= size) return null
        if (entry.id !in closed && entry.id !in failed) return null
        val best = block.relaysByDrain.firstOrNull { !block.isRelayDead(it, entry.id) && !isBadPair(it, entry.id) }
            ?: return null
        return size + block.relays.indexOf(best)
    }

    fun directAfterNetChange(
        block: VpnEntriesBlock,
        host: String,
        index: Int,
        closed: Set<Long>,
        failed: Set<Long>,
    ): List<Int>? {
        // Returns every direct index, such as [0,1,2] for size 3, only while on a relay and when
        // the entry is neither reserve nor closed or failed.
        if (block.relayForced) return null
        val entry = block.entryFor(host) ?: return null
        if (entry.role.equals(ROLE_RESERVE, ignoreCase = true)) return null
        val size = entry.addresses.size
        if (size == 0) return null
        if (index < size || entry.id in closed || entry.id in failed) return null
        return (0 until size).toList()
    }

    fun pause(now: Long = System.currentTimeMillis()) {
        // A failed write is ignored.
        runCatching { MmkvManager.encodeSettings(KEY_PAUSED_UNTIL, (now + PAUSE_MS).toString()) }
    }

    fun paused(now: Long = System.currentTimeMillis()): Boolean {
        // A missing, unparsable or unreadable value gives 0, so not paused.
        val until = runCatching { MmkvManager.decodeSettingsString(KEY_PAUSED_UNTIL)?.toLongOrNull() ?: 0L }.getOrDefault(0L)
        return pausedAt(until, now)
    }

    fun reset() {
        runCatching { MmkvManager.removeSettings(KEY_PAUSED_UNTIL) }
    }

    /**
     * Strict: at now == until the pause is over.
     */
    fun pausedAt(until: Long, now: Long): Boolean = now < until
}
