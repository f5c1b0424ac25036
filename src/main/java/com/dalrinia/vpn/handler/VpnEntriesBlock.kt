package com.dalrinia.vpn.handler

import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName

/**
 * VpnEntriesBlock — resolved snapshot of the server's `vpn.entries`
 * block.
 *
 * Unknown fields are ignored. Any malformed block yields null so the
 * caller falls back to the legacy picker.
 *
 * Validated invariants (all enforced in parse):
 *  - Every entry has a hostname, a port in 1..65535 and at least one
 *    parseable address (at most [MAX_ADDRESSES]).
 *  - `order` ids that match real entries drive the preferred
 *    picker order; ids that don't match any entry are dropped
 *    during resolution.
 */
data class VpnEntriesBlock(
    val v: Long,
    val credentials: Credentials?,
    val entries: List<Entry>,
    val order: List<Long>,
    val assigned: Assigned?,
    val updatesPath: String?,
    val issuedAt: String?,
    // Keys a payload omits decode to safe defaults.
    // Transport failover level: `fallback` turns on [quicFallback];
    // null keeps QUIC strict.
    val quic: String? = null,
    val relays: List<Relay> = emptyList(),
    val relayForced: Boolean = false,
    // Closed-entry set, partitioned per network; [directBlocked] is
    // the legacy flat list used when the per-network keys are absent.
    val directBlockedByNet: BlockedByNet? = null,
    val directBlocked: List<Long> = emptyList(),
    val relayDead: Map<String, List<Long>> = emptyMap(),
    val relayDrain: List<Long> = emptyList(),
) {
    data class Credentials(val username: String?, val password: String?)

    data class BlockedByNet(
        val wifi: List<Long> = emptyList(),
        val cellular: List<Long> = emptyList(),
    )

    data class Assigned(
        val entryId: Long?,
        val group: String?,
        @SerializedName("assignedBy") val assignedBy: String?,
    )

    data class Entry(
        val id: Long,
        val group: String?,
        val location: String?,
        val countryCode: String?,
        val flag: String?,
        val name: String,
        val port: Int,
        val addresses: List<String>,
        val hasIpv6: Boolean,
        @Suppress("unused") val skipVerify: Boolean,
        val state: String,
        @Suppress("unused") val role: String?,
        // Per-entry protocol offer. Tokens like "h3". Empty = not
        // announced — treated the same as no h3.
        val transports: List<String> = emptyList(),
        // Hidden card flag from the catalogue.
        val manualOnly: Boolean = false,
    ) {
        /**
         * Transports are already lowercased at parse; ignoring case also covers blocks built
         * directly.
         */
        val hasH3: Boolean get() = transports.any { it.equals(TRANSPORT_H3, ignoreCase = true) }
    }

    companion object {
        /** `X-ASMO-Client-Caps` header name + value. */
        const val CAPS_HEADER = "X-ASMO-Client-Caps"
        /**
         * Clients send this value so the server knows they understand the entries block.
         */
        const val CAPS_VALUE = "entries-v1"

        private const val MAX_ADDRESSES = 2
        /** Upper bound on the relay table size. */
        private const val MAX_RELAYS = 64

        private const val ROLE_RESERVE = "reserve"

        /**
         * Parse a resolver `user_config` payload into a validated
         * [VpnEntriesBlock]. Returns null on any structural problem
         * (missing version, no valid entries).
         */
        fun parse(element: JsonElement?): VpnEntriesBlock? {
            if (element == null || !element.isJsonObject) return null
            return try {
                val raw = gson.fromJson(element, RawBlock::class.java)
                fromRaw(raw)
            } catch (_: Exception) {
                null
            }
        }

        /** Parse from a raw JSON string. Returns null on failure. */
        fun parse(json: String?): VpnEntriesBlock? {
            if (json.isNullOrBlank()) return null
            return try {
                val raw = gson.fromJson(json, RawBlock::class.java)
                fromRaw(raw)
            } catch (_: Exception) {
                null
            }
        }

        /**
         * Serializes the resolved fields, including the defaults, under their Kotlin property
         * names.
         */
        fun toJson(block: VpnEntriesBlock): String = gson.toJson(block)

        // ── Id-list parsing: a malformed element is skipped, never thrown.
        private fun idsFrom(element: JsonElement?): List<Long> {
            val arr = element as? JsonArray ?: return emptyList()
            // A non-numeric element is skipped rather than failing the whole list.
            return arr.mapNotNull { e -> runCatching { e.asLong }.getOrNull() }
        }

        /** Per-network closed set; null when the element is not an object. */
        fun byNetFrom(element: JsonElement?): BlockedByNet? {
            val obj = element as? JsonObject ?: return null
            return BlockedByNet(
                wifi = idsFrom(obj["wifi"]),
                cellular = idsFrom(obj["cellular"]),
            )
        }

        fun directBlockedFrom(element: JsonElement?): List<Long> = idsFrom(element)

        /**
         * null/unknown transport falls into the union bucket; "wired"
         * counts as wifi.
         */
        fun netBucket(transport: String?): String = when (transport) {
            BY_CELLULAR -> BY_CELLULAR
            // A null or unrecognized transport falls into the union bucket.
            BY_WIFI, "wired" -> BY_WIFI
            else -> BY_UNION
        }

        /**
         * Accepts only `a.b.c.d:port` (IPv4 literal) or `[v6]:port`
         * strings, port 1..65535. Returns the trimmed form with the
         * parsed port (IPv6 bracketed). Everything else yields null.
         */
        fun normalizeAddress(raw: String?): String? {
            if (raw == null) return null
            val s = raw.trim()
            if (s.startsWith("[")) {
                // Bracketed IPv6: [addr]:port
                val close = s.indexOf("]:")
                // The port separator must follow the closing bracket directly, so "[::1]" and
                // "[::1] :80" yield null.
                if (close < 0) return null
                val host = s.substring(1, close)
                val port = s.substring(close + 2).toIntOrNull() ?: return null
                if (port !in 1..65535) return null
                if (!host.contains(':')) return null
                // Reject anything with /, spaces, or non-allowed chars inside brackets
                if (!host.all { it.isLetterOrDigit() || it == ':' || it == '.' }) return null
                return "[$host]:$port"
            }
            // IPv4: last-colon split on host:port
            val lastColon = s.lastIndexOf(':')
            // This rejects both a string with no colon and one with an empty host, such as ":443".
            if (lastColon <= 0) return null
            val host = s.substring(0, lastColon)
            val port = s.substring(lastColon + 1).toIntOrNull() ?: return null
            if (port !in 1..65535) return null
            // Require a valid IPv4 literal
            val ipv4Parts = host.split('.')
            val isIpv4 = ipv4Parts.size == 4 && ipv4Parts.all { part ->
                part.isNotEmpty() && part.length <= 3 && part.all { it.isDigit() } && part.toInt() <= 255
            }
            if (!isIpv4) return null
            return "$host:$port"
        }

        fun relaysFrom(list: List<RawRelay?>?): List<Relay> =
            // Dedupe by normalized address, first wins; bound the
            // table size.
            (list ?: emptyList())
                .mapNotNull { r -> normalizeAddress(r?.addr)?.let { Relay(r?.id, it) } }
                .distinctBy { it.addr }
                .take(MAX_RELAYS)

        /** Relay id (as string) to its id list; empty lists are dropped. */
        fun relayDeadFrom(element: JsonElement?): Map<String, List<Long>> {
            val obj = element as? JsonObject ?: return emptyMap()
            // Keys stay strings so they match relay.id.toString() in isRelayDead. A value that is
            // not an id array yields an empty list, and that key is dropped.
            return obj.entrySet().associate { (key, value) -> key to idsFrom(value) }
                .filterValues { it.isNotEmpty() }
        }

        fun relayDrainFrom(element: JsonElement?, relays: List<Relay>): List<Long> {
            // Without relays a drain list has no effect, so it is discarded.
            if (relays.isEmpty()) return emptyList()
            return idsFrom(element).distinct()
        }

        private fun fromRaw(raw: RawBlock?): VpnEntriesBlock? {
            if (raw == null) return null
            // The version is mandatory; without it the block is rejected.
            val v = raw.v ?: return null
            val rawEntries = raw.entries ?: emptyList()
            val entries = rawEntries.filterNotNull().mapNotNull { entryFromRaw(it) }
            // Top-level structural failure: nothing survived.
            if (entries.isEmpty()) return null
            return VpnEntriesBlock(
                v = v,
                credentials = raw.credentials,
                entries = entries,
                order = raw.order ?: emptyList(),
                assigned = raw.assigned,
                updatesPath = raw.updatesPath,
                issuedAt = raw.issuedAt,
                // Normalize whitespace and case; blank means unset.
                quic = raw.quic?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
                relays = relaysFrom(raw.relays),
                relayForced = raw.relayForced ?: false,
                directBlockedByNet = byNetFrom(raw.directBlockedByNet),
                directBlocked = directBlockedFrom(raw.directBlocked),
                relayDead = relayDeadFrom(raw.relayDead),
                relayDrain = relayDrainFrom(raw.relayDrain, relaysFrom(raw.relays)),
            )
        }

        // A single bad entry is dropped, not the whole block.
        private fun entryFromRaw(e: RawEntry): Entry? {
            val id = e.id ?: return null
            // Names are lowercased at parse, and lookups compare ignoring case anyway.
            val name = e.name?.trim()?.lowercase()?.takeIf { isHostname(it) } ?: return null
            val port = e.port?.takeIf { it in 1..65535 } ?: return null
            // An entry that asks for skipVerify is dropped whole, so every resolved Entry carries
            // skipVerify = false.
            if (e.skipVerify == true) return null
            val addrs = (e.addresses ?: emptyList())
                .mapNotNull { normalizeAddress(it) }
                .distinct()
                .take(MAX_ADDRESSES)
            if (addrs.isEmpty()) return null
            return Entry(
                id = id,
                group = e.group,
                location = e.location,
                countryCode = e.countryCode,
                flag = e.flag,
                name = name,
                port = port,
                addresses = addrs,
                hasIpv6 = e.hasIpv6 == true,
                skipVerify = false,
                state = e.state ?: STATE_ACTIVE,
                role = e.role,
                transports = (e.transports ?: emptyList())
                    .mapNotNull { it?.trim()?.lowercase()?.takeIf { s -> s.isNotEmpty() } },
                manualOnly = e.manualOnly == true,
            )
        }

        /** One dot at least, hostname chars only, DNS length caps. IPs structurally impossible. */
        private fun isHostname(s: String): Boolean {
            if (s.length !in 1..253 || !s.contains('.')) return false
            if (!s.all { it.isLetterOrDigit() || it == '-' || it == '.' }) return false
            // Reject names made only of digits and dots
            if (s.all { it.isDigit() || it == '.' }) return false
            return true
        }

        /**
         * A single Gson instance serves every parse and toJson call.
         */
        private val gson = Gson()

        // Transport token for HTTP/3.
        const val TRANSPORT_H3 = "h3"

        // Entry states on the wire.
        const val STATE_ACTIVE = "active"
        const val STATE_DRAINING = "draining"
        const val STATE_MAINTENANCE = "maintenance"

        // Sort rank of the entry states.
        internal val PICK_STATE_RANK: Map<String, Int> = mapOf(
            STATE_ACTIVE to 0,
            STATE_DRAINING to 1,
            STATE_MAINTENANCE to 2,
        )

        // ── Interconnect enums. Unknown byNet transport falls into
        // the union bucket (see [netBucket]); an unknown quic value
        // is `!= QUIC_FALLBACK` (strict).
        const val BY_WIFI = "wifi"
        const val BY_CELLULAR = "cellular"
        const val BY_UNION = "union"
        const val BY_LEGACY = "legacy"
        const val QUIC_FALLBACK = "fallback"

        data class RawBlock(
            val v: Long?,
            val credentials: Credentials?,
            val entries: List<RawEntry>?,
            val order: List<Long>?,
            val assigned: Assigned?,
            val updatesPath: String?,
            val issuedAt: String?,
            val quic: String?,
            val relays: List<RawRelay?>?,
            val relayForced: Boolean?,
            val directBlockedByNet: JsonElement?,
            val directBlocked: JsonElement?,
            val relayDead: JsonElement?,
            val relayDrain: JsonElement?,
        )

        data class RawEntry(
            val id: Long?,
            val group: String?,
            val location: String?,
            val countryCode: String?,
            val flag: String?,
            val name: String?,
            val port: Int?,
            val addresses: List<String?>?,
            val hasIpv6: Boolean?,
            val skipVerify: Boolean?,
            val state: String?,
            val role: String?,
            val transports: List<String?>?,
            val manualOnly: Boolean?,
        )

        data class RawRelay(val id: Long?, val addr: String?)
    }

    /** Relay dial target; `addr` is a normalized address. */
    data class Relay(val id: Long?, val addr: String)

    /** One resolved block's closed set and where it came from. */
    data class Closed(val ids: Set<Long>, val by: String?)

    /** True when `quic` is [QUIC_FALLBACK], ignoring case. */
    val quicFallback: Boolean
        get() = quic.equals(QUIC_FALLBACK, ignoreCase = true)

    /**
     * The relay table with drain-skipped relays moved to the end.
     */
    val relaysByDrain: List<Relay>
        get() {
            if (relayDrain.isEmpty()) return relays
            // Stable sort: relays keep their table order within the kept and the skipped groups.
            return relays.sortedBy { r -> if (isDrainSkipped(r)) 1 else 0 }
        }

    /**
     * A relay in the drain set is skipped only while some relay
     * outside the drain set remains.
     */
    fun isDrainSkipped(r: Relay): Boolean {
        // Without a drain list nothing is skipped, and the set is not built.
        if (relayDrain.isEmpty()) return false
        val drain = relayDrain.toSet()
        // If every relay is in the drain set, none is skipped, so a dial target always remains.
        // With relays 1 and 2 and drain {1}, relay 1 is skipped; with drain {1, 2}, neither is.
        return r.id in drain && relays.any { it.id !in drain }
    }

    /** True when `relayDead` lists [idAt] under this relay's id. */
    fun isRelayDead(relay: Relay, idAt: Long): Boolean =
        relay.id?.let { relayDead[it.toString()]?.contains(idAt) } ?: false

    /** True when [active] and none of [coreAddresses] is a relay address. */
    fun skipVerificationFor(coreAddresses: List<String>, active: Boolean): Boolean {
        if (!active) return false
        // Returns false as soon as any core address is also a relay address.
        return coreAddresses.none { addr -> relays.any { it.addr == addr } }
    }

    /**
     * The closed set a connect for [network] must exclude. `relayForced`
     * closes nothing. A block without the per-network keys falls back
     * to its flat list, tagged [VpnEntriesBlock.BY_LEGACY].
     */
    fun closedFor(network: String?): Closed {
        // A forced relay closes nothing, whatever the per-network or flat lists hold.
        if (relayForced) {
            return Closed(emptySet(), null)
        }
        // Any per-network object, even `{}`, takes precedence over the flat list. An empty object
        // therefore closes nothing, even when directBlocked is non-empty.
        val byNet = directBlockedByNet
            ?: return if (directBlocked.isEmpty()) {
                Closed(emptySet(), null)
            } else {
                Closed(directBlocked.toSet(), BY_LEGACY)
            }
        val bucket = netBucket(network)
        return when (bucket) {
            BY_WIFI -> Closed(byNet.wifi.toSet(), bucket)
            BY_CELLULAR -> Closed(byNet.cellular.toSet(), bucket)
            else -> Closed((byNet.wifi + byNet.cellular).toSet(), bucket)
        }
    }

    /** Addresses of the entry named [hostname]; null when none or empty. */
    fun addressesFor(hostname: String): List<String>? =
        entries.firstOrNull { it.name.equals(hostname, ignoreCase = true) }
            ?.addresses
            ?.takeIf { it.isNotEmpty() }

    /** [addressesFor] followed by every relay address. */
    fun addressesWithRelays(hostname: String): List<String>? =
        addressesFor(hostname)?.let { addrs -> addrs + relays.map { it.addr } }

    /** The relay dialled at [addr], if any. */
    fun relayAt(addr: String?): Relay? {
        if (addr == null) return null
        return relays.firstOrNull { it.addr == addr }
    }

    /**
     * The relay behind a dial: by [addr] when it names a relay, else by
     * [index] into [addressesWithRelays] for [hostname].
     */
    fun relayOf(hostname: String?, index: Int?, addr: String?): Relay? {
        // With no relays, neither the address lookup nor the index lookup can match.
        if (relays.isEmpty()) return null
        if (addr != null) {
            // An exact relay address match takes precedence over the index lookup.
            relays.firstOrNull { it.addr == addr }?.let { return it }
        }
        if (hostname != null && index != null) {
            val addrs = addressesFor(hostname)
            if (addrs != null) {
                val size = addrs.size
                if (index >= size) {
                    // An index past the entry's own addresses points into the relay table,
                    // matching the layout of addressesWithRelays: with 2 entry addresses, index 3
                    // selects relays[1].
                    return relays.getOrNull(index - size)
                }
            }
        }
        return null
    }

    /**
     * Order the picker offers: entries named by the server's `order`,
     * plus (with [includeInactiveAssignmentFallback]) manual-only
     * entries of [selectedGroupId] that `order` does not name. Entries
     * of [group] move to the front and draining entries to the end.
     *
     * With [includeInactiveAssignmentFallback], when no resulting
     * entry belongs to [selectedGroupId], that group's non-reserve
     * entries are added: in front when [group] equals it, else at
     * the end.
     */
    fun orderedEntries(
        group: String? = null,
        selectedGroupId: String? = null,
        includeInactiveAssignmentFallback: Boolean = false,
    ): List<Entry> {
        val byId = entries.associateBy { it.id }
        // Ids in `order` with no matching entry are dropped here.
        val orderedPart = order.mapNotNull { byId[it] }
        // Manual-only entries of the selected group that `order` does
        // not name go after the ordered picks.
        val viewerOrderedSet = order.toHashSet()
        val orderedAssignmentFallback: List<Entry> = if (
            includeInactiveAssignmentFallback
        ) {
            entries.filter {
                it.manualOnly && it.id !in viewerOrderedSet &&
                    isChosen(selectedGroupId, it) && it.addresses.isNotEmpty()
            }
        } else {
            emptyList()
        }
        val base = orderedPart + orderedAssignmentFallback
        val (pinned, rest) = if (!group.isNullOrBlank()) {
            // partition keeps the relative order within both halves.
            base.partition { it.group == group }
        } else emptyList<Entry>() to base
        val inOrderAll = pinned + rest
        // Draining entries are moved to the end; they stay selectable.
        val inOrder = inOrderAll.sortedBy { if (it.state == STATE_DRAINING) 1 else 0 }

        if (includeInactiveAssignmentFallback) {
            // Reserves are left out of the synthesized group entries.
            val coreAssignedInactive = entries.filter {
                isChosen(selectedGroupId, it) && it.addresses.isNotEmpty() &&
                    it.role != ROLE_RESERVE
            }
            // Group entries are synthesized only when the selected group is absent from the list
            // built so far.
            val current = inOrder.any { isChosen(selectedGroupId, it) }
            if (!current) {
                return if (group.equals(selectedGroupId, ignoreCase = true)) {
                    // A state missing from PICK_STATE_RANK sorts after maintenance.
                    coreAssignedInactive.sortedBy { PICK_STATE_RANK[it.state] ?: Int.MAX_VALUE } + inOrder
                } else {
                    inOrder + coreAssignedInactive.sortedBy { PICK_STATE_RANK[it.state] ?: Int.MAX_VALUE }
                }
            }
        }
        return inOrder
    }

    /**
     * A null selection never matches, so with no selectedGroupId no fallback entries appear.
     */
    private fun isChosen(s: String?, candidate: Entry): Boolean =
        s != null && candidate.group.equals(s, ignoreCase = true)

    /** True if the block's `order` array surfaces any entry in [group]. */
    fun orderHasGroup(group: String?): Boolean {
        if (group == null) return false
        val byId = entries.associateBy { it.id }
        // Ids in `order` with no matching entry never count. Group matching ignores case.
        return order.any { byId[it]?.group.equals(group, ignoreCase = true) }
    }

    /** The entry whose name equals [hostname], ignoring case. */
    fun entryFor(hostname: String): Entry? =
        entries.firstOrNull { it.name.equals(hostname, ignoreCase = true) }

    /**
     * Next entry in [orderedEntries] after the entry whose name
     * equals [currentName]. Returns the first entry when
     * [currentName] is null or not found, and null when the current
     * entry is the last one.
     *
     * Pass [group] to mirror [orderedEntries]'s group bias.
     */
    fun nextAfter(currentName: String?, group: String? = null): Entry? {
        // Synthesized fallback entries are not walked here, only the ordered picks.
        val ordered = orderedEntries(group, null, includeInactiveAssignmentFallback = false)
        val idx = currentName
            ?.let { name -> ordered.indexOfFirst { it.name.equals(name, ignoreCase = true) } }
            ?: -1
        return when {
            // An unknown or null current name restarts at the head. The last entry yields null,
            // and so does an empty list.
            idx < 0 -> ordered.firstOrNull()
            else -> ordered.getOrNull(idx + 1)
        }
    }

    /**
     * Sibling of [nextAfter]: searches the entries after the current
     * name (all entries when it is not found) for the first one not
     * failing [isBad]; when every one fails, returns the first of them.
     */
    fun nextAfterSkipping(
        currentName: String?,
        group: String? = null,
        isBad: (Entry) -> Boolean,
    ): Entry? {
        val ordered = orderedEntries(group, null, includeInactiveAssignmentFallback = false)
        val idx = currentName
            ?.let { name -> ordered.indexOfFirst { it.name.equals(name, ignoreCase = true) } }
            ?: -1
        // When idx is -1 the tail is the whole list; when the current entry is last, the tail is
        // empty and the result is null.
        val tail = ordered.drop(idx + 1)
        // If every candidate is bad, the first of the tail is still returned, so the caller gets
        // an entry whenever the tail is non-empty.
        return tail.firstOrNull { !isBad(it) } ?: tail.firstOrNull()
    }
}
