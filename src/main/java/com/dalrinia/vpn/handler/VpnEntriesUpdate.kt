/*
 * Parses a JSON update of the VPN entry list into a VpnEntriesUpdate and merges it with the
 * previously cached VpnEntriesBlock. parse first reads the object into the loose Raw shape and
 * normalizes reconnect and quic to trimmed lowercase text. It builds a full block through
 * VpnEntriesBlock.parse only when unchanged is not true. applyTo then turns the update into the
 * block to use: either the fresh block or a patched copy of the previous one.
 */
package com.dalrinia.vpn.handler

import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser

/**
 * Ответ с обновлением списка VPN-точек: либо полный блок, либо подтверждение «не изменилось»;
 * во втором случае блок наследуется от кэша предыдущего ответа.
 */
data class VpnEntriesUpdate(
    val unchanged: Boolean,
    val v: Long?,
    val order: List<Long>?,
    val assigned: VpnEntriesBlock.Assigned?,
    val reconnect: String?, // "now" | "next" | null
    /** Нормализованный неизвестный режим переподключения; `reconnect` тогда равен "next". */
    val reconnectUnknown: String?,
    val block: VpnEntriesBlock?,
    val quic: String? = null,
    val relays: List<VpnEntriesBlock.Relay> = emptyList(),
    val relayForced: Boolean = false,
    val directBlockedByNet: VpnEntriesBlock.BlockedByNet? = null,
    val directBlocked: List<Long> = emptyList(),
    val relayDead: Map<String, List<Long>> = emptyMap(),
    val relayDrain: List<Long> = emptyList(),
) {
    /**
     * Итоговый блок: без `unchanged` — полный `block` ответа; при `unchanged` — копия прежнего блока
     * с `order`/`assigned` (если пришли) и остальными полями из ответа. Если прежнего блока нет — null.
     */
    fun applyTo(prev: VpnEntriesBlock?): VpnEntriesBlock? {
        // A changed reply returns the response block as it is, even when that is null, and prev is
        // ignored.
        if (!unchanged) return block
        // An unchanged reply with no cached block has nothing to inherit, so the caller gets null.
        if (prev == null) return null
        // Only order and assigned fall back to prev when absent; the relay, quic and direct-block
        // fields are always overwritten with this update's values, even when those are empty.
        return prev.copy(
            order = order ?: prev.order,
            assigned = assigned ?: prev.assigned,
            quic = quic,
            relays = relays,
            relayForced = relayForced,
            directBlockedByNet = directBlockedByNet,
            directBlocked = directBlocked,
            relayDead = relayDead,
            relayDrain = relayDrain,
        )
    }

    companion object {
        private val gson: Gson = Gson()

        const val RECONNECT_NOW = "now"
        const val RECONNECT_NEXT = "next"

        /**
         * Mirrors the JSON with every field nullable; loosely shaped fields stay JsonElement and
         * are decoded by the VpnEntriesBlock helpers.
         */
        data class Raw(
            val unchanged: Boolean?,
            val v: Long?,
            val order: List<Long>?,
            val assigned: VpnEntriesBlock.Assigned?,
            val reconnect: String?,
            val quic: String?,
            val relays: List<VpnEntriesBlock.Companion.RawRelay>?,
            val relayForced: Boolean?,
            val directBlockedByNet: JsonElement?,
            val directBlocked: JsonElement?,
            val relayDead: JsonElement?,
            val relayDrain: JsonElement?,
        )

        /**
         * null при невалидном/пустом JSON — сырьё парсится в Raw (не в полную модель),
         * полный блок разбирается только в ветке unchanged=false.
         */
        fun parse(json: String?): VpnEntriesUpdate? {
            if (json.isNullOrBlank()) return null
            try {
                val element = JsonParser.parseString(json)
                if (!element.isJsonObject) return null
                val raw = gson.fromJson(element, Raw::class.java) ?: return null
                // For example, " NOW " becomes "now", while a blank or missing value becomes null.
                val reconnectRaw = raw.reconnect?.trim()?.lowercase()?.takeIf { it.isNotEmpty() }
                // An unrecognized value such as "later" is kept in reconnectUnknown, and reconnect
                // falls back to "next".
                val knownReconnect = reconnectRaw == null || reconnectRaw == RECONNECT_NOW || reconnectRaw == RECONNECT_NEXT
                // A missing or null unchanged counts as false, so the full block is parsed.
                val unchanged = raw.unchanged == true
                return VpnEntriesUpdate(
                    unchanged = unchanged,
                    v = raw.v,
                    order = raw.order,
                    assigned = raw.assigned,
                    reconnect = if (knownReconnect) reconnectRaw else RECONNECT_NEXT,
                    reconnectUnknown = if (knownReconnect) null else reconnectRaw,
                    block = if (unchanged) null else VpnEntriesBlock.parse(element),
                    quic = raw.quic?.trim()?.lowercase()?.takeIf { it.isNotEmpty() },
                    relays = VpnEntriesBlock.Companion.relaysFrom(raw.relays),
                    relayForced = raw.relayForced == true,
                    directBlockedByNet = VpnEntriesBlock.Companion.byNetFrom(raw.directBlockedByNet),
                    directBlocked = VpnEntriesBlock.Companion.directBlockedFrom(raw.directBlocked),
                    relayDead = VpnEntriesBlock.Companion.relayDeadFrom(raw.relayDead),
                    relayDrain = VpnEntriesBlock.Companion.relayDrainFrom(
                        raw.relayDrain,
                        VpnEntriesBlock.Companion.relaysFrom(raw.relays),
                    ),
                )
            } catch (e: Exception) {
                // Any exception during parsing or conversion yields null, the same result as blank
                // input.
                return null
            }
        }
    }
}
