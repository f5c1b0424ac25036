/*
 * Builds a tiered list of VPN connection candidates and walks through it, saving the walk's
 * progress as JSON in settings storage. candidates() turns an entries block, emergency entries and
 * remembered good lines into ordered Candidates, with one candidate per key. next() and toProbe()
 * then choose which untried candidate to connect to or to probe, using the probe answers and
 * answer order kept in State. current() loads the saved State and drops it once it is older than
 * the policy's forget window, while save(), reset(), resetOnManual() and retryStalled() write,
 * clear or extend it.
 */
package com.dalrinia.vpn.handler

import app.core.LogHelper

import com.google.gson.Gson

object EntryWalk {

    /**
     * Settings key under which save() stores the State as JSON and current() reads it back.
     */
    private const val KEY = "vpn_entry_walk"
    /**
     * Age limit in milliseconds under which resetOnManual() keeps a running race's walk.
     */
    private const val RACE_KEEP_MS = 20_000L
    private const val TAG = "EntryWalk"

    // persisted progress of the current entry walk
    data class State(
        val prefer: String?,
        val tried: List<String>,
        val at: Long,
        val exhausted: Boolean = false,
        val probed: Map<String, Boolean>? = null,
        val answered: List<String>? = null,
        val race: Boolean = false,
        val late: List<String>? = null,
        val reserveAsked: Boolean = false,
        val net: String? = null,
        val preProbe: Int? = null,
        val probeMs: Map<String, Long>? = null,
        val probeErr: Map<String, String>? = null,
        val retried: List<String>? = null,
    ) {
        /**
         * Counts first tries and retries together, so each key added by retryStalled() raises the
         * count by one.
         */
        val attempts: Int get() = tried.size + (retried?.size ?: 0)
    }

    /**
     * Candidate.rank doubles these values, so PICKED ranks 2, PICKED_VIA_RU 4, REMEMBERED 6 and
     * RESERVE 12.
     */
    object Tier {
        const val PICKED = 1
        const val PICKED_VIA_RU = 2
        const val REMEMBERED = 3
        const val OTHERS = 4
        const val VIA_RU = 5
        const val RESERVE = 6
    }

    // one connection target. tier — see Tier; relay non-null — go through that relay host;
    // later — a picked direct that is tried after its relays
    data class Candidate(
        val entry: VpnEntriesBlock.Entry,
        val index: Int,
        val h3: Boolean,
        val emergency: Boolean,
        val tier: Int,
        val relay: String? = null,
        val relayId: Long? = null,
        val later: Boolean = false,
    ) {
        /**
         * A relay host overrides the entry's own address. Indices past the entry's addresses,
         * which addVia() gives to foreign relays, and entries without addresses give null here
         * when there is no relay.
         */
        val address: String? get() = relay ?: entry.addresses.getOrNull(index)
        val key: String get() = EntryWalk.key(entry.id, address, h3)
        val probeKey: String get() = "${address ?: "-"}|${entry.name.lowercase()}"
        /**
         * H3 and address-less candidates are never probed, so next() puts them in class 1 and
         * alive() never drops them.
         */
        val probeable: Boolean get() = !h3 && address != null
        /**
         * A later candidate ranks 5, between PICKED_VIA_RU (4) and REMEMBERED (6), so it comes
         * after its relays but ahead of every other tier.
         */
        val rank: Int get() = if (later) 5 else tier * 2
        val viaRu: Boolean get() = relay != null
    }

    /**
     * Serves both as the dedupe key in candidates() and as the tried key that next() and toProbe()
     * skip; a null address is written as "-".
     */
    fun key(id: Long, previousAddr: String?, h3: Boolean): String {
        return "${id}|${previousAddr ?: "-"}|${if (h3) "" else ""}"
    }

    /**
     * False both when no State is saved within the forget window and when the saved walk is
     * exhausted.
     */
    fun active(): Boolean = current()?.let { !it.exhausted } ?: false

    fun exhausted(): Boolean = current()?.exhausted == true

    // probe-dead candidates drop out, except for the picked tiers
    private fun alive(candidate: Candidate, probed: Map<String, Boolean>): Boolean =
        !candidate.probeable || candidate.tier <= 2 || probed[candidate.probeKey] != false

    /**
     * Builds the walk order tier by tier: picked group, remembered good lines, other automatic
     * entries, relays, then emergency reserves. Because put() keeps only the first candidate for
     * each key, a later tier never moves a candidate that an earlier tier already added.
     */
    fun candidates(
        block: VpnEntriesBlock,
        emergency: List<VpnEntriesBlock.Entry>,
        picked: String?,
        isBadH2: (VpnEntriesBlock.Entry) -> Boolean,
        isBadH3: (VpnEntriesBlock.Entry) -> Boolean,
        good: List<String> = emptyList(),
        manual: Boolean = false,
        viaRuOnly: Boolean = false,
        net: String? = null,
        isBadPair: (Long, Long) -> Boolean = { _, _ -> false },
        groupFirst: Boolean = false,
        directFailed: Set<Long> = emptySet(),
        staleGood: Set<String> = emptySet(),
    ): List<Candidate> {
        // A blank pick counts the same as no pick.
        val pick = picked?.takeIf { !it.isBlank() }
        val out = ArrayList<Candidate>()
        val seen = HashSet<String>()
        // The pick is passed on for ordering only in manual mode, and group-first ordering applies
        // only when manual is also set.
        val entries = block.orderedEntries(null, if (manual) pick else null, manual && groupFirst)
        // Only entries whose ids appear in the block order can count as automatic.
        val ordered = block.order.toSet()

        fun put(candidate: Candidate) {
            // A duplicate key is dropped silently, so the first position wins.
            if (seen.add(candidate.key)) out.add(candidate)
        }

        fun add(entry: VpnEntriesBlock.Entry, index: Int, h3: Boolean, tier: Int, isLater: Boolean = false) {
            // H3 candidates never go through a relay. An h2 address that the block maps to a relay
            // becomes a relay candidate.
            val relay = if (h3) null else block.relayAt(entry.addresses.getOrNull(index))
            put(Candidate(entry, index, h3, false, tier, relay?.addr, relay?.id, isLater))
        }

        fun addVia(entry: VpnEntriesBlock.Entry, relay: VpnEntriesBlock.Relay, tier: Int) {
            val at = entry.addresses.indexOf(relay.addr)
            // relays that are not among the entry's own addresses get indices past them
            val index = if (at < 0) entry.addresses.size + block.relays.indexOf(relay) else at
            put(Candidate(entry, index, false, false, tier, relay.addr, relay.id))
        }

        fun direct(
            entriesH2: List<VpnEntriesBlock.Entry>,
            entriesH3: List<VpnEntriesBlock.Entry>,
            tier: Int,
            isLater: Boolean = false,
        ) {
            for (entry in entriesH2) {
                // coerceAtLeast(1) still gives an entry without addresses one candidate, at index
                // 0.
                for (i in 0 until entry.addresses.size.coerceAtLeast(1)) add(entry, i, false, tier, isLater)
            }
            // Within a single call, every h2 candidate comes before any h3 candidate.
            for (entry in entriesH3) {
                for (i in 0 until entry.addresses.size.coerceAtLeast(1)) add(entry, i, true, tier, isLater)
            }
        }

        fun viaRu(via: List<VpnEntriesBlock.Entry>, tier: Int) {
            // A pair counts as failed only when its relay has an id and isBadPair reports that
            // relay/entry combination.
            fun failed(pair: Pair<VpnEntriesBlock.Entry, VpnEntriesBlock.Relay>): Boolean {
                val id = pair.second.id
                return id != null && isBadPair(id, pair.first.id)
            }
            // Relays are taken in drain order, and each is paired with every entry for which it is
            // not dead. Failed pairs are then moved to the end, keeping their relative order.
            val pairs = block.relaysByDrain.flatMap { relay ->
                via.filter { !block.isRelayDead(relay, it.id) }.map { it to relay }
            }
            for ((entry, relay) in pairs.filter { !failed(it) } + pairs.filter { failed(it) }) {
                addVia(entry, relay, tier)
            }
        }

        // A null group never matches.
        fun inGroup(entry: VpnEntriesBlock.Entry, group: String?): Boolean =
            group != null && entry.group.equals(group, ignoreCase = true)

        fun badLast(
            list: List<VpnEntriesBlock.Entry>,
            isBad: (VpnEntriesBlock.Entry) -> Boolean,
        ): List<VpnEntriesBlock.Entry> = list.filter { !isBad(it) } + list.filter { isBad(it) }

        fun homeFirst(group: String?, list: List<VpnEntriesBlock.Entry>): List<VpnEntriesBlock.Entry> =
            list.filter { inGroup(it, group) } + list.filter { !inGroup(it, group) }

        // Entries marked manualOnly count as automatic only when they belong to the manually
        // picked group.
        fun automatic(entry: VpnEntriesBlock.Entry): Boolean =
            entry.id in ordered && (!entry.manualOnly || manual && inGroup(entry, pick))

        // a failed picked direct goes behind its relays while a live one remains
        fun later(entry: VpnEntriesBlock.Entry): Boolean =
            manual && entry.id in directFailed && !block.relayForced &&
                block.relays.any { !block.isRelayDead(it, entry.id) }

        // viaRuOnly yields only relay candidates for the picked group. Without a pick it uses the
        // first entry's group, and if that group is null it uses just the first entry.
        if (viaRuOnly) {
            val group = pick ?: entries.firstOrNull()?.group
            viaRu(if (group == null) entries.take(1) else entries.filter { inGroup(it, group) }, Tier.PICKED_VIA_RU)
            return out
        }

        val h2 = badLast(entries, isBadH2)
        // H3 fallback is off whenever relays are forced, which leaves the h3 list empty.
        val quic = block.quicFallback && !block.relayForced
        val h3 = if (quic) badLast(entries.filter { it.hasH3 }, isBadH3) else emptyList()
        // Entries closed for the given network are skipped as directs below, except in the
        // no-relay branch.
        val closed = block.closedFor(net).ids

        fun open(entry: VpnEntriesBlock.Entry): Boolean = entry.id !in closed

        // The pick becomes home only if some entry in the h2 list belongs to that group.
        val home = pick?.takeIf { group -> h2.any { inGroup(it, group) } }

        fun pickedOnly(entry: VpnEntriesBlock.Entry): Boolean =
            manual && inGroup(entry, home) && !automatic(entry) && !open(entry)

        // Home order: open directs that have not failed, then (manual only) relays, then failed
        // directs flagged later, which rank 5.
        if (home != null) {
            val homeH2 = h2.filter { inGroup(it, home) }
            val homeH3 = h3.filter { inGroup(it, home) }
            direct(homeH2.filter { open(it) && !later(it) }, homeH3.filter { open(it) && !later(it) }, Tier.PICKED)
            if (manual) viaRu(homeH2, Tier.PICKED_VIA_RU)
            direct(homeH2.filter { open(it) && later(it) }, homeH3.filter { open(it) && later(it) }, Tier.PICKED, true)
        }

        val remembered = ArrayList<Pair<VpnEntriesBlock.Entry, VpnEntriesBlock.Relay>>()
        // Each line is split into three fields: id, address and flag. Lines of any other shape, or
        // with a non-numeric id, are skipped, as are entries that are unknown or not automatic.
        for (line in good) {
            val parts = line.split(*charArrayOf())
            val id = parts.takeIf { it.size == 3 }?.get(0)?.toLongOrNull() ?: continue
            val entry = h2.firstOrNull { it.id == id }
            if (entry != null && automatic(entry)) {
                val isH3 = parts[2] == ""
                val index = entry.addresses.indexOf(parts[1])
                // An address that is not one of the entry's own is taken as a relay. It is queued
                // for VIA_RU and added only after the OTHERS directs.
                if (index < 0) {
                    val relay = block.relayAt(parts[1]).takeUnless { isH3 }
                    if (relay != null && !block.isRelayDead(relay, entry.id) && !block.isDrainSkipped(relay)) {
                        // For a stale line, the first live relay in drain order goes in ahead of
                        // the remembered relay. If both are the same relay, put() keeps only the
                        // first.
                        if (line in staleGood) {
                            block.relaysByDrain.firstOrNull { !block.isRelayDead(it, entry.id) }
                                ?.let { remembered.add(entry to it) }
                        }
                        remembered.add(entry to relay)
                    }
                } else {
                    if (!open(entry)) continue
                    // A remembered H3 address is added only while QUIC fallback is on and the
                    // entry still has H3.
                    if (!isH3 || quic && entry.hasH3) add(entry, index, isH3, Tier.REMEMBERED)
                }
            }
        }

        // Outside manual mode, the pick only moves its group to the front within OTHERS.
        val homeHint = if (manual) null else pick
        val autoH2 = h2.filter { automatic(it) }
        val autoH3 = h3.filter { automatic(it) }
        direct(homeFirst(homeHint, autoH2.filter { open(it) }), homeFirst(homeHint, autoH3.filter { open(it) }), Tier.OTHERS)
        // Closed entries and picked-only entries get direct candidates only when the block has no
        // relays at all.
        if (block.relays.isEmpty()) {
            direct(autoH2.filter { !open(it) }, autoH3.filter { !open(it) }, Tier.OTHERS)
            direct(h2.filter { pickedOnly(it) }, h3.filter { pickedOnly(it) }, Tier.OTHERS)
        }
        // Remembered relays lead VIA_RU, and viaRu() then adds the remaining pairs, with
        // duplicates dropped.
        for ((entry, relay) in remembered) addVia(entry, relay, Tier.VIA_RU)
        viaRu(autoH2, Tier.VIA_RU)
        // Emergency entries come last: RESERVE tier, emergency flag set, no relay, and bad-h2
        // entries after good ones.
        for (entry in badLast(emergency, isBadH2)) {
            for (i in 0 until entry.addresses.size.coerceAtLeast(1)) {
                put(Candidate(entry, i, false, true, Tier.RESERVE))
            }
        }
        return out
    }

    /**
     * Any read or parse error gives null. The saved time must be positive, not in the future, and
     * no older than the forget window. Example: a forget setting of 600 seconds keeps a state for
     * 600000 ms.
     */
    fun current(now: Long = System.currentTimeMillis()): State? {
        val state: State? = try {
            Gson().fromJson(MmkvManager.decodeSettingsString(KEY), State::class.java)
        } catch (e: Exception) {
            null
        }
        if (state == null) return null
        val forgetMs = ClientPolicy.INSTANCE.replacementChainForgetSec * 1000L
        return if (state.at in 1..now && now - state.at <= forgetMs) state else null
    }

    /**
     * Counts remembered lines whose flag field matches and whose address maps to a relay that the
     * block skips while draining. Lines of any other shape count as zero.
     */
    fun drainSkipped(block: VpnEntriesBlock, good: List<String>): Int = good.count { line ->
        val parts = line.split(*charArrayOf())
        if (parts.size == 3 && parts[2] == "") {
            val relay = block.relayAt(parts[1])
            relay != null && block.isDrainSkipped(relay)
        } else {
            false
        }
    }

    /**
     * A pin naming this entry with an in-range index gives just that address's key. With no
     * addresses there is one key with a null address. Otherwise the first count addresses are
     * used, at least one: with three addresses and a count of 2, two keys.
     */
    fun failedKeys(
        entry: VpnEntriesBlock.Entry?,
        addresses: List<String>?,
        pin: EntryAddressPin.Pin?,
        h3: Boolean,
        count: Int = addresses?.size ?: 1,
    ): List<String> {
        if (entry == null) return emptyList()
        val list = addresses ?: emptyList()
        if (pin != null && pin.host.equals(entry.name, ignoreCase = true)) {
            val index = pin.index
            if (index >= 0 && index < list.size) return listOf(key(entry.id, list[pin.index], h3))
        }
        if (list.isEmpty()) return listOf(key(entry.id, null, h3))
        return list.take(count.coerceAtLeast(1)).map { key(entry.id, it, h3) }
    }

    // lowest rank among the live untried candidates first; inside it probe-alive, then
    // unprobeable, then unprobed, then probe-dead, each by answer order, then by position
    fun next(
        candidates: List<Candidate>,
        tried: Collection<String>,
        probed: Map<String, Boolean> = emptyMap(),
        order: List<String> = emptyList(),
    ): Candidate? {
        val used = tried.toHashSet()
        // Tried keys leave the pool entirely. Probe-dead candidates outside the picked tiers are
        // then dropped from the live set.
        val pool = candidates.withIndex().filter { it.value.key !in used }
        val live = pool.filter { alive(it.value, probed) }
        val best = live.minOfOrNull { it.value.rank }
        if (best != null) {
            // Maps each probe key to its place in the answer order, so earlier answers win within
            // a class.
            val positions = order.withIndex().associateBy({ it.value }, { it.index })

            fun cls(candidate: Candidate): Int {
                if (!candidate.probeable) return 1
                return when (probed[candidate.probeKey]) {
                    true -> 0
                    false -> 3
                    null -> 2
                }
            }

            fun rank(candidate: Candidate): Int {
                if (candidate.probeable) {
                    val position = positions[candidate.probeKey]
                    if (position != null) return position
                }
                return Int.MAX_VALUE
            }

            return live.filter { it.value.rank == best }
                .minWith(compareBy({ cls(it.value) }, { rank(it.value) }, { it.index }))
                .value
        }
        // If every untried candidate is probe-dead, the lowest rank is taken anyway, in list
        // order. The result is null only when nothing untried remains.
        return pool.minWithOrNull(compareBy({ it.value.rank }, { it.index }))?.value
    }

    /**
     * Both helpers drop the keys held in ahead and keep everything else in order.
     */
    fun <V> ownAnswers(answers: Map<String, V>, ahead: Set<String>): Map<String, V> = answers.filterKeys { it !in ahead }
    fun ownOrder(order: List<String>, ahead: Set<String>): List<String> = order.filter { it !in ahead }

    /**
     * True only for a probeable candidate whose probe answered false. An unprobed candidate is not
     * dead.
     */
    fun probeDead(c: Candidate, probed: Map<String, Boolean>): Boolean =
        c.probeable && probed[c.probeKey] == false

    /**
     * A late mark applies only while no probe result exists, because an actual answer takes
     * precedence.
     */
    fun probeVerdict(c: Candidate, probed: Map<String, Boolean>, late: Collection<String> = emptyList()): String = when {
        !c.probeable -> "none"
        probed[c.probeKey] == true -> ""
        probed[c.probeKey] == false -> "dead"
        c.probeKey in late -> "late"
        else -> "none"
    }

    /**
     * Clears the stored walk only when something non-blank is saved. Storage errors are ignored.
     */
    fun reset(why: String) {
        try {
            val saved = MmkvManager.decodeSettingsString(KEY)
            if (saved != null && !saved.isBlank()) {
                MmkvManager.encodeSettings(KEY, "")
            }
        } catch (e: Exception) {
        }
    }

    // a running race keeps its walk for a while after a manual pick
    fun resetOnManual(now: Long = System.currentTimeMillis()) {
        val state = current(now)
        // Example: a race saved at 10000 and checked at 25000 is 15000 ms old, within 20000, so it
        // is kept. A negative age does not keep it.
        if (state != null && state.race && !state.exhausted && now - state.at in 0..RACE_KEEP_MS) return
        reset("manual")
    }

    /**
     * Gives null when there are no keys or when any key was already retried, so each key can be
     * retried at most once. Otherwise it appends the keys, which raises attempts.
     */
    fun retryStalled(state: State, keys: List<String>): State? {
        if (keys.isEmpty()) return null
        if (keys.any { it in (state.retried ?: emptyList()) || it.endsWith("") }) return null
        return state.copy(retried = (state.retried ?: emptyList()) + keys)
    }

    /**
     * Serialization or storage failures are logged and not rethrown, so the previous saved walk
     * stays in place.
     */
    fun save(state: State) {
        try {
            MmkvManager.encodeSettings(KEY, Gson().toJson(state))
        } catch (e: Exception) {
            LogHelper.log(e, "save failed: ", TAG)
        }
    }

    // unprobed candidates of the lowest live rank, at most perEntry per entry name and cap in all;
    // nothing while that rank already has a probe-alive candidate
    fun toProbe(
        candidates: List<Candidate>,
        tried: Collection<String>,
        probed: Map<String, Boolean>,
        late: Collection<String> = emptyList(),
        perEntry: Int = 3,
        cap: Int = 16,
    ): List<Candidate> {
        val used = tried.toHashSet()
        // Uses the same live filter as next(), so probing targets the rank that next() would pick
        // from.
        val open = candidates.filter { !used.contains(it.key) && alive(it, probed) }
        val best = open.minOfOrNull { it.rank } ?: return emptyList()
        val head = open.filter { it.rank == best }
        // Once the head rank has a probe-alive candidate, next() will choose it, so no more probes
        // are requested.
        if (head.any { it.probeable && probed[it.probeKey] == true }) return emptyList()
        val lateKeys = late.toHashSet()
        val perName = HashMap<String, Int>()
        val keys = HashSet<String>()
        val out = ArrayList<Candidate>()
        for (candidate in head) {
            // The cap counts selected candidates, not scanned ones.
            if (out.size >= cap) break
            // Skips candidates that already have an answer or are marked late. The set of keys
            // also skips a probe key that another candidate in the head shares.
            if (candidate.probeable && !probed.containsKey(candidate.probeKey) && candidate.probeKey !in lateKeys) {
                val name = candidate.entry.name.lowercase()
                // Example: with perEntry 3, an entry with five unprobed addresses contributes only
                // its first three.
                if ((perName[name] ?: 0) < perEntry && keys.add(candidate.probeKey)) {
                    perName[name] = (perName[name] ?: 0) + 1
                    out.add(candidate)
                }
            }
        }
        return out
    }
}
