/*
 * Controls a TrustTunnel VPN session: it checks and sends start requests to TrustTunnelVpnService,
 * builds the TOML config text that it stores in MMKV, and sends stop requests to the service. A
 * start goes from startService or startServiceFromToggle into startContextService, which clears
 * stale markers, stops any session that still looks alive and starts the service. startCore then
 * registers ReceiveMessageHandler on the service and saves the config, and notifyStartSuccess or
 * notifyStartFailure posts the outcome. Shared state is the process-local currentState,
 * currentConfig and serviceControl, plus MMKV keys for the running marker, the state name and the
 * config. startCore, stopCore, both notify methods and the receiver do nothing until
 * serviceControl points at the service.
 */
package com.dalrinia.vpn.handler

import android.app.ActivityManager
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Binder
import android.os.Build
import android.util.Log
import androidx.core.content.ContextCompat
import app.core.ForegroundServiceHelper
import app.core.LogUtils
import app.core.ServiceControl
import app.core.ToastHelper
import app.core.VpnEntriesEmergency
import com.adguard.trusttunnel.VpnState
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.vpn.service.TrustTunnelVpnService
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.BypassSettingsResponse
import com.dalrinia.vpn.subscription.BypassSite
import com.dalrinia.vpn.subscription.BypassZone
import com.dalrinia.vpn.ui.VpnConsentGateActivity
import com.google.gson.Gson
import java.lang.ref.SoftReference
import java.net.Inet4Address
import java.net.InetAddress
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A singleton, so the state fields below are shared by every caller in the process; other
 * processes see only what is written to MMKV.
 */
object TrustTunnelServiceManager {
    private const val TAG = "TrustTunnelManager"
    /**
     * Running marker and last state name are persisted in MMKV so they can be
     * read outside the process that wrote them.
     */
    private const val VPN_RUNNING_KEY = "tt_vpn_was_running"
    private const val VPN_STATE_NAME_KEY = "tt_vpn_state_name"
    /**
     * When false, `has_ipv6` is always written as false and only the IPv4 route
     * is included; when true it follows `flow == "ipv6"` of the profile.
     */
    private const val NATIVE_IPV6_TUNNEL_SUPPORTED = true
    /**
     * One receiver instance is registered in startCore and unregistered in stopCore, so the same
     * object must be passed to both calls.
     */
    private val mMsgReceive = ReceiveMessageHandler()
    /**
     * Set only after registerReceiver succeeds and cleared in stopCore, so unregisterReceiver runs
     * at most once per registration.
     */
    @Volatile
    private var receiverRegistered: Boolean = false

    /**
     * Process-local state; the state getter falls back to MMKV only while this stays DISCONNECTED.
     */
    @Volatile
    private var currentState: VpnState = VpnState.DISCONNECTED

    /**
     * Held softly, so the garbage collector may clear it and make every getService call return
     * null; stopServiceAndWait, startContextService and resetState also set it to null.
     */
    var serviceControl: SoftReference<ServiceControl?>? = null

    /**
     * Start debounce: guards against two start requests for the same profile
     * in quick succession.
     */
    @Volatile
    private var lastStartDispatchAt: Long = 0L

    /**
     * Paired with lastStartDispatchAt: a start counts as a duplicate only when the selected guid
     * equals this value.
     */
    @Volatile
    private var lastStartGuid: String? = null
    /**
     * Window for isDuplicateStart; for example, a second start 1500 ms after the first for the
     * same guid is dropped, but one at 2000 ms goes ahead.
     */
    private const val DUPLICATE_START_WINDOW_MS = 2000L

    /**
     * States in which the tunnel counts as running, including waiting for the
     * network to come back.
     */
    private val RUNNING_STATES: Set<VpnState> = setOf(
        VpnState.CONNECTED,
        VpnState.CONNECTING,
        VpnState.RECOVERING,
        VpnState.WAITING_RECOVERY,
        VpnState.WAITING_FOR_NETWORK,
    )

    /** Profile of the current or last started session. */
    private var currentConfig: ProfileItem? = null

    /**
     * Empty string when no session has been started or after resetState.
     */
    val runningServerName: String
        get() = currentConfig?.remarks ?: ""

    val runningServerHost: String?
        get() = currentConfig?.server

    /**
     * Goes through the state getter, so in a process where currentState was never set this follows
     * the persisted MMKV marker.
     */
    fun isRunning(): Boolean {
        return state in RUNNING_STATES
    }

    val state: VpnState
        get() {
            // A state set in this process takes priority over anything persisted.
            if (currentState != VpnState.DISCONNECTED) return currentState
            // With no running marker stored, a DISCONNECTED local state is taken as final.
            if (!MmkvManager.decodeSettingsBool(VPN_RUNNING_KEY)) return VpnState.DISCONNECTED
            val name = MmkvManager.decodeSettingsString(VPN_STATE_NAME_KEY)
            // Matches the stored name against the enum; for example, "CONNECTING" gives
            // CONNECTING, while a missing or unknown name gives CONNECTED because the marker says
            // the tunnel runs.
            return VpnState.entries.firstOrNull { it.name == name } ?: VpnState.CONNECTED
        }

    /**
     * Stores only the state name; this object reads and clears VPN_RUNNING_KEY but never sets it
     * to true.
     */
    fun updateState(state: VpnState) {
        currentState = state
        // A failed MMKV write is ignored, so the in-memory state is updated even when persistence
        // fails.
        try { MmkvManager.encodeSettings(VPN_STATE_NAME_KEY, state.name) } catch (_: Exception) {}
    }

    // Escapes backslashes, quotes and line breaks for a TOML basic string.
    private fun escapeToml(value: String): String = value.replace("\\", "\\\\").replace("\"", "\\\"")
        .replace("\n", "\\n").replace("\r", "\\r")

    /**
     * Returns null when the profile has no server or the hostname cannot be resolved, and callers
     * treat null as a failed build.
     */
    private fun generateTrustTunnelConfig(config: ProfileItem): String? {
        val server = config.server ?: return null
        // The port is used only when the address comes from DNS below; addresses from the entry
        // store are used as they are.
        val port = config.serverPort ?: "8444"
        val isIP = server.contains(':') || server.all { it.isDigit() || it == '.' }
        // TLS SNI: the profile's own value unless missing or the old placeholder,
        // then the server hostname, and for IP servers the default endpoint name.
        val sni = config.sni?.takeIf { it.isNotEmpty() && it != "vpn.legacy.example" }
            ?: if (server.isNotEmpty() && !isIP) server else "tt.endpoint.example"

        // Entry lookups run only for hostnames; for IP servers entryStore is null, so
        // skip_verification falls back to the profile's insecure flag.
        val entryStore = if (!isIP) VpnEntriesStore.INSTANCE.current() else null
        // Uses the store's addresses with relays, or the emergency lookup when there is no store
        // or it returns null; a non-null list is then passed through EntryAddressPin.forAttempt
        // for this hostname.
        val knownEntries = if (!isIP) (entryStore?.addressesWithRelays(server) ?: VpnEntriesEmergency.INSTANCE.findAddresses(server, entryStore) as List<String>?)?.let { EntryAddressPin.forAttempt(server, it) } else null
        val vpnAddresses: List<String> = knownEntries ?: run {
            val ip = resolveHostToIp(server) ?: run {
                Log.e(TAG, "Failed to resolve hostname: $server")
                // Returns from generateTrustTunnelConfig itself, not just from the run block, so
                // no config is built.
                return null
            }
            listOf("${ip}:$port")
        }
        val hasIPv6 = if (NATIVE_IPV6_TUNNEL_SUPPORTED) config.flow == "ipv6" else false

        val config_toml = buildString {
            appendLine("# Logging level [info, debug, trace]")
            appendLine("loglevel = \"debug\"")
            appendLine()
            appendLine("# VPN mode: general or selective")
            appendLine("vpn_mode = \"general\"")
            appendLine()
            appendLine("# Kill switch - block traffic if VPN disconnects")
            // Written straight from the stored setting, so a missing key writes the MMKV default.
            appendLine("killswitch_enabled = ${MmkvManager.decodeSettingsBool("pref_kill_switch_enabled")}")
            appendLine()
            appendLine("# Post-quantum cryptography")
            appendLine("post_quantum_group_enabled = false")
            appendLine()
            appendLine("# Exclusions - domains/IPs to bypass VPN")

            // An empty list writes an empty array, and the early-ack flag on the next lines is
            // true only when at least one exclusion exists.
            val bypassExclusions = getBypassExclusions()
            if (bypassExclusions.isNotEmpty()) {
                val exclusionsList = bypassExclusions.joinToString(", ") { "\"$it\"" }
                appendLine("exclusions = [$exclusionsList]")
            } else {
                appendLine("exclusions = []")
            }
            appendLine("exclusions_tcp_early_ack_enabled = ${bypassExclusions.isNotEmpty()}")
            appendLine()
            appendLine("# DNS upstreams")
            // A personal subscription with protection DNS replaces the normal upstreams; the
            // fallback list is written only when it is not empty.
            val personalDns = if (ProtectionDns.isPersonalSubscription(config.subscriptionId)) ProtectionDns.current() else null
            if (personalDns != null) {
                appendLine("dns_upstreams = [${ProtectionDns.toTomlList(personalDns.primary)}]")
                if (personalDns.fallback.isNotEmpty()) {
                    appendLine("dns_fallback_upstreams = [${ProtectionDns.toTomlList(personalDns.fallback)}]")
                }
            } else {
                val dnsUpstreams = getDnsUpstreams(config)
                appendLine("dns_upstreams = [$dnsUpstreams]")
            }
            appendLine()
            appendLine("[endpoint]")
            // escapeToml replaces backslashes before quotes, so the value a"b\c becomes a\"b\\c
            // and the backslash added for the quote is not doubled again.
            appendLine("hostname = \"${escapeToml(sni)}\"")
            appendLine("addresses = [${vpnAddresses.joinToString(", ") { "\"$it\"" }}]")
            appendLine("has_ipv6 = $hasIPv6")
            // Credentials are free text and are escaped like the hostname and the protocol; the
            // other string fields are written as they are.
            appendLine("username = \"${escapeToml(config.username ?: "")}\"")
            appendLine("password = \"${escapeToml(config.password ?: "")}\"")
            appendLine("client_random = \"\"")
            // The entry store decides verification from the final address list and the profile's
            // insecure flag; without a store only the flag is used.
            appendLine("skip_verification = ${entryStore?.skipVerificationFor(vpnAddresses, config.insecure == true) ?: (config.insecure == true)}")
            appendLine("certificate = \"\"")
            appendLine("upstream_protocol = \"${escapeToml(config.network ?: "http2")}\"")
            appendLine("upstream_fallback_protocol = \"\"")
            appendLine("anti_dpi = ${config.headerType == "anti_dpi"}")
            appendLine()
            appendLine("[listener]")
            appendLine()
            appendLine("[listener.tun]")
            // Adds the IPv6 default route only when has_ipv6 is true, so with an IPv4-only profile
            // IPv6 traffic is not routed into the tunnel.
            if (hasIPv6) {
                appendLine("included_routes = [\"0.0.0.0/0\", \"::/0\"]")
            } else {
                appendLine("included_routes = [\"0.0.0.0/0\"]")
            }
            appendLine("excluded_routes = []")
            appendLine("mtu_size = ${SettingsManager.getVpnMtu()}")
        }

        return config_toml
    }

    /**
     * Builds the exclusions list from the cached bypass settings, zones and sites.
     */
    private fun getBypassExclusions(): List<String> {
        // Any failure while reading or parsing the caches is caught at the end, and the config is
        // then built with no exclusions.
        try {
            // A set, so a domain reached through a zone, a domain entry and a site is written only
            // once.
            val exclusions = mutableSetOf<String>()
            val settingsJson = MmkvManager.decodeSettingsString("bypass_settings_cache")
            if (settingsJson != null) {
                val settings = Gson().fromJson(settingsJson, BypassSettingsResponse::class.java)
                // When bypass is turned off, the zone, domain and site caches are not read at all.
                if (settings.enabled) {
                    // Allows only ASCII letters, digits, dots, hyphens and Cyrillic letters, so a
                    // TLD containing spaces or other symbols is logged and skipped.
                    val tldPattern = java.util.regex.Pattern.compile("^[a-zA-Z0-9.\\u0400-\\u04FF-]+$")

                    // Zone-based bypass: select zones by enrolled ID from full cache
                    val zones =
                        MmkvManager
                            .decodeSettingsString("bypass_zones_cache")
                            ?.let { json ->
                                val type = object : com.google.gson.reflect.TypeToken<List<BypassZone>>() {}.type
                                val parsed: List<BypassZone> = Gson().fromJson(json, type)
                                parsed
                            }.orEmpty()

                    for (zone in zones) {
                        // Only zones whose id is listed in the settings are used, even though the
                        // cache holds every zone.
                        if (zone.id in settings.zones) {
                            for (tld in zone.tlds.orEmpty()) {
                                // Quotes and backslashes are removed before the pattern check; for
                                // example "\"ru\"" becomes ru and is written as *.ru.
                                val cleanTld = tld.replace("\"", "").replace("\\", "")
                                if (tldPattern.matcher(cleanTld).matches()) {
                                    exclusions.add("*.$cleanTld")
                                } else {
                                    Log.w(TAG, "Skipping invalid TLD: $tld")
                                }
                            }
                        }
                    }

                    for (domain in settings.domains) {
                        // Each domain is added twice; for example site.org gives site.org and
                        // *.site.org, covering the domain and its subdomains.
                        exclusions.add(domain)
                        exclusions.add("*.$domain")
                    }
                    val serviceSites = settings.sites.orEmpty()
                    if (serviceSites.isNotEmpty()) {
                        val serviceCache = MmkvManager.decodeSettingsString("bypass_sites_cache")
                        // Without a cached site catalogue the selected sites add nothing.
                        if (serviceCache != null) {
                            val type = object : com.google.gson.reflect.TypeToken<List<BypassSite>>() {}.type
                            val catalogue = Gson().fromJson<List<BypassSite>?>(serviceCache, type).orEmpty()
                            exclusions += BypassSites.INSTANCE.exclusions(catalogue, serviceSites)
                        }
                    }
                }
            }

            return exclusions.toList()
        } catch (e: Exception) {
            Log.e(TAG, "Failed to read bypass exclusions", e)
            return emptyList()
        }
    }

    /**
     * Uses the user's DNS servers when any are set, quoting each one; otherwise a fixed list of
     * three TLS upstreams is returned.
     */
    private fun getDnsUpstreams(config: ProfileItem): String {
        val customDns = SettingsManager.getVpnDnsServers()

        if (customDns.isNotEmpty()) {
            return customDns.joinToString(", ") { "\"$it\"" }
        }

        return "\"tls://dns.adguard.com\", \"tls://one.one.one.one\", \"tls://dns.google\""
    }

    private fun getUpstreamType(config: ProfileItem): String {
        return when (config.configType) {
            EConfigType.TROJAN -> "trojan"
            EConfigType.VLESS -> "vless"
            EConfigType.VMESS -> "vmess"
            EConfigType.SHADOWSOCKS -> "shadowsocks"
            EConfigType.WIREGUARD -> "wireguard"
            EConfigType.SOCKS -> "socks5"
            EConfigType.HTTP -> "http"
            else -> "direct"
        }
    }

    /**
     * An input that already looks like dotted IPv4 is returned as it is, without any lookup.
     */
    private fun resolveHostToIp(hostname: String): String? {
        val ipv4Pattern = java.util.regex.Pattern.compile("^\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}$")
        if (ipv4Pattern.matcher(hostname).matches()) {
            return hostname
        }

        // Blocks the calling thread until the lookup on the IO dispatcher finishes or 5000 ms
        // pass, whichever comes first.
        return runBlocking {
            val lookup = CoroutineScope(Dispatchers.IO).async {
                try {
                    InetAddress.getAllByName(hostname).toList()
                } catch (e: Exception) {
                    Log.e(TAG, "DNS resolution failed for $hostname", e)
                    // A failed lookup gives an empty list, which makes the selection below return
                    // null.
                    emptyList<java.net.InetAddress>()
                }
            }
            val addresses = withTimeoutOrNull(5000) { lookup.await() }
            if (addresses == null) {
                Log.e(TAG, "DNS resolution for $hostname timed out")
                return@runBlocking null
            }
            // Prefer IPv4; an IPv6 address is written in brackets
            val resolved = addresses.firstOrNull { it is Inet4Address }?.hostAddress
                ?: addresses.firstOrNull()?.hostAddress?.let { "[$it]" }

            resolved
        }
    }

    /**
     * Regenerates and stores the config when the selected TrustTunnel profile
     * differs from the current one, or always when [force] is set.
     */
    fun rebuildConfigForSelectedIfChanged(force: Boolean = false): String? {
        // Returns null with no side effects when nothing is selected, the profile cannot be
        // decoded, or it is not a TrustTunnel profile.
        val guid = MmkvManager.selectServer ?: return null
        val selectedConfig = MmkvManager.decodeServerConfig(guid) ?: return null
        if (selectedConfig.configType != EConfigType.TRUSTTUNNEL) return null

        val activeConfig = currentConfig
        // Compares only server, port, username, password, SNI and flow; a change to any other
        // field, such as network or headerType, rebuilds only when force is set.
        val unchanged =
            !force &&
            activeConfig != null &&
            activeConfig.server == selectedConfig.server &&
            activeConfig.serverPort == selectedConfig.serverPort &&
            activeConfig.username == selectedConfig.username &&
            activeConfig.password == selectedConfig.password &&
            activeConfig.sni == selectedConfig.sni &&
            activeConfig.flow == selectedConfig.flow

        if (unchanged) {
            return null
        }

        // A build failure, whether an exception or null, leaves currentConfig and the stored
        // config untouched.
        val rebuilt = try {
            generateTrustTunnelConfig(selectedConfig)
        } catch (_: Exception) {
            null
        } ?: return null

        // currentConfig is updated only after a successful build, so the next comparison is made
        // against the profile that is actually saved.
        currentConfig = selectedConfig
        MmkvManager.encodeSettings("pref_trusttunnel_config", rebuilt)

        Log.w(
            TAG,
            "retry: selected profile changed ${activeConfig?.server} → ${selectedConfig.server} — rebuilt config",
        )
        return rebuilt
    }

    private fun getService(): Service? {
        return serviceControl?.get() as TrustTunnelVpnService?
    }

    fun startService(
        context: Context,
        guid: String? = null,
        caller: String = "unspecified",
    ): Boolean {
        // The guid is saved first, so the gate check, isDuplicateStart and startContextService all
        // read this profile as the selected one.
        if (guid != null) MmkvManager.selectServer = guid
        // For a bundled profile the gate can refuse the start; the UI is then told and
        // stuck-config recovery runs in the background while this call returns false at once.
        if (MmkvManager.isSelectedProfileBundled() && !ServiceChannelGate.mayRaise(caller)) {
            Log.w(TAG, "startService($caller): bundled profile + gate denied — not raising K3")
            ForegroundServiceHelper.postState(context, 32, "service_channel_denied")
            try {
                CoroutineScope(Dispatchers.IO).launch {
                    StuckConfigRecovery.recoverIfStuck(context.applicationContext, "gate_denied_$caller")
                }
                return false
            } catch (e: Exception) {
                Log.w(TAG, "recovery after gate denial failed to start: ${e.message}")
                return false
            }
        }

        // Without VPN consent nothing is dispatched, and the refusal goes to the UI through
        // postState.
        if (!VpnConsentGateActivity.hasVpnConsent(context)) {
            Log.w(TAG, "startService: VPN consent missing — refusing to start, telling the UI")
            ForegroundServiceHelper.postState(context, 32, "no_vpn_consent")
            return false
        }

        // true only means the checks here passed; startContextService can still return without
        // starting, for example on a duplicate request or a missing config.
        startContextService(context)
        return true
    }

    /**
     * Start requested from the connect toggle; shows a hint when no profile is selected.
     */
    fun startServiceFromToggle(context: Context): Boolean {
        // Checks the stored selection, because unlike startService no guid is passed in.
        if (MmkvManager.selectServer.isNullOrEmpty()) {
            ToastHelper.show(context, R.string.app_tile_first_use)
            return false
        }
        return startService(context, caller = "connect_button")
    }

    /**
     * Asks the service to stop; [reason] is sent along with the stop message.
     */
    fun stopService(context: Context, reason: String = "unspecified") {
        // Clearing the debounce lets a start for the same profile right after this stop go ahead
        // instead of being dropped as a duplicate.
        resetStartDebounce()
        ForegroundServiceHelper.dispatch(4, context, reason)
    }

    /**
     * Same as stopService, then waits up to [timeoutMs] for state to leave RUNNING_STATES.
     * Returns true if the state became non-running in time, false on timeout.
     */
    suspend fun stopServiceAndWait(context: Context, timeoutMs: Long = 3000L, source: String = "unspecified"): Boolean {
        resetStartDebounce()
        // Returns at once when nothing is running, without sending a stop.
        if (isRunning().not()) {
            return true
        }
        ForegroundServiceHelper.dispatch(4, context, source)
        try {
            // The stop is sent both as a message and as a direct stopService call, so the service
            // is asked to stop even if the message is not handled.
            context.stopService(Intent(context.applicationContext, TrustTunnelVpnService::class.java))
        } catch (e: Exception) {
            Log.e(TAG, "stopServiceAndWait: failed to stop service via intent", e)
        }
        val deadline = System.currentTimeMillis() + timeoutMs
        // Checks every 100 ms, so the default 3000 ms timeout allows about 30 checks.
        while (this.isRunning() && System.currentTimeMillis() < deadline) {
            delay(100)
        }
        val stopped = !this.isRunning()
        if (!stopped) {
            Log.w(TAG, "stopServiceAndWait: forcing state reset after timeout")
            // Only process-local fields are reset; if the MMKV running marker is still set, the
            // state getter keeps reporting the stored state.
            currentState = VpnState.DISCONNECTED
            serviceControl = null
        }
        return stopped
    }

    fun stopCore(): Boolean {
        // Without a live service reference nothing is reset and false is returned.
        val context: Context = getService() ?: return false

        // The local state is set before the receiver is removed, so isRunning already reads false
        // while the rest of the teardown runs.
        currentState = VpnState.DISCONNECTED
        ForegroundServiceHelper.postState(context, 41, "")
        NotificationManager.cancelNotification()

        if (receiverRegistered) {
            try {
                context.unregisterReceiver(mMsgReceive)
            } catch (e: Exception) {
                Log.w(TAG, "Broadcast receiver already gone: ${e.javaClass.simpleName}(${e.message})")
            }
            receiverRegistered = false
        }

        return true
    }

    private fun startContextService(context: Context) {
        // Runs before any stop or wait, so a repeated tap within the window does not tear down the
        // session that was just started.
        if (isDuplicateStart()) return
        // Clear a stale running marker when no daemon process exists.
        if (MmkvManager.decodeSettingsBool(VPN_RUNNING_KEY) && !isDaemonProcessAlive(context)) {
            Log.w(TAG, "startContextService: stale tt_vpn_was_running with no daemon process — clearing")
            MmkvManager.encodeSettings(VPN_RUNNING_KEY, false)
            MmkvManager.encodeSettings("tt_vpn_connected", false)
        }

        // If TrustTunnel still appears to be running (MMKV marker or local state), stop it first
        val wasRunning = MmkvManager.decodeSettingsBool(VPN_RUNNING_KEY)
        // Either the persisted marker or the local state is enough to trigger a stop first.
        if (wasRunning || isRunning()) {
            Log.w(TAG, "TrustTunnel appears to be running (mmkv=$wasRunning, local=${isRunning()}), stopping first")
            ForegroundServiceHelper.dispatch(4, context, "reconnect")
            try {
                context.stopService(Intent(context.applicationContext, TrustTunnelVpnService::class.java))
            } catch (e: Exception) {
                Log.e(TAG, "Failed to stop TrustTunnel via intent", e)
            }
            // Wait for TrustTunnel to actually stop instead of fixed delay
            val waitStart = System.currentTimeMillis()
            // Blocks the calling thread for up to 3000 ms, checking every 100 ms whether the
            // marker has been cleared.
            while (MmkvManager.decodeSettingsBool(VPN_RUNNING_KEY)
                && System.currentTimeMillis() - waitStart < 3000
            ) {
                try { Thread.sleep(100) } catch (_: InterruptedException) { break }
            }
            // After the timeout the marker is cleared here so the new session does not start out
            // looking already running.
            if (MmkvManager.decodeSettingsBool(VPN_RUNNING_KEY)) {
                Log.w(TAG, "TrustTunnel did not stop in time, forcing MMKV state")
                MmkvManager.encodeSettings(VPN_RUNNING_KEY, false)
            }
            // A fixed extra pause after the stop; with the wait above this can block for about 3.5
            // seconds in total.
            try { Thread.sleep(500) } catch (_: InterruptedException) {}
        }
        // Force stuck state to DISCONNECTED before starting
        if (currentState != VpnState.DISCONNECTED) {
            Log.w(TAG, "Forcing state reset before start, was: ${currentState.name}")
            // Dropping serviceControl too means that startCore, the notify methods and the
            // receiver do nothing until a new reference is set.
            currentState = VpnState.DISCONNECTED
            serviceControl = null
        }

        val guid = MmkvManager.selectServer
        if (guid.isNullOrEmpty()) {
            Log.w(TAG, "No server selected")
            ForegroundServiceHelper.postState(context, 32, "no_server")
            return
        }

        // A guid with no decodable profile is reported as invalid_config, separately from the
        // no_server case.
        val config = MmkvManager.decodeServerConfig(guid)
        if (config == null) {
            Log.w(TAG, "Config is null for guid=$guid")
            ForegroundServiceHelper.postState(context, 32, "invalid_config")
            return
        }

        // Set before the service starts, so runningServerName is available while the tunnel is
        // still connecting.
        currentConfig = config
        val intent = Intent(context.applicationContext, TrustTunnelVpnService::class.java)
        intent.putExtra("start_timestamp_ms", System.currentTimeMillis())
        // The time and guid are recorded just before dispatch and are what isDuplicateStart
        // compares against.
        lastStartDispatchAt = System.currentTimeMillis()
        lastStartGuid = guid
        // From API 26 a background start of this service must go through startForegroundService.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.N_MR1) {
            context.startForegroundService(intent)
        } else {
            context.startService(intent)
        }
    }

    fun startCore(): Boolean {
        // Needs serviceControl to point at the live service, because the receiver is registered on
        // that service's context.
        val service = getService() ?: return false
        val guid = MmkvManager.selectServer ?: run {
            return false
        }
        val config = MmkvManager.decodeServerConfig(guid) ?: run {
            return false
        }

        // Register for VPN service communication
        val filter = IntentFilter("com.dalrinia.vpn.site.action.service").apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_USER_PRESENT)
        }

        try {
            ContextCompat.registerReceiver(
                service,
                mMsgReceive,
                filter,
                4 // RECEIVER_NOT_EXPORTED
            )
            // Set only on success; on failure the method returns false before any config is
            // written.
            receiverRegistered = true
        } catch (e: Exception) {
            Log.e(TAG, "Failed to register broadcast receiver", e)
            return false
        }

        try {
            // A failed cache load is only logged and does not stop the start.
            VpnLocationStore.loadFromCache()
        } catch (e: Exception) {
            Log.w(TAG, "VpnLocationStore.loadFromCache failed", e)
        }

        // Set before the build, so currentConfig names this profile even if generation fails
        // below.
        currentConfig = config

        // Generate config file
        val configContent = generateTrustTunnelConfig(config)
        if (configContent == null) {
            Log.e(TAG, "Failed to generate TrustTunnel config")
            return false
        }

        // Log key values of the generated config
        val antiDpi = configContent.lineSequence()
            .firstOrNull { it.trim().startsWith("anti_dpi ") || it.trim().startsWith("anti_dpi=") }
            ?.substringAfter('=')?.trim()?.trim('"') ?: "?"
        val addresses = configContent.lineSequence()
            .firstOrNull { it.trim().startsWith("addresses ") || it.trim().startsWith("addresses=") }
            ?.substringAfter('=')?.trim()?.trim('"') ?: "?"
        val upstreamProtocol = configContent.lineSequence()
            .firstOrNull { it.trim().startsWith("upstream_protocol ") || it.trim().startsWith("upstream_protocol=") }
            ?.substringAfter('=')?.trim()?.trim('"') ?: "?"
        Log.w(TAG, "TT config built: anti_dpi=$antiDpi addresses=$addresses upstream_protocol=$upstreamProtocol")

        // Save config to MMKV
        MmkvManager.encodeSettings("pref_trusttunnel_config", configContent)

        return true
    }

    /**
     * True when the :TrustTunnelDaemon process is listed among the app's running processes.
     */
    fun isDaemonProcessAlive(context: Context): Boolean {
        // Looks for a process named after the package with the :TrustTunnelDaemon suffix.
        return try {
            val am = context.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
            am?.runningAppProcesses?.any {
                it.processName == "${context.packageName}:TrustTunnelDaemon"
            } ?: true
        } catch (_: Exception) {
            // If we cannot check, assume alive
            true
        }
    }

    /** True when the selected profile was already dispatched within the debounce window. */
    fun isDuplicateStart(): Boolean {
        val now = System.currentTimeMillis()
        val guid = MmkvManager.selectServer
        // The time range starts at 0, so if the clock moves backward and the difference is
        // negative, the start is not treated as a duplicate; after resetStartDebounce
        // lastStartGuid is null and no guid can match.
        if (guid != null && guid == lastStartGuid && now - lastStartDispatchAt in 0 until DUPLICATE_START_WINDOW_MS) {
            Log.w(TAG, "duplicate start within ${now - lastStartDispatchAt}ms — ignored")
            return true
        }
        return false
    }

    /**
     * Clears the start debounce so the next start is not treated as a duplicate.
     */
    fun resetStartDebounce() {
        // Zero time together with a null guid makes the next isDuplicateStart check false.
        lastStartDispatchAt = 0L
        lastStartGuid = null
    }

    /**
     * Reset process-local runtime fields only.
     */
    fun resetState() {
        // Does not touch MMKV, so a persisted running marker can still make the state getter
        // report a running state.
        currentState = VpnState.DISCONNECTED
        serviceControl = null
        currentConfig = null
    }

    fun notifyStartSuccess() {
        // Does nothing without a live service reference, so no state is posted and no notification
        // is shown.
        val service = getService() ?: return
        ForegroundServiceHelper.postState(service, 31, "")

        // Show notification
        NotificationManager.showNotification(currentConfig)
    }

    fun notifyStartFailure(reason: String) {
        val service = getService() ?: return
        // ForeignVpn.tellIfToggleKeptSlot runs before the failure state is posted to the UI.
        ForeignVpn.tellIfToggleKeptSlot(service)
        ForegroundServiceHelper.postState(service, 32, reason)
    }

    /**
     * Receive message from UI and TrustTunnelVpnService
     */
    class ReceiveMessageHandler : BroadcastReceiver() {
        override fun onReceive(ctx: Context?, intent: Intent?) {
            // Every message is dropped while no service reference is held, including the screen
            // events.
            val service = serviceControl?.get() as TrustTunnelVpnService? ?: return
            // A missing key reads as 0, which matches no branch, so only the screen handling below
            // runs.
            when (intent?.getIntExtra("key", 0)) {
                1 -> {
                    // Answers a status query with one of two codes, chosen by isRunning.
                    if (isRunning()) {
                        ForegroundServiceHelper.postState(service, 11, "")
                    } else {
                        ForegroundServiceHelper.postState(service, 12, "")
                    }
                }

                4 -> {
                    Log.w(
                        TAG,
                        "Stop Service (broadcast) pkg=${ctx?.packageName} myPid=${android.os.Process.myPid()} callingUid=${Binder.getCallingUid()}"
                    )
                    // A user stop also records that the user turned the VPN off; otherwise the
                    // reason comes from the content extra, and a blank or missing reason becomes
                    // unspecified.
                    var reason = if (intent?.getBooleanExtra("asmo_user_stop", false) == true) {
                        UserVpnIntent.markDisabledByUser()
                        "user_switched_off"
                    } else {
                        val content = intent?.getSerializableExtra("content")
                            as? String
                        if (content.isNullOrBlank()) "unspecified" else content
                    }
                    service.stopTrustTunnel(reason, synchronous = true)
                }

                5 -> {
                    // In the service process, the reconnect is handed to a worker, waiting up to 3
                    // seconds for the enqueue, and the tunnel is then stopped; a worker that is
                    // not confirmed is only logged.
                    if (ApiService.processSource == "service") {
                        try {
                            ConnectTriggerHint.INSTANCE.set("reconnect")
                            ReconnectWorker.enqueue(service).result
                                .get(3, java.util.concurrent.TimeUnit.SECONDS)
                        } catch (e: Exception) {
                            LogUtils.error(
                                e,
                                "restart: worker enqueue not confirmed: ",
                                TAG
                            )
                        }
                        service.stopTrustTunnel("reconnect", synchronous = true)
                        // Returns here, so the screen handling below does not run for a restart
                        // message in the service process.
                        return
                    } else {
                        service.stopTrustTunnel("reconnect", synchronous = true)
                        // Re-trigger start after a short grace period.
                        val pending = goAsync()
                        CoroutineScope(Dispatchers.IO).launch {
                            try {
                                delay(500)
                                // The delay lets the synchronous stop settle; startService then
                                // runs its checks again with the profile that is currently
                                // selected.
                                startService(service)
                            } finally {
                                pending.finish()
                            }
                        }
                    }
                }
            }

            //  监控屏幕 , 操作通知
            when (intent?.action) {
                // The second when runs for every message the receiver accepts, after the key
                // handling, and depends only on the intent action.
                Intent.ACTION_SCREEN_OFF -> {
                    NotificationManager.stopSpeedNotification(currentConfig)
                }

                Intent.ACTION_SCREEN_ON -> {
                    NotificationManager.startSpeedNotification(currentConfig)
                }
            }
        }
    }
}
