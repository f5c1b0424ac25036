/*
 * Builds the telemetry fields for one relay connection attempt. put writes into the caller's extra
 * map: the relay id and address, the phase chosen by phase(), the phase timings from phaseMs(),
 * scrubbed error text and the entry probe result. Both phase() and phaseMs() read the outcome
 * string first and fall back to the attempt log snapshot and the probe.
 */
package com.dalrinia.vpn.handler

/**
 * Поля телеметрии попытки подключения к relay: фаза, на которой она остановилась, замеры фаз,
 * текст ошибки с замаскированными адресами и результат проверки входа.
 */
object RelayTelemetry {
    private val IPV4 = Regex("(?<![\\w.])\\d{1,3}(?:\\.\\d{1,3}){3}(?![\\w.])")
    private val IPV6 = Regex("(?<![\\w:.])(?:[0-9a-fA-F]{0,4}:){2,7}[0-9a-fA-F]{0,4}(?![\\w:])")
    private val USERINFO = Regex("://[^/\\s@]+@")
    private val HOSTNAME = Regex("(?<![\\w.-])(?:[a-zA-Z0-9-]+\\.)+[a-zA-Z]{2,}(?![\\w-])")

    const val OK = "ok"
    const val AUTH = "auth"
    const val TT_HANDSHAKE = "tt_handshake"
    const val FIRST_BYTE = "first_byte"
    const val TLS = "tls"
    const val RELAY_TCP = "relay_tcp"

    /**
     * Returns null unless the step has both probeOk and entryId; ms and err are added only when
     * present.
     */
    fun entryProbe(step: ConnectSeries.Step?): Map<String, Any?>? {
        val probeOk = step?.probeOk ?: return null
        val entryId = step.entryId ?: return null
        return buildMap<String, Any?> {
            put("entryId", entryId)
            put("ok", probeOk)
            step.probeMs?.let { put("ms", it) }
            step.probeErr?.let { put("err", it) }
        }
    }

    private val SUCCESS = setOf("success", "usable")

    data class Probe(
        val failedAt: String?,
        val tcpMs: Long?,
        val tlsMs: Long?,
        val err: String? = null,
    )

    /**
     * The order of the checks matters. Success outcomes win, and any outcome other than "failed"
     * gives no phase unless it is "no_traffic". For a failure, auth beats connected, and without a
     * probe the phase stays unknown.
     */
    fun phase(
        outcome: String,
        snapshot: RelayAttemptLog.Snapshot?,
        probe: Probe?,
    ): String? =
        when {
            outcome in SUCCESS -> OK
            outcome == "no_traffic" -> FIRST_BYTE
            outcome != "failed" -> null
            snapshot?.auth == true -> AUTH
            snapshot?.connected == true -> FIRST_BYTE
            probe == null -> null
            else -> probe.failedAt ?: TT_HANDSHAKE
        }

    fun phaseMs(
        outcome: String,
        snapshot: RelayAttemptLog.Snapshot?,
        tlsMs: Int?,
        probe: Probe?,
        firstByteMs: Long?,
    ): Map<String, Long> =
        mutableMapOf<String, Long>().apply {
            // Probe timings take precedence; the tlsMs argument is used only when there is no
            // probe and the snapshot shows a connection.
            if (probe != null) {
                probe.tcpMs?.let { put(RELAY_TCP, it) }
                probe.tlsMs?.let { put(TLS, it) }
            } else if (snapshot?.connected == true) {
                tlsMs?.let { put(TLS, it.toLong()) }
            }
            snapshot?.handshakeMs?.takeIf { snapshot.connected }?.let { put(TT_HANDSHAKE, it) }
            // First-byte time is reported only for the "usable" outcome.
            if (outcome == "usable") firstByteMs?.let { put(FIRST_BYTE, it) }
        }

    fun put(
        extra: MutableMap<String, Any?>,
        relay: VpnEntriesBlock.Relay,
        outcome: String,
        tlsMs: Int?,
        probe: Probe?,
        snapshot: RelayAttemptLog.Snapshot?,
        step: ConnectSeries.Step?,
        host: String? = null,
    ) {
        relay.id?.let { extra["relayId"] = it.toLong() }
        extra["relayAddr"] = relay.addr
        val phase = phase(outcome, snapshot, probe)
        if (phase != null) extra["relayPhase"] = phase

        // Reads trafficCheckMs from extra, so the caller must put it there before calling put to
        // get the first_byte timing.
        val firstByteMs = extra["trafficCheckMs"] as? Number
        val phaseMs = phaseMs(outcome, snapshot, tlsMs, probe, firstByteMs?.toLong())
        if (phaseMs.isNotEmpty()) extra["phaseMs"] = phaseMs

        if (phase != OK) {
            // Snapshot errors win over the probe error. A probe error is prefixed with its phase,
            // for example "tls: reset".
            val raw = snapshot?.errors ?: probe?.err?.let { "${probe.failedAt ?: TT_HANDSHAKE}: $it" }
            raw?.let { extra["errorText"] = scrub(it, relay.addr, host) }
        }
        entryProbe(step)?.let { extra["entryProbe"] = it }
    }

    // Убирает учётные данные из URL и маскирует IP и имена хостов, кроме адреса relay и переданного host.
    fun scrub(
        text: String,
        relayAddr: String,
        host: String? = null,
    ): String {
        val keepIp = EntryProbe.split(relayAddr)?.first as String?
        var out = USERINFO.replace(text, "://")
        out = IPV4.replace(out) { if (it.value.equals(keepIp, ignoreCase = true)) it.value else "<ip>" }
        out = IPV6.replace(out) { if (it.value.equals(keepIp, ignoreCase = true)) it.value else "<ip>" }
        // Hostnames are matched after the IPs are replaced, and "<ip>" has no dot to match. With
        // host null, every hostname is masked.
        out = HOSTNAME.replace(out) { if (it.value.equals(host, ignoreCase = true)) it.value else "<host>" }
        return out.take(RelayAttemptLog.ERROR_TEXT_MAX)
    }
}
