package com.dalrinia.vpn.handler

import android.content.Context
import android.graphics.Bitmap
import android.text.TextUtils
import android.util.Log
import android.util.Patterns
import android.webkit.URLUtil
import app.core.HttpProbe
import app.core.LogFormatter
import app.core.QRCodeDecoder
import app.core.SubscriptionExpiredException
import app.core.Utils
import com.dalrinia.transport.dto.EConfigType
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.fmt.CustomFmt
import com.dalrinia.vpn.fmt.Hysteria2Fmt
import com.dalrinia.vpn.fmt.ShadowsocksFmt
import com.dalrinia.vpn.fmt.SocksFmt
import com.dalrinia.vpn.fmt.TrojanFmt
import com.dalrinia.vpn.fmt.TrustTunnelFmt
import com.dalrinia.vpn.fmt.VlessFmt
import com.dalrinia.vpn.fmt.VmessFmt
import com.dalrinia.vpn.fmt.WireguardFmt
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.util.JsonUtil
import java.net.ConnectException
import java.net.IDN
import java.net.URI
import java.net.URL
import java.net.UnknownHostException
import java.util.regex.Pattern

object AngConfigManager {

    /**
     * Negative so callers can tell it apart from a config count.
     */
    const val SUBSCRIPTION_EXPIRED_RESULT = -403

    data class ImportResult(
        val configCount: Int,
        val subscriptionCount: Int,
        val firstGuid: String?,
        val firstSubscriptionId: String?,
    )

    /**
     * Imports profile share links (e.g. vmess://, vless://) into the given subscription
     * while holding the config import lock.
     * @return The number of configs parsed.
     */
    fun importProfileLine(subId: String, line: String): Int {
        /**
         * The same lock name guards updateConfigViaSub, so a line import and a subscription update
         * never run at once across processes.
         */
        return ProcessFileLock.withLock("config_import") {
            parseBatchConfig(line, subId, false).first
        }
    }

    /**
     * Re-provision: delete all existing configs and subscriptions,
     * then create a single fresh subscription from [url] and pull configs.
     */
    fun reprovisionImport(url: String): Int {
        // 1. Remove everything
        MmkvManager.removeAllServer()
        // Every subscription is removed, so the new one is the only subscription fetched in step
        // 3.
        for ((subId, _) in MmkvManager.decodeSubscriptions()) {
            MmkvManager.removeSubscription(subId)
        }

        // 2. Create the subscription, named after the URL fragment if present.
        val profileName = try {
            val fragment = URI(url).fragment
            if (fragment.isNullOrBlank()) DistributionConfig.INSTANCE.subscriptionDisplayName else fragment
        } catch (_: Exception) {
            DistributionConfig.INSTANCE.subscriptionDisplayName
        }
        val subItem = SubscriptionItem(
            remarks = profileName,
            url = url,
            enabled = true,
            allowInsecureUrl = true,
            isProtected = true,
        )
        MmkvManager.encodeSubscription(Utils.getUuid(), subItem)

        // 3. Pull configs from the new subscription
        val result = updateConfigViaSubAll()

        // 4. Select a server, preferring one that does not belong to a bundled subscription.
        if (result > 0) {
            val serverList = MmkvManager.decodeServerList()
            // A config without a subscription id counts as non-bundled; one that fails to decode
            // is skipped.
            val firstNonBundled = serverList.firstOrNull { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                val subId = cfg.subscriptionId ?: return@firstOrNull true
                val subUrl = MmkvManager.decodeSubscription(subId)?.url ?: ""
                !BundledConfigs.isBundledUri(subUrl)
            }
            // Falls back to the first server even if it belongs to a bundled subscription.
            val pick = firstNonBundled ?: serverList.firstOrNull()
            if (pick != null) {
                MmkvManager.setSelectServer(pick)
            }
        }
        return result
    }

    /**
     * Shares the configuration of the given server to the clipboard.
     * @param context The context from which the method is called.
     * @param guid The GUID of the server whose configuration is to be shared.
     * @return An integer result code, 0 for success, -1 for failure.
     */
    fun share2Clipboard(context: Context, guid: String): Int {
        try {
            val conf = shareConfig(guid)
            // Empty for configs that are missing, non-shareable or failed to convert.
            if (TextUtils.isEmpty(conf)) {
                return -1
            }

            Utils.setClipboard(context, conf)
            return 0
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to share config to clipboard", e)
            return -1
        }
    }

    /**
     * Shares a batch of non-custom configurations to the clipboard.
     * @param context The context from which the method is called.
     * @param serverList The list of GUIDs of servers to be shared.
     * @return The number of shared configurations, or -1 for failure.
     */
    fun shareNonCustomConfigsToClipboard(context: Context, serverList: List<String>): Int {
        try {
            val sb = StringBuilder()
            for (guid in serverList) {
                val url = shareConfig(guid)
                if (TextUtils.isEmpty(url)) {
                    continue
                }
                sb.appendLine(url)
            }
            if (sb.isNotEmpty()) {
                Utils.setClipboard(context, sb.toString())
            }
            // appendLine leaves a trailing newline, so lines() yields one extra empty element:
            // three shared configs give "a\nb\nc\n", four lines, result 3. An empty builder gives
            // one empty line, result 0.
            return sb.lines().count() - 1
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to share non-custom configs to clipboard", e)
            return -1
        }
    }

    /**
     * Shares the configuration of the given server as a QR code.
     * @param guid The GUID of the server whose configuration is to be shared.
     * @return A Bitmap representing the QR code, or null if sharing failed.
     */
    fun share2QRCode(guid: String): Bitmap? {
        try {
            val conf = shareConfig(guid)
            if (TextUtils.isEmpty(conf)) {
                return null
            }
            return QRCodeDecoder.createQRCode(conf)
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to share config as QR code", e)
            return null
        }
    }

    /**
     * Performs batch import of configurations from a string.
     * Tries to parse the decoded content first, then the raw content as individual configs.
     * Also handles subscription URLs found within the server string.
     *
     * @param server The configuration string to be imported.
     * @param subid The subscription ID for the imported configurations.
     * @param append Whether to append to the existing list or replace it.
     * @return Detailed import result for the first parsed config and subscription.
     */
    fun importBatchConfig(server: String?, subid: String, append: Boolean): ImportResult {
        // Decoded content is tried first; the raw text is parsed only when decoding yields no
        // config.
        var (count, firstGuid) = parseBatchConfig(Utils.decode(server), subid, append)
        if (count <= 0) {
            val pair = parseBatchConfig(server, subid, append)
            count = pair.first
            firstGuid = pair.second
        }

        // If no configs were found, try parsing as a custom configuration.
        if (count <= 0) {
            // Custom parsing runs only when no share link was found in either form.
            count = parseCustomConfigServer(server, subid)
        }

        // Also parse subscription URLs, first as plain text, then decoded.
        var (subscriptionCount, subscriptionIds) = parseBatchSubscription(server)
        if (subscriptionCount <= 0) {
            val countSubEncode = parseBatchSubscription(Utils.decode(server))
            subscriptionCount = countSubEncode.first
            subscriptionIds = countSubEncode.second
        }
        if (subscriptionIds.isNotEmpty()) {
            // Each newly added subscription is fetched right away, taking the config import lock
            // per subscription.
            subscriptionIds.forEach { id ->
                MmkvManager.decodeSubscription(id)?.let { item ->
                    updateConfigViaSub(Pair(id, item))
                }
            }
        }
        return ImportResult(
            configCount = count,
            subscriptionCount = subscriptionCount,
            firstGuid = firstGuid,
            firstSubscriptionId = subscriptionIds.firstOrNull()
        )
    }

    private fun parseBatchConfig(servers: String?, subid: String, append: Boolean): Pair<Int, String?> {
        try {
            if (servers == null) {
                return Pair(0, null)
            }
            // Only a replacing import needs the selected config, because parseConfig re-selects
            // its replacement by server and port.
            val context = if (!TextUtils.isEmpty(subid) && !append) {
                val currentServer = MmkvManager.decodeServerConfig(MmkvManager.getSelectServer() ?: "")
                if (currentServer?.subscriptionId == subid) currentServer else null
            } else {
                null
            }

            val subItem = MmkvManager.decodeSubscription(subid)
            var count = 0

            // Collect successfully-parsed GUIDs; if nothing was parsed, existing configs are kept.
            val parsedGuids = mutableListOf<String>()

            // Exact duplicate lines are dropped, then lines are parsed bottom to top; blank lines
            // give null in parseConfig and are not counted.
            servers.lines().distinct().reversed().forEach { str ->
                val guid = parseConfig(str, subid, subItem, context)
                if (guid != null) {
                    count++
                    parsedGuids.add(guid)
                }
            }

            // Old configs of the subscription are removed only after at least one new config was
            // stored, and the call receives the new GUIDs; a failed or empty fetch never wipes the
            // subscription.
            if (!append && count > 0) {
                MmkvManager.removeServerViaSubid(subid, parsedGuids)
            } else if (!append && count == 0) {
                Log.w("com.dalrinia.vpn.site", "parseBatchConfig: 0 new configs parsed for subid=$subid, keeping existing configs")
            }
            return Pair(count, parsedGuids.firstOrNull())
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to parse batch config", e)
            return Pair(0, null)
        }
    }

    /**
     * Parses a batch of subscription entries from a string.
     *
     * @param servers The configuration string containing subscription entries.
     * @return The number of subscriptions added and the IDs of the added subscriptions.
     */
    private fun parseBatchSubscription(servers: String?): Pair<Int, List<String>> {
        var count = 0
        val parsedIds = mutableListOf<String>()

        try {
            if (servers == null) {
                Log.e("DALRINIA_SUB", "parseBatchSubscription: servers is null")
                return Pair(0, emptyList())
            }

            val subscriptions = servers.lines().distinct()
            for (str in subscriptions) {
                val isValid = Utils.isValidSubUrl(str)
                Log.e("DALRINIA_SUB", "parseBatchSubscription: ${LogFormatter.formatUrl(str)}, isValid=$isValid")
                if (isValid) {
                    val (importCount, subId) = importUrlAsSubscription(str)
                    Log.e("DALRINIA_SUB", "importUrlAsSubscription returned: $importCount, subId=$subId")
                    count += importCount
                    subId?.let { parsedIds.add(it) }
                }
            }
            return Pair(count, parsedIds)
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to parse batch subscription", e)
        }
        return Pair(0, parsedIds)
    }

    /**
     * Adds the URL as a new subscription, named after its fragment or "---". Returns the count
     * added (0 or 1) and the new id.
     */
    private fun importUrlAsSubscription(url: String): Pair<Int, String?> {
        val subs = MmkvManager.decodeSubscriptions()
        Log.e("DALRINIA_SUB", "importUrlAsSubscription: checking ${subs.size} existing subscriptions")
        subs.forEach {
            Log.e("DALRINIA_SUB", "Existing sub: ${LogFormatter.formatUrl(it.second.url)}")
            // Only an exact string match counts as existing; a duplicate returns a null id, so it
            // is neither listed nor fetched by importBatchConfig.
            if (it.second.url == url) {
                Log.e("DALRINIA_SUB", "URL already exists, returning 0")
                return Pair(0, null)
            }
        }
        // A URI syntax error propagates to parseBatchSubscription, which then returns 0 but keeps
        // the ids collected so far.
        val fragment = URI(Utils.fixIllegalUrl(url)).fragment
        val subItem = SubscriptionItem()
        // A non-empty fallback is required: updateConfigViaSubLocked returns 0 for a subscription
        // with empty remarks.
        subItem.remarks = if (fragment != null && !fragment.isBlank()) fragment else "---"
        subItem.url = url
        val newSubId = Utils.getUuid()
        MmkvManager.encodeSubscription(newSubId, subItem)
        Log.e("DALRINIA_SUB", "Subscription added successfully with id: $newSubId")
        return Pair(1, newSubId)
    }

    /**
     * Parses a single config from a string.
     * @param str The configuration string.
     * @param subid The subscription ID.
     * @param subItem The subscription item.
     * @param context The currently selected config of this subscription, if any.
     * @return The GUID of the parsed config, or null if parsing failed.
     */
    private fun parseConfig(
        str: String?,
        subid: String,
        subItem: SubscriptionItem?,
        context: ProfileItem?,
    ): String? {
        try {
            // Blank lines of a batch end here.
            if (str == null || TextUtils.isEmpty(str)) {
                return null
            }

            val config = when {
                str.startsWith(EConfigType.VMESS.protocolScheme) -> VmessFmt.parse(str)
                str.startsWith(EConfigType.SHADOWSOCKS.protocolScheme) -> ShadowsocksFmt.parse(str)
                str.startsWith(EConfigType.SOCKS.protocolScheme) -> SocksFmt.parse(str)
                str.startsWith(EConfigType.TROJAN.protocolScheme) -> TrojanFmt.parse(str)
                str.startsWith(EConfigType.VLESS.protocolScheme) -> VlessFmt.parse(str)
                str.startsWith(EConfigType.WIREGUARD.protocolScheme) -> WireguardFmt.parse(str)
                str.startsWith(EConfigType.HYSTERIA2.protocolScheme) ||
                    str.startsWith("hy2://") -> Hysteria2Fmt.parse(str)
                str.startsWith(EConfigType.TRUSTTUNNEL.protocolScheme) -> TrustTunnelFmt.parse(str)

                else -> null
            }

            if (config == null) {
                return null
            }

            // The filter applies only when both the filter and the remarks are non-empty; configs
            // with empty remarks always pass. find() accepts a match anywhere in the remarks, and
            // an invalid pattern throws and drops the config in the catch below.
            if (subItem?.filter != null
                && subItem.filter.orEmpty().isNotEmpty()
                && config.remarks.isNotEmpty()) {

                val matchFilter = Pattern.compile(subItem.filter ?: "").matcher(config.remarks).find()
                if (!matchFilter) return null
            }
            config.subscriptionId = subid
            // An empty GUID is passed and the GUID returned is the one used from here on.
            val guid = MmkvManager.encodeServerConfig("", config)
            // Remember TrustTunnel nodes imported from a personal subscription.
            if (config.configType == EConfigType.TRUSTTUNNEL &&
                ProtectionDns.isPersonalSubscription(subid)
            ) {
                // The raw share line is remembered, not the parsed config.
                ProtectionDns.remember(str)
            }
            // Matching is by server and port, not GUID, because the reimported config is stored
            // under the GUID that encodeServerConfig returns. If several lines match, the last one
            // processed, which is the topmost line, stays selected.
            if (context != null && config.server == context.server && config.serverPort == context.serverPort) {
                MmkvManager.setSelectServer(guid)
            }
            return guid
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to parse config", e)
            return null
        }
    }

    /**
     * Creates a configuration item from a custom configuration string.
     *
     * @param server The custom configuration string (can be JSON array or single JSON object).
     * @param subid The subscription ID.
     * @return The number of configs created (can be > 1 if multiple configs in array).
     */
    private fun parseCustomConfigServer(server: String?, subid: String): Int {
        if (server == null) {
            return 0
        }
        // Plain substring checks, not JSON parsing; any text with all three words reaches the JSON
        // branch.
        if (server.contains("inbounds")
            && server.contains("outbounds")
            && server.contains("routing")
        ) {
            try {
                // Try to parse as JSON array first
                val jsonArray = JsonUtil.fromJson(server, Array<Any>::class.java)
                
                // An empty array, a parse failure or a JSON object falls through to the
                // single-object parse below; a non-empty array returns its count even if no entry
                // parsed.
                if (!jsonArray.isNullOrEmpty()) {
                    var count = 0
                    val tempList = jsonArray.toList()
                    // Import the array entries in reverse order
                    val reversedList = tempList.reversed()
                    
                    reversedList.forEach { singleConfig ->
                        val configStr = JsonUtil.toJson(singleConfig)
                        val config = CustomFmt.INSTANCE.parse(configStr)
                        if (config != null) {
                            config.subscriptionId = subid
                            val guid = MmkvManager.encodeServerConfig("", config)
                            
                            // Store the pretty-printed JSON as the raw config
                            val originalText = JsonUtil.toJsonPretty(singleConfig)
                            // The pretty-printed entry is stored as the raw text; a null result is
                            // stored as an empty string.
                            MmkvManager.encodeServerRaw(guid, originalText ?: "")
                            
                            count++
                        }
                    }
                    return count
                }
            } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "Failed to parse custom config server JSON array", e)
            }
            
            // Fallback: try to parse as single JSON object
            try {
                val config = CustomFmt.INSTANCE.parse(server) ?: return 0
                config.subscriptionId = subid
                val guid = MmkvManager.encodeServerConfig("", config)
                MmkvManager.encodeServerRaw(guid, server)
                return 1
            } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "Failed to parse custom config server as single config", e)
                return 0
            }
        } else if (server.startsWith("[Interface]") && server.contains("[Peer]")) {
            try {
                val config = WireguardFmt.parseWireguardConfFile(server) ?: return 0
                val guid = MmkvManager.encodeServerConfig("", config)
                MmkvManager.encodeServerRaw(guid, server)
                return 1
            } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "Failed to parse WireGuard config file", e)
                return 0
            }
        }
        return 0
    }

    /**
     * Updates the configuration via all subscriptions.
     * @param append Passed on to each subscription update.
     * @return The number of configurations updated.
     */
    fun updateConfigViaSubAll(append: Boolean = false): Int {
        try {
            val subscriptions = MmkvManager.decodeSubscriptions()
            var count = 0
            subscriptions.forEach { subscription ->
                count += updateConfigViaSub(subscription, append)
            }
            // Ensure selectedServer points to a valid server
            ensureValidSelectedServer()
            return count
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to update config via all subscriptions", e)
            return 0
        }
    }

    private fun ensureValidSelectedServer() {
        try {
            val selectedGuid = MmkvManager.getSelectServer()
            if (selectedGuid.isNullOrEmpty()) {
                // No server selected, select first available
                selectFirstAvailableServer()
                return
            }

            // Check if selected server still exists
            val selectedConfig = MmkvManager.decodeServerConfig(selectedGuid)
            if (selectedConfig == null) {
                Log.w("com.dalrinia.vpn.site", "ensureValidSelectedServer: Selected server $selectedGuid no longer exists, selecting first available")
                selectFirstAvailableServer()
            }
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Error ensuring valid selected server", e)
        }
    }

    /**
     * Four tiers, each taking the first match in decodeServerList order: protected non-bundled
     * TrustTunnel primaries, non-bundled primaries, any primary, any config.
     */
    private fun selectFirstAvailableServer() {
        try {
            val serverList = MmkvManager.decodeServerList()
            if (serverList.isEmpty()) {
                Log.w("com.dalrinia.vpn.site", "selectFirstAvailableServer: No servers available")
                return
            }

            // Prefer non-variant TrustTunnel configs from protected, non-bundled subscriptions.
            serverList.firstOrNull { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                if (cfg.isProtocolVariant) return@firstOrNull false
                if (cfg.configType != EConfigType.TRUSTTUNNEL) return@firstOrNull false
                // This tier requires an existing subscription; the next tier accepts configs
                // without one.
                val subId = cfg.subscriptionId ?: return@firstOrNull false
                val sub = MmkvManager.decodeSubscription(subId) ?: return@firstOrNull false
                sub.isProtected && !BundledConfigs.isBundledUri(sub.url)
            }?.let { tester ->
                MmkvManager.setSelectServer(tester)
                return
            }

            // Then a server that isn't a protocol variant and doesn't belong to a
            // bundled subscription.
            serverList.firstOrNull { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                if (cfg.isProtocolVariant) return@firstOrNull false
                // Missing subscription id or subscription counts as non-bundled here.
                val subId = cfg.subscriptionId ?: return@firstOrNull true
                val sub = MmkvManager.decodeSubscription(subId) ?: return@firstOrNull true
                !BundledConfigs.isBundledUri(sub.url)
            }?.let { non ->
                MmkvManager.setSelectServer(non)
                return
            }

            serverList.firstOrNull { guid ->
                val cfg = MmkvManager.decodeServerConfig(guid) ?: return@firstOrNull false
                !cfg.isProtocolVariant
            }?.let { nonVariant ->
                MmkvManager.setSelectServer(nonVariant)
                return
            }

            // Every config is a protocol variant: select the first one so selectedServer is set.
            serverList.firstOrNull()?.let { anyConfig ->
                MmkvManager.setSelectServer(anyConfig)
            }
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Error selecting first available server", e)
        }
    }

    /**
     * Groups the configs of a subscription: the earliest added one stays primary,
     * the rest are marked as protocol variants.
     */
    private fun groupProtocolVariants(subscriptionId: String) {
        try {
            val allServers = MmkvManager.decodeServerList()
            val subscriptionServers = allServers
                .mapNotNull { guid ->
                    val config = MmkvManager.decodeServerConfig(guid)
                    if (config != null && config.subscriptionId == subscriptionId) {
                        guid to config
                    } else null
                }

            // A lone config keeps its existing group fields.
            if (subscriptionServers.size <= 1) return // Nothing to group

            // Sort by added time
            val sorted = subscriptionServers
                .sortedBy { (_, config) -> config.addedTime }

            // Generate a stable group ID based on subscription
            val groupId = "sub_${subscriptionId}"

            sorted.forEachIndexed { index, (guid, config) ->
                config.protocolGroup = groupId
                // Priority 0 is the earliest-added config, the only one not marked as a variant.
                config.protocolPriority = index
                // Mark all configs after first as variants
                config.isProtocolVariant = index > 0
                MmkvManager.encodeServerConfig(guid, config)

            }
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to group protocol variants", e)
        }
    }

    /**
     * Updates the configuration via subscription with lock to prevent concurrent updates
     * @param it The subscription ID and item to update
     * @param append Passed to the subscription fetch; also enables failure reporting.
     * @return The number of configurations updated.
     */
    fun updateConfigViaSub(
        it: Pair<String, SubscriptionItem>,
        append: Boolean = false,
    ): Int {
        return ProcessFileLock.withLock("config_import") {
            updateConfigViaSubLocked(it, append)
        }
    }
    private fun updateConfigViaSubLocked(
        it: Pair<String, SubscriptionItem>,
        append: Boolean,
    ): Int {
        try {
            if (TextUtils.isEmpty(it.first)
                || TextUtils.isEmpty(it.second.remarks)
                || TextUtils.isEmpty(it.second.url)
            ) {
                return 0
            }
            // Case-insensitive prefix check, so both http and https pass; other schemes are
            // skipped.
            if (!it.second.url.startsWith("http", true)) return 0
            // Re-enable disabled subscriptions so they get updated too
            if (!it.second.enabled) {
                it.second.enabled = true
                MmkvManager.encodeSubscription(it.first, it.second)
            }
            var trimmedUrl = it.second.url

            // Convert an internationalized host to its ASCII form.
            val config = URL(trimmedUrl)
            val normalHost = config.host
            // Punycode conversion, e.g. "bücher.example" becomes "xn--bcher-kva.example".
            // replace() substitutes every occurrence of the host text in the URL.
            val asciiHost = IDN.toASCII(config.host, IDN.ALLOW_UNASSIGNED)
            if (normalHost != asciiHost) {
                trimmedUrl = trimmedUrl.replace(normalHost, asciiHost)
            }
            // Basic URL validation for subscription updates
            if (trimmedUrl.isEmpty()) {
                return 0
            }
            try {
                // The URL is rejected only when all three checks reject it.
                if (!Patterns.WEB_URL.matcher(trimmedUrl).matches() &&
                    !Patterns.DOMAIN_NAME.matcher(trimmedUrl).matches() &&
                    !URLUtil.isValidUrl(trimmedUrl)) {
                    return 0
                }
            } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "Failed to validate URL", e)
                return 0
            }

            // Skip URLs that fail the subscription URL check unless insecure URLs are allowed
            if (!it.second.allowInsecureUrl && !Utils.isValidSubUrl(trimmedUrl)) return 0

            // Sync subscription name from URL fragment (e.g. #NAME).
            try {
                // The fragment is read from the stored URL, not from the ASCII-converted one.
                val fragment = URI(Utils.fixIllegalUrl(it.second.url)).fragment
                if (!fragment.isNullOrBlank() && fragment != it.second.remarks) {
                    it.second.remarks = fragment
                    MmkvManager.encodeSubscription(it.first, it.second)
                }
            } catch (e: Exception) {
                Log.w("com.dalrinia.vpn.site", "Could not extract subscription name from URL fragment", e)
            }

            val userAgent = it.second.userAgent
            // Captured before any fetch, so the proxy retry below depends on the service state at
            // the start.
            val wasRunning = V2RayServiceManager.isRunning()
            // Fetch chain: this call, then the local HTTP proxy if the service was running, then
            // HttpProbe with port 0, then the bundled proxy. Each stage runs only while raw is
            // still empty, and an expired-subscription response at any stage stops the chain with
            // SUBSCRIPTION_EXPIRED_RESULT.
            var raw = try {
                ApiService.fetchSubscriptionContent(trimmedUrl, userAgent, append)
            } catch (e: SubscriptionExpiredException) {
                Log.w("com.dalrinia.vpn.site", "Subscription expired: ${e.message}")
                handleSubscriptionExpired(it.first, it.second)
                return SUBSCRIPTION_EXPIRED_RESULT
            } catch (e: Exception) {
                Log.e("com.dalrinia.vpn.site", "OkHttp fetch failed: ${e.message}")
                ""
            }

            // Retry through the local HTTP proxy while the service is running
            if (raw.isEmpty() && wasRunning) {
                val httpPort = SettingsManager.getHttpPort()
                raw = try {
                    HttpProbe.fetchBody(httpPort, trimmedUrl, userAgent)
                } catch (e: SubscriptionExpiredException) {
                    handleSubscriptionExpired(it.first, it.second)
                    return SUBSCRIPTION_EXPIRED_RESULT
                } catch (e: Exception) {
                    Log.e("com.dalrinia.vpn.site", "Proxy fallback failed: ${e.message}")
                    ""
                }
            }

            var noNet = false
            if (raw.isEmpty()) {
                raw = try {
                    HttpProbe.fetchBody(0, trimmedUrl, userAgent)
                } catch (e: SubscriptionExpiredException) {
                    handleSubscriptionExpired(it.first, it.second)
                    return SUBSCRIPTION_EXPIRED_RESULT
                } catch (e: Exception) {
                    Log.e("com.dalrinia.vpn.site", "Direct fallback failed: ${e.message}")
                    // Only this stage sets noNet, and it is used only for the log line below.
                    noNet = e is UnknownHostException ||
                            e is ConnectException ||
                            e.message?.contains("Unable to resolve host") == true ||
                            e.message?.contains("Network is unreachable") == true
                    ""
                }
            }

            if (raw.isEmpty()) {
                // The flag is restored in finally, so a throwing fetch cannot leave the bundled
                // proxy forced for later calls.
                val previous = ApiService.forceBundledProxy
                ApiService.forceBundledProxy = true
                raw = try {
                    ApiService.fetchSubscriptionContent(trimmedUrl, userAgent)
                } catch (e: SubscriptionExpiredException) {
                    handleSubscriptionExpired(it.first, it.second)
                    return SUBSCRIPTION_EXPIRED_RESULT
                } catch (e: Exception) {
                    Log.e("com.dalrinia.vpn.site", "Bundled service-account fetch failed: ${e.message}")
                    ""
                } finally {
                    ApiService.forceBundledProxy = previous
                }
            }

            if (raw.isEmpty()) {
                if (noNet) {
                    Log.w("com.dalrinia.vpn.site", "Skipping subscription update: no network connectivity")
                }
                return 0
            }

            // Always parsed with append = false, so fetched configs replace the old ones; the
            // caller's append only reaches the fetch and the failure report.
            val count = parseConfigViaSub(raw, it.first, false)
            if (append && count == 0) {
                val body = raw.trim()
                // A body starting with "<" or containing an html or doctype tag is reported as an
                // HTML page instead of an empty config list.
                val isHtml = body.startsWith("<") ||
                    body.contains("<html", ignoreCase = true) ||
                    body.contains("<!doctype", ignoreCase = true)
                val stage = if (isHtml) "config_failed_html" else "config_failed_subconfigs_empty"
                Asmo360AnalyticsApi.reportConfigFailedStage(stage)
            }
            return count
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to update config via subscription", e)
            return 0
        }
    }

    private fun handleSubscriptionExpired(subId: String, subItem: SubscriptionItem) {
        Log.w("com.dalrinia.vpn.site", "Subscription reported as expired: ${subItem.remarks}")
        // Configs are kept; the subscription is only disabled and is re-enabled at its next
        // update.
        subItem.enabled = false
        MmkvManager.encodeSubscription(subId, subItem)
        Log.w("com.dalrinia.vpn.site", "Disabled expired subscription $subId, kept ${MmkvManager.decodeServerList().size} configs")
    }

    /**
     * Same decoded-then-raw-then-custom order as importBatchConfig, without subscription URL
     * handling.
     */
    private fun parseConfigViaSub(server: String, subid: String, append: Boolean): Int {
        var count = parseBatchConfig(Utils.decode(server), subid, append).first
        if (count <= 0) {
            count = parseBatchConfig(server, subid, append).first
        }
        if (count <= 0) {
            count = parseCustomConfigServer(server, subid)
        }
        // Grouping runs only when more than one config was parsed from this fetch.
        if (count > 1) {
            groupProtocolVariants(subid)
        }
        return count
    }

    /**
     * Shares the configuration of the given server.
     * @param guid The GUID of the server whose configuration is to be shared.
     * @return The configuration as a string, or an empty string if sharing failed.
     */
    private fun shareConfig(guid: String): String {
        try {
            val config = MmkvManager.decodeServerConfig(guid) ?: return ""

            if (isNonShareable(config)) {
                return ""
            }

            // Share text is the scheme followed by the format body; for CUSTOM and HTTP only the
            // scheme is returned.
            return config.configType.protocolScheme + when (config.configType) {
                EConfigType.VMESS -> VmessFmt.toUri(config)
                EConfigType.CUSTOM -> ""
                EConfigType.SHADOWSOCKS -> ShadowsocksFmt.toUri(config)
                EConfigType.SOCKS -> SocksFmt.toUri(config)
                EConfigType.VLESS -> VlessFmt.toUri(config)
                EConfigType.TROJAN -> TrojanFmt.toUri(config)
                EConfigType.WIREGUARD -> WireguardFmt.toUri(config)
                EConfigType.HYSTERIA2 -> Hysteria2Fmt.toUri(config)
                EConfigType.TRUSTTUNNEL -> TrustTunnelFmt.toUri(config)
                EConfigType.HTTP -> ""
            }
        } catch (e: Exception) {
            Log.e("com.dalrinia.vpn.site", "Failed to share config for GUID: $guid", e)
            return ""
        }
    }

    private fun isNonShareable(config: ProfileItem): Boolean {
        val subscriptionId = config.subscriptionId
        val subscription = if (subscriptionId != null) {
            MmkvManager.decodeSubscription(subscriptionId)
        } else {
            null
        }
        if (subscription != null) {
            // Protected or bundled subscriptions are never shared; a config with no subscription,
            // or whose subscription is gone, is shareable.
            return subscription.isProtected || BundledConfigs.isBundledUri(subscription.url)
        }
        return false
    }
}
