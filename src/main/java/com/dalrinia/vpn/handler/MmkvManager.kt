package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import app.core.AutoSetupState
import app.core.BrowserLauncher
import app.core.BypassPolicy
import app.core.JsonCodec
import app.core.LimitStateTelemetry
import app.core.LogHelper2
import com.dalrinia.transport.dto.AssetUrlItem
import com.dalrinia.transport.dto.ProfileItem
import com.dalrinia.transport.dto.RulesetItem
import com.dalrinia.transport.dto.ServerAffiliationInfo
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.BundledConfigs
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.BlockingInfo
import com.dalrinia.vpn.subscription.ConfigOwnerSubscriptionResponse
import com.dalrinia.vpn.subscription.DetailedStatusResponse
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.tencent.mmkv.MMKV
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.TimeZone

/**
 * Manages the storage and retrieval of various settings and configurations using Tencent's MMKV library.
 * This object provides methods to encode and decode server configurations, subscriptions, assets, and settings.
 */
object MmkvManager {
    @JvmStatic fun openMainStorage(): MMKV = mainStorage
    @JvmStatic fun openProfileFullStorage(): MMKV = profileFullStorage

    /**
     * Formats as yyyy-MM-dd in the reset time zone. Only the calendar date in that zone is used;
     * the remembered reset local time is not applied here.
     */
    fun limitDayString(timeMs: Long = System.currentTimeMillis()): String {
        val format = SimpleDateFormat("yyyy-MM-dd", Locale.US)
        format.timeZone = limitResetTimeZone()
        return format.format(Date(timeMs))
    }

    // MMKV store IDs.
    private const val ID_MAIN = "MAIN"
    private const val ID_PROFILE_FULL_CONFIG = "PROFILE_FULL_CONFIG"
    private const val ID_SERVER_RAW = "SERVER_RAW"
    private const val ID_SERVER_AFF = "SERVER_AFF"
    private const val ID_SUB = "SUB"
    private const val ID_ASSET = "ASSET"
    private const val ID_SETTING = "SETTING"

    // Key handed to the migration for stores sealed under the legacy fixed key.
    private const val MMKV_CRYPT_KEY = "MMKV_CRYPT_KEY_PLACEHOLDER"

    // Set by mmkvCryptKey(); supplies the per-store keys used by open().
    @Volatile private var migration: MmkvKeyMigration? = null

    // Stores that are opened encrypted through open().
    private val ENCRYPTED_IDS = listOf(ID_MAIN, ID_PROFILE_FULL_CONFIG, ID_SERVER_RAW, ID_SUB, ID_SETTING)

    private const val KEY_SELECTED_SERVER = "SELECTED_SERVER"
    private const val KEY_ANG_CONFIGS = "ANG_CONFIGS"
    private const val KEY_SUB_IDS = "SUB_IDS"

    /** Cached subscription status data for fast access on app startup */
    private const val KEY_SUBSCRIPTION_STATUS = "SUBSCRIPTION_STATUS"
    private const val KEY_SUBSCRIPTION_STATUS_TIME = "SUBSCRIPTION_STATUS_TIME"
    private const val KEY_CONFIG_OWNER_CACHE = "CONFIG_OWNER_CACHE"
    private const val KEY_LIMIT_EXHAUSTED = "LIMIT_EXHAUSTED"
    private const val KEY_LIMIT_EXHAUSTED_DATE = "LIMIT_EXHAUSTED_DATE" // yyyy-MM-dd in the limit-reset time zone
    /** Separate flag for LimitedSubscription status, separate from LIMIT_EXHAUSTED */
    private const val KEY_LIMITED_ACTIVE = "LIMITED_ACTIVE"
    private const val KEY_TRIAL_ACTIVE = "TRIAL_ACTIVE"
    private const val KEY_TRIAL_ENDS_AT = "TRIAL_ENDS_AT"
    private const val KEY_TRIAL_DAYS = "TRIAL_DAYS"
    private const val SUBSCRIPTION_CACHE_DURATION_MS = 5 * 60 * 1000L // 5 minutes

    /** Mirrored user ID */
    private const val KEY_MIRRORED_USER_ID = "MIRRORED_USER_ID"

    // Daily limit boundary (time zone and local time of day) used to compute the limit day.
    // See rememberLimitResetBoundary / limitResetTimeZone / limitResetLocalTime.
    private const val KEY_LIMIT_RESET_TZ = "LIMIT_RESET_TZ"
    private const val KEY_LIMIT_RESET_LOCAL = "LIMIT_RESET_LOCAL_TIME" // e.g. "00:00:01"

    /** Fallback values used until a boundary has been remembered. */
    private const val DEFAULT_LIMIT_RESET_TZ = "Asia/Yerevan"
    private const val DEFAULT_LIMIT_RESET_LOCAL = "00:00:01"

    /** Launch / first-setup / onboarding flags */
    private const val KEY_HAS_COMPLETED_INIT_SETUP = "HAS_COMPLETED_INIT_SETUP"
    private const val KEY_HAS_SEEN_ONBOARDING = "HAS_SEEN_ONBOARDING"
    private const val KEY_HAS_GIVEN_DATA_CONSENT = "HAS_GIVEN_DATA_CONSENT"

    /**
     * Opens an encrypted store with the key provided by the migration. Without a key
     * (no migration yet or key unavailable) an empty "_NOKEY" fallback store is opened.
     */
    private fun open(id: String): MMKV {
        val k = migration?.keyFor(id)
        if (k == null) {
            Log.w("MmkvKey", "store $id: key unavailable, using empty fallback")
            // The fallback uses a separate ID, so without a key the encrypted store under the real
            // ID is neither read nor overwritten.
            return MMKV.mmkvWithID(id + "_NOKEY", MMKV.MULTI_PROCESS_MODE)
        }
        return MMKV.mmkvWithID(id, MMKV.MULTI_PROCESS_MODE, k)
    }

    // Lazy load MMKV objects with their respective IDs.
    private val mainStorage by lazy { open(ID_MAIN) }
    private val profileFullStorage by lazy { open(ID_PROFILE_FULL_CONFIG) }
    private val serverRawStorage by lazy { open(ID_SERVER_RAW) }
    /**
     * SERVER_AFF is not listed in ENCRYPTED_IDS and is opened without a key.
     */
    private val serverAffStorage by lazy { MMKV.mmkvWithID(ID_SERVER_AFF, MMKV.MULTI_PROCESS_MODE) }
    private val subStorage by lazy { open(ID_SUB) }
    /**
     * ASSET is also opened without a key.
     */
    private val assetStorage by lazy { MMKV.mmkvWithID(ID_ASSET, MMKV.MULTI_PROCESS_MODE) }
    private val settingsStorage by lazy { open(ID_SETTING) }

    /**
     * Registers the recover handler, sets up the key migration for the encrypted stores and
     * runs it. A lost key gets one more migration attempt. Returns the outcome name.
     */
    @Synchronized
    fun mmkvCryptKey(context: Context): String {
        MMKV.registerHandler(MmkvRecoverHandler.INSTANCE)
        val migration = MmkvKeystoreBindingKt.mmkvMigration(context.applicationContext, ENCRYPTED_IDS, MMKV_CRYPT_KEY)
        // The migration is published before migrate() runs, so open() can ask it for keys from
        // then on.
        MmkvManager.migration = migration
        var outcome = try {
            migration.migrate()
        } catch (e: Exception) {
            MmkvKeyOutcome.KEYSTORE_FAIL
        }
        // KEY_LOST gets exactly one more attempt; any other outcome, or an exception on the retry,
        // is returned as is.
        if (outcome == MmkvKeyOutcome.KEY_LOST) {
            outcome = try {
                migration.migrate()
            } catch (e: Exception) {
                MmkvKeyOutcome.KEYSTORE_FAIL
            }
        }
        if (outcome != MmkvKeyOutcome.ALREADY && outcome != MmkvKeyOutcome.OK) {
            Log.w("MmkvKey", "migration outcome: $outcome")
        }
        // Returns the enum name in upper case; pendingOutcomes() hands names out in lower case and
        // markOutcomesReported() converts them back with Locale.ROOT.
        return outcome.name
    }

    /** Forward reported migration outcomes to the migration (best effort). */
    fun markOutcomesReported(outcomes: List<String>) {
        try {
            val migration = migration
            migration?.markReported(outcomes.map { it.uppercase(Locale.ROOT) })
        } catch (e: Exception) {
            // Best effort: reporting state is optional.
        }
    }

    /** Migration outcomes still waiting to be reported, in lower case. */
    fun pendingOutcomes(): List<String> {
        try {
            val list = migration?.pendingReports()
            if (list != null) {
                return list.map { it.lowercase(Locale.ROOT) }
            }
        } catch (e: Exception) {
            // Best effort: fall back to an empty list.
        }
        return emptyList()
    }

    /** Decode the list of subscription IDs. */
    fun decodeSubsList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_SUB_IDS)
        // A missing, blank or unparsable list reads as empty.
        if (json.isNullOrBlank()) return mutableListOf()
        return JsonCodec.fromJson(json, Array<String>::class.java)?.toMutableList() ?: mutableListOf()
    }

    /** Encode the list of subscription IDs. */
    fun encodeSubsList(subsList: MutableList<String>) {
        mainStorage.encode(KEY_SUB_IDS, JsonCodec.toJson(subsList))
    }

    /** Decode the list of server GUIDs. */
    fun decodeServerList(): MutableList<String> {
        val json = mainStorage.decodeString(KEY_ANG_CONFIGS)
        if (json.isNullOrBlank()) return mutableListOf()
        return JsonCodec.fromJson(json, Array<String>::class.java)?.toMutableList() ?: mutableListOf()
    }

    /** Encode the list of server GUIDs. */
    fun encodeServerList(serverList: MutableList<String>) {
        mainStorage.encode(KEY_ANG_CONFIGS, JsonCodec.toJson(serverList))
    }

    /** Decode a subscription by its ID. */
    fun decodeSubscription(subscriptionId: String): SubscriptionItem? {
        return subStorage.decodeString(subscriptionId)?.let {
            JsonCodec.fromJson(it, SubscriptionItem::class.java)
        }
    }

    /** Encode a subscription with a GUID. */
    fun encodeSubscription(guid: String, subItem: SubscriptionItem) {
        // A blank ID gets a fresh GUID. The ID is added to the list only if absent, so re-encoding
        // an existing subscription never duplicates it.
        val key = guid.ifBlank { BrowserLauncher.newGuid() }
        subStorage.encode(key, JsonCodec.toJson(subItem))
        val subsList = decodeSubsList()
        if (!subsList.contains(key)) {
            subsList.add(key)
            encodeSubsList(subsList)
        }
    }

    /** Remove a subscription and related servers. */
    fun removeSubscription(subid: String) {
        // Order: item, then ID list, then its servers. The servers are found through profiles'
        // subscriptionId, so they do not depend on the subscription entry still existing.
        subStorage.remove(subid)
        val subsList = decodeSubsList()
        subsList.remove(subid)
        encodeSubsList(subsList)

        removeServerViaSubid(subid)
    }

    /**
     * Decode all subscriptions.
     * This combines the subscription list retrieved from the main storage
     * with their corresponding [SubscriptionItem] objects fetched individually.
     */
    fun decodeSubscriptions(): List<Pair<String, SubscriptionItem>> {
        // If the ID list is empty, it is rebuilt from the keys in SUB first. IDs whose JSON is
        // missing or unparsable are skipped here but stay in the list.
        initSubsList()
        val subscriptions = mutableListOf<Pair<String, SubscriptionItem>>()
        decodeSubsList().forEach { key ->
            val json = subStorage.decodeString(key)
            if (json.isNullOrBlank()) return@forEach
            val item = JsonCodec.fromJson(json, SubscriptionItem::class.java)
            if (item != null) subscriptions.add(key to item)
        }
        return subscriptions
    }

    /**
     * Remove all non-protected subscriptions and their servers.
     * Returns the number of subscriptions removed.
     */
    fun removeAllPaidSubscriptions(): Int {
        // Protected subscriptions are kept. The ID list is written once after all removals, and
        // servers are removed only afterwards.
        val removed = decodeSubscriptions().filter { (_, item) -> !item.isProtected }
        if (removed.isEmpty()) return 0
        val subsList = decodeSubsList()
        removed.forEach { (guid, item) ->
            subStorage.remove(guid)
            subsList.remove(guid)
            item.remarks
        }
        encodeSubsList(subsList)
        removed.forEach { (guid, _) -> removeServerViaSubid(guid) }
        return removed.size
    }

    private fun initSubsList() {
        val subsList = decodeSubsList()
        // Only an empty list is rebuilt. The rebuilt order follows allKeys(), and an empty list is
        // written even when SUB has no keys.
        if (subsList.isNotEmpty()) return

        subStorage.allKeys()?.let { subsList.addAll(it) }
        encodeSubsList(subsList)
    }

    /** Decode a server configuration by its GUID. */
    fun decodeServerConfig(guid: String): ProfileItem? {
        // A blank GUID returns null without touching the store.
        if (guid.isBlank()) return null

        val content = profileFullStorage.decodeString(guid)
        if (content.isNullOrBlank()) {
            Log.w("com.dalrinia.vpn.site", "decodeServerConfig: json is null/blank for guid=$guid")
            profileFullStorage.allKeys()?.take(10)?.forEach { }
            return null
        }
        val profile = JsonCodec.fromJson(content, ProfileItem::class.java)
        if (profile == null) {
            // Only the first 100 characters of the stored JSON are logged.
            Log.e("com.dalrinia.vpn.site", "decodeServerConfig: JSON parse failed for guid=$guid, json=${content.take(100)}")
        }
        return profile
    }

    /** Encode a server configuration with a GUID. */
    fun encodeServerConfig(guid: String, config: ProfileItem): String {
        // A blank GUID gets a fresh one, and the key actually used is returned.
        val key = guid.ifBlank { BrowserLauncher.newGuid() }
        profileFullStorage.encode(key, JsonCodec.toJson(config))

        val serverList = decodeServerList()
        if (!serverList.contains(key)) {
            // New servers go to the front of the list; an existing key keeps its position and
            // never changes the selection.
            serverList.add(0, key)
            encodeServerList(serverList)
            // Auto-select only when nothing is selected yet and the remarks do not contain "fast"
            // (any case). A null remark counts as empty and can be selected.
            if (getSelectServer().isNullOrBlank() && !config.remarks.orEmpty().contains("fast", ignoreCase = true)) {
                mainStorage.encode(KEY_SELECTED_SERVER, key)
            }
        }
        return key
    }

    fun encodeServerTestDelayMillis(guid: String, testResult: Long) {
        if (guid.isBlank()) {
            return
        }
        // Read-modify-write keeps the other affiliation fields; a server without info gets a
        // default one.
        val aff = decodeServerAffiliationInfo(guid) ?: ServerAffiliationInfo()
        aff.testDelayMillis = testResult
        serverAffStorage.encode(guid, JsonCodec.toJson(aff))
    }

    /** Decode server affiliation information by GUID. */
    fun decodeServerAffiliationInfo(guid: String): ServerAffiliationInfo? {
        if (guid.isBlank()) {
            return null
        }
        return serverAffStorage.decodeString(guid)?.let {
            if (it.isNotBlank()) {
                JsonCodec.fromJson(it, ServerAffiliationInfo::class.java)
            } else {
                null
            }
        }
    }

    /** Remove a server by its GUID. */
    fun removeServer(guid: String) {
        if (guid.isBlank()) {
            return
        }

        // If removing selected server, clear selection
        if (getSelectServer() == guid) {
            mainStorage.remove(KEY_SELECTED_SERVER)
        }

        val serverList = decodeServerList()
        serverList.remove(guid)
        encodeServerList(serverList)

        profileFullStorage.remove(guid)
        serverAffStorage.remove(guid)
    }

    /** Remove an invalid server. */
    fun removeInvalidServer(guid: String): Int {
        var count = 0
        // A non-empty GUID checks only that server (result 0 or 1); an empty GUID scans every
        // server that has affiliation info.
        if (guid.isNotEmpty()) {
            decodeServerAffiliationInfo(guid)?.let {
                // A negative test delay marks a server as invalid.
                if (it.testDelayMillis < 0L) {
                    removeServer(guid)
                    count++
                }
            }
            return count
        }
        serverAffStorage.allKeys()?.forEach { key ->
            decodeServerAffiliationInfo(key)?.let {
                if (it.testDelayMillis < 0L) {
                    removeServer(key)
                    count++
                }
            }
        }
        return count
    }

    /**
     * Remove all servers from the storage.
     * Clears all profile configs, server affiliation info, and resets the selected server.
     * Returns the number of entries that were in PROFILE_FULL_CONFIG.
     */
    fun removeAllServer(): Int {
        // Counted before clearing. The subscription ID list and SERVER_RAW are left untouched.
        val count = profileFullStorage.allKeys()?.size ?: 0
        mainStorage.removeValueForKey(KEY_ANG_CONFIGS)
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
        profileFullStorage.clearAll()
        serverAffStorage.clearAll()
        return count
    }

    /** Remove server configurations via subscription ID. */
    fun removeServerViaSubid(subid: String, excludeGuids: List<String> = emptyList()) {
        if (subid.isBlank()) return

        val allKeys = profileFullStorage.allKeys() ?: return
        // Matches are collected first and removed afterwards, so the store is not changed while
        // its keys are being walked.
        val toRemove = mutableListOf<String>()
        allKeys.forEach { key ->
            val profile = decodeServerConfig(key)
            // Servers in excludeGuids are kept even when they belong to the subscription.
            if (profile?.subscriptionId == subid && !excludeGuids.contains(key)) {
                toRemove.add(key)
            }
        }

        if (toRemove.isNotEmpty()) {
            val serverList = decodeServerList()
            toRemove.forEach { guid ->
                if (getSelectServer() == guid) {
                    mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
                }
                serverList.remove(guid)
                profileFullStorage.remove(guid)
                serverAffStorage.remove(guid)
            }
            // The server list is written once after all removals.
            encodeServerList(serverList)
        }
    }

    /** Encode routing rulesets into settings. */
    fun encodeRoutingRulesets(rulesets: List<RulesetItem>?) {
        if (rulesets.isNullOrEmpty()) {
            // Null and empty lists are both stored as "", which decodeRoutingRulesets() returns as
            // null, not as an empty list.
            encodeSettings("pref_routing_ruleset", "")
        } else {
            val ruleset = JsonCodec.toJson(rulesets)
            encodeSettings("pref_routing_ruleset", ruleset)
        }
    }

    /** Decode routing rulesets from settings. */
    fun decodeRoutingRulesets(): MutableList<RulesetItem>? {
        val ruleset = settingsStorage.decodeString("pref_routing_ruleset")
        if (ruleset.isNullOrEmpty()) return null
        return JsonCodec.fromJson(ruleset, Array<RulesetItem>::class.java)?.toMutableList()
    }

    /** Encode a server configuration as a raw string. */
    fun encodeServerRaw(guid: String, config: String) {
        serverRawStorage.encode(guid, config)
    }

    /** Decode a server configuration as a raw string. */
    fun decodeServerRaw(guid: String): String? {
        return serverRawStorage.decodeString(guid)
    }

    /** Encode an asset URL item with an ID. */
    fun encodeAsset(assetid: String, assetItem: AssetUrlItem) {
        val key = assetid.ifBlank { BrowserLauncher.newGuid() }

        assetStorage.encode(key, JsonCodec.toJson(assetItem))
    }

    /** Decode an asset URL item by its ID. */
    fun decodeAsset(assetid: String): AssetUrlItem? {
        return assetStorage.decodeString(assetid)?.let {
            JsonCodec.fromJson(it, AssetUrlItem::class.java)
        }
    }

    /** Remove an asset URL item by its ID. */
    fun removeAssetUrl(assetid: String) {
        assetStorage.remove(assetid)
    }

    /** Decode all asset URLs, sorted by the time they were added. */
    fun decodeAssetUrls(): List<Pair<String, AssetUrlItem>> {
        val keys = assetStorage.allKeys() ?: emptyArray()
        return keys.mapNotNull { key ->
            val json = assetStorage.decodeString(key)
            if (json.isNullOrBlank()) return@mapNotNull null
            val item = JsonCodec.fromJson(json, AssetUrlItem::class.java)
            if (item != null) Pair(key, item) else null
        }.sortedBy { it.second.addedTime }
    }

    fun encodeStartOnBoot(start: Boolean) {
        encodeSettings("pref_is_booted", start)
    }

    fun decodeStartOnBoot(): Boolean {
        return decodeSettingsBool("pref_is_booted", false)
    }

    /** Encode a boolean setting with a key. */
    fun encodeSettings(key: String, value: Boolean): Boolean {
        return settingsStorage.encode(key, value)
    }

    /** Encode a string setting with a key. */
    fun encodeSettings(key: String, value: String?): Boolean {
        return settingsStorage.encode(key, value)
    }

    /** Encode a string set setting with a key. */
    fun encodeSettings(key: String, value: Set<String>): Boolean {
        return settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Int): Boolean {
        return settingsStorage.encode(key, value)
    }

    fun encodeSettings(key: String, value: Long): Boolean {
        return settingsStorage.encode(key, value)
    }

    /** Check whether a settings key exists. */
    fun containsSettings(key: String): Boolean {
        return settingsStorage.containsKey(key)
    }

    /** Remove a setting by its key. */
    fun removeSettings(key: String) {
        settingsStorage.removeValueForKey(key)
    }

    /** Decode a long setting with a key and default value. */
    fun decodeSettingsLong(key: String, defaultValue: Long = 0): Long {
        return settingsStorage.decodeLong(key, defaultValue)
    }

    /** Decode a boolean setting with a key. */
    fun decodeSettingsBool(key: String): Boolean {
        return decodeSettingsBool(key, false)
    }

    /** Decode a boolean setting with a key and default value. */
    fun decodeSettingsBool(key: String, defaultValue: Boolean): Boolean {
        return settingsStorage.decodeBool(key, defaultValue)
    }

    /** Decode a string setting with a key. */
    fun decodeSettingsString(key: String): String? {
        return settingsStorage.decodeString(key)
    }

    /** Decode a string setting with a key and default value. */
    fun decodeSettingsString(key: String, defaultValue: String?): String? {
        return settingsStorage.decodeString(key, defaultValue)
    }

    /** Decode a string set setting with a key. */
    fun decodeSettingsStringSet(key: String): MutableSet<String>? {
        return settingsStorage.decodeStringSet(key)
    }

    /** Encode the selected server GUID. */
    fun setSelectServer(guid: String) {
        // The selection is stored before the callback, so a failing callback cannot undo it.
        mainStorage.encode(KEY_SELECTED_SERVER, guid)
        // Best-effort: a failure here must not disturb server selection.
        try {
            AutoSetupState.onServerSelected()
        } catch (e: Exception) {
        }
    }

    /** Get the selected server GUID. */
    fun getSelectServer(): String? {
        return mainStorage.decodeString(KEY_SELECTED_SERVER)
    }

    /** The selected server GUID as a property; null removes it. */
    var selectServer: String?
        @JvmName("selectServerProperty") get() = getSelectServer()
        @JvmName("selectServerProperty") set(value) { if (value == null) removeSelectServer() else setSelectServer(value) }

    /** Remove the selected server GUID. */
    fun removeSelectServer() {
        mainStorage.removeValueForKey(KEY_SELECTED_SERVER)
    }

    // region Subscription Status Caching

    /** Save subscription status to cache for fast access on app startup. */
    fun encodeSubscriptionStatus(status: DetailedStatusResponse) {
        try {
            val json = JsonCodec.toJson(status)
            mainStorage.encode(KEY_SUBSCRIPTION_STATUS, json)
            mainStorage.encode(KEY_SUBSCRIPTION_STATUS_TIME, System.currentTimeMillis())
        } catch (e: Exception) {
            Log.e("MmkvManager", "Failed to cache subscription status", e)
        }
    }

    /** Decode cached subscription status. Returns null if not cached or invalid. */
    fun decodeSubscriptionStatus(): DetailedStatusResponse? {
        return try {
            val json = mainStorage.decodeString(KEY_SUBSCRIPTION_STATUS) ?: return null
            JsonCodec.fromJson(json, DetailedStatusResponse::class.java)
        } catch (e: Exception) {
            Log.e("MmkvManager", "Failed to decode subscription status", e)
            null
        }
    }

    /** Check if cached subscription status is still valid (within cache duration) */
    fun isSubscriptionStatusCacheValid(): Boolean {
        val cacheTime = getSubscriptionStatusCacheTime()
        // 0 means never cached. Example: cached at 1,000,000 ms, it stays valid while now is below
        // 1,300,000 ms.
        if (cacheTime == 0L) return false
        return System.currentTimeMillis() - cacheTime < SUBSCRIPTION_CACHE_DURATION_MS
    }

    /** Get timestamp when subscription status was last cached */
    fun getSubscriptionStatusCacheTime(): Long {
        return mainStorage.decodeLong(KEY_SUBSCRIPTION_STATUS_TIME, 0)
    }

    /** Check if current day limit is exhausted (cached) */
    fun isLimitExhaustedCached(): Boolean {
        val exhausted = mainStorage.decodeBool(KEY_LIMIT_EXHAUSTED, false)
        if (!exhausted) return false
        val marked = mainStorage.decodeString(KEY_LIMIT_EXHAUSTED_DATE) ?: return false
        // The flag counts only on the day it was stamped, so a stale flag expires by itself when
        // the day changes in the reset zone.
        return marked == limitDayString()
    }

    /**
     * True when the daily limit is exhausted today and the selected server belongs to a
     * protected subscription that is not an ASMO-TrustTunnel-* service account.
     */
    fun isSelectedConfigBlockedByLimit(): Boolean {
        if (!isLimitExhaustedCached()) return false
        val guid = getSelectServer() ?: return false
        // Any missing link (selection, profile, subscriptionId, subscription) gives false.
        val sub = decodeSubscription(decodeServerConfig(guid)?.subscriptionId ?: return false) ?: return false
        // ASMO-TrustTunnel-* subscriptions are never blocked, even when protected.
        if (sub.remarks?.startsWith("ASMO-TrustTunnel-") == true) return false
        return sub.isProtected
    }

    /**
     * True when the currently-selected server belongs to an ASMO-TrustTunnel-* subscription.
     */
    fun isSelectedConfigServiceAccount(): Boolean {
        val guid = getSelectServer() ?: return false
        val sub = decodeSubscription(decodeServerConfig(guid)?.subscriptionId ?: return false) ?: return false
        return sub.remarks?.startsWith("ASMO-TrustTunnel-") == true
    }

    /**
     * True when the currently selected server comes from a subscription whose URL is one of
     * the bundled configs ([BundledConfigs]). Errors are treated as a personal profile.
     */
    fun isSelectedProfileBundled(): Boolean = try {
        val guid = getSelectServer()
        val item = guid?.takeIf { it.isNotEmpty() }?.let { decodeServerConfig(it) }
        val sub = item?.subscriptionId?.let { decodeSubscription(it) }
        // A missing profile gives false. A profile whose subscription cannot be found passes a
        // null URL on.
        item != null && BundledConfigs.isBundledUri(sub?.url)
    } catch (e: Exception) {
        LogHelper2.logWithMessage("bundled-profile check failed, treating as personal: ", e.message, "com.dalrinia.vpn.site")
        false
    }

    /**
     * The bundle credential tier of the currently-selected profile, or null when nothing is
     * selected, the profile is missing, or the check fails.
     */
    fun selectedProfileBundleTier(): String? = try {
        val guid = getSelectServer()
        val item = guid?.takeIf { it.isNotEmpty() }?.let { decodeServerConfig(it) }
        val sub = item?.subscriptionId?.let { decodeSubscription(it) }
        // A profile whose subscription cannot be found still asks for a tier with a null URL.
        if (item == null) null else BundledConfigs.bundleCredTier(sub?.url)
    } catch (e: Exception) {
        LogHelper2.logWithMessage("bundled-tier check failed, treating as personal: ", e.message, "com.dalrinia.vpn.site")
        null
    }

    /** Save trial status fresh from API */
    fun encodeTrialInfo(isActive: Boolean, endsAt: String?, daysRemaining: Int) {
        mainStorage.encode(KEY_TRIAL_ACTIVE, isActive)
        // A null end date is stored as "", and getTrialEndsAt() returns blank values as null.
        mainStorage.encode(KEY_TRIAL_ENDS_AT, endsAt ?: "")
        mainStorage.encode(KEY_TRIAL_DAYS, daysRemaining)
    }

    /** Clear trial info only */
    fun clearTrialInfo() {
        // Writes false and 0 instead of removing, so readers get the same values as their
        // defaults.
        mainStorage.encode(KEY_TRIAL_ACTIVE, false)
        mainStorage.remove(KEY_TRIAL_ENDS_AT)
        mainStorage.encode(KEY_TRIAL_DAYS, 0)
    }

    /** Check if trial is active (cached) */
    fun isTrialActive(): Boolean {
        return mainStorage.decodeBool(KEY_TRIAL_ACTIVE, false)
    }

    /** Get trial ends at date (cached) */
    fun getTrialEndsAt(): String? {
        val endsAt = mainStorage.decodeString(KEY_TRIAL_ENDS_AT)
        return if (endsAt.isNullOrBlank()) null else endsAt
    }

    /** Get trial days remaining (cached) */
    fun getTrialDaysRemaining(): Int {
        return mainStorage.decodeInt(KEY_TRIAL_DAYS, 0)
    }

    /** Read the day string when LIMIT_EXHAUSTED was recorded (if any) */
    fun limitExhaustedDateOrNull(): String? = mainStorage.decodeString(KEY_LIMIT_EXHAUSTED_DATE)

    /** Encode LimitExhausted status and keep the telemetry blocked flag in step with it. */
    fun encodeLimitExhausted(exhausted: Boolean) {
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, exhausted)
        if (exhausted) {
            // The date is stamped only when setting the flag. When clearing, the old date stays,
            // but isLimitExhaustedCached() checks the flag first.
            mainStorage.encode(KEY_LIMIT_EXHAUSTED_DATE, limitDayString())
        }
        if (exhausted) {
            // Telemetry is changed and flushed only when its state actually changes. Without
            // appContext the flag is still set, but the immediate flush is skipped.
            if (!LimitStateTelemetry.isBlocked()) {
                LimitStateTelemetry.setBlocked(true)
                BypassPolicy.appContext?.let {
                    BypassPolicy.flushNow(it)
                } ?: Log.w("LimitStateTelemetry",
                    "setBlocked(encodeLimitExhausted(true)): no appContext (init not called yet), immediate skipped")
            }
        } else {
            // Clearing the limit flag also clears the telemetry signal.
            if (LimitStateTelemetry.isBlocked()) {
                LimitStateTelemetry.setBlocked(false)
                BypassPolicy.appContext?.let {
                    BypassPolicy.flushNow(it)
                } ?: Log.w("LimitStateTelemetry",
                    "clearBlock(encodeLimitExhausted(false)): no appContext, immediate skipped")
            }
        }
    }

    /** Encode whether LimitedSubscription mode is active */
    fun encodeLimitedActive(active: Boolean) {
        mainStorage.encode(KEY_LIMITED_ACTIVE, active)
    }

    /** Check if LimitedSubscription mode is active (cached) */
    fun isLimitedActiveCached(): Boolean {
        return mainStorage.decodeBool(KEY_LIMITED_ACTIVE, false)
    }

    /**
     * Remember the server-supplied limit reset boundary. The time zone is stored only when it
     * is a known zone ID; the local time only when it matches HH:mm or HH:mm:ss.
     */
    fun rememberLimitResetBoundary(timeZoneId: String?, localTime: String?) {
        val zone = timeZoneId?.trim()?.toString()
        // TimeZone.getTimeZone() returns GMT for unknown IDs, so comparing the IDs rejects unknown
        // zones. Rejected or empty input keeps the previously stored value.
        if (!zone.isNullOrEmpty() && TimeZone.getTimeZone(zone).id == zone) {
            settingsStorage.encode(KEY_LIMIT_RESET_TZ, zone)
        }
        val time = localTime?.trim()?.toString()
        // The pattern checks only shape, so values like "25:70" are stored and clamped when read.
        if (!time.isNullOrEmpty() && Regex("^\\d{2}:\\d{2}(:\\d{2})?$").matches(time)) {
            settingsStorage.encode(KEY_LIMIT_RESET_LOCAL, time)
        }
    }

    /** The remembered reset time zone, or the default when none is stored or it is unknown. */
    fun limitResetTimeZone(): TimeZone {
        val id = settingsStorage.decodeString(KEY_LIMIT_RESET_TZ)
        if (!id.isNullOrEmpty()) {
            val timeZone = TimeZone.getTimeZone(id)
            // Checked again on read, in case a stored ID is not known on this device.
            if (timeZone.id == id) {
                return timeZone
            }
        }
        return TimeZone.getTimeZone(DEFAULT_LIMIT_RESET_TZ)
    }

    /** The remembered reset local time as (hour, minute, second), clamped to valid ranges. */
    fun limitResetLocalTime(): Triple<Int, Int, Int> {
        val raw = settingsStorage.decodeString(KEY_LIMIT_RESET_LOCAL)?.takeIf { it.isNotEmpty() }
            ?: DEFAULT_LIMIT_RESET_LOCAL
        val parts = raw.split(":")
        val hour = parts.getOrNull(0)?.toIntOrNull() ?: 0
        val minute = parts.getOrNull(1)?.toIntOrNull() ?: 0
        // A missing seconds part defaults to 1. Example: "25:70" reads as (23, 59, 1), and "08:30"
        // as (8, 30, 1).
        val second = parts.getOrNull(2)?.toIntOrNull() ?: 1
        return Triple(hour.coerceIn(0, 23), minute.coerceIn(0, 59), second.coerceIn(0, 59))
    }

    /** Clear subscription status cache (call when subscription status changes) */
    fun clearSubscriptionStatusCache() {
        mainStorage.removeValueForKey(KEY_SUBSCRIPTION_STATUS)
        mainStorage.removeValueForKey(KEY_SUBSCRIPTION_STATUS_TIME)
        // Limit flags and trial info are left alone here.
        mainStorage.removeValueForKey(KEY_CONFIG_OWNER_CACHE)
        ApiService.invalidateSubscriptionCache()
    }

    /**
     * Patch the persisted status to "limit reached": the limits are marked as fully used,
     * blocking is set with its reason kept (or "traffic_limit_reached"), and LIMIT_EXHAUSTED
     * is set for today.
     *
     * @param dailyLimitMb the new daily limit when positive; otherwise the cached one is used.
     */
    fun patchLimitReachedInPersistedStatus(dailyLimitMb: Int? = null): DetailedStatusResponse? {
        val cached = decodeSubscriptionStatus() ?: run {
            Log.w("MmkvManager", "patchLimitReachedInPersistedStatus: no cached status to patch")
            return null
        }
        // A non-positive or null argument falls back to the cached daily limit. Example: argument
        // 0, cached 500 gives daily 500, used 500, remaining 0. With no limit anywhere, the used
        // amount is kept.
        val newLimit = dailyLimitMb?.takeIf { it > 0 } ?: (cached.limits?.dailyDataMb ?: 0)
        // A status without limits keeps limits null.
        val patchedLimits = cached.limits?.let { l ->
            l.copy(
                dailyDataMb = if (newLimit > 0) newLimit else l.dailyDataMb,
                usedTodayMb = if (newLimit <= 0) l.usedTodayMb else newLimit,
                remainingMb = 0,
                percentUsed = 100,
            )
        }
        val cachedBlocking = cached.blocking ?: BlockingInfo()
        val patched = cached.copy(
            isLimitExhausted = true,
            limits = patchedLimits,
            blocking = cachedBlocking.copy(
                isBlocked = true,
                reason = cached.blocking?.reason ?: "traffic_limit_reached",
            ),
            limitReset = false,
        )
        // Order: persisted status, then flags, then telemetry, then the API cache is invalidated.
        encodeSubscriptionStatus(patched)
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, true)
        mainStorage.encode(KEY_LIMIT_EXHAUSTED_DATE, limitDayString())
        if (!LimitStateTelemetry.isBlocked()) {
            LimitStateTelemetry.setBlocked(true)
            BypassPolicy.appContext?.let {
                BypassPolicy.flushNow(it)
            } ?: Log.w("LimitStateTelemetry",
                "setBlocked(patchLimitReachedInPersistedStatus): no appContext (init not called yet), immediate skipped")
        }
        ApiService.invalidateSubscriptionCache()
        return patched
    }

    // endregion

    /** Patch the persisted status to unblock local gates after LimitReset. */
    fun patchLimitResetInPersistedStatus(): DetailedStatusResponse? {
        val cached = decodeSubscriptionStatus() ?: run {
            Log.w("MmkvManager", "patchLimitResetInPersistedStatus: no cached status to patch")
            return null
        }
        // Remaining is reset to the full daily limit; a status without limits keeps limits null.
        val patchedLimits = cached.limits?.let { l ->
            l.copy(
                usedTodayMb = 0,
                remainingMb = l.dailyDataMb,
                percentUsed = 0,
            )
        }
        val patched = cached.copy(
            isLimitExhausted = false,
            limits = patchedLimits,
            blocking = null,
            limitReset = true,
        )
        encodeSubscriptionStatus(patched)
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, false)
        mainStorage.remove(KEY_LIMIT_EXHAUSTED_DATE)
        // A limit reset also ends LimitedSubscription mode.
        encodeLimitedActive(false)
        if (LimitStateTelemetry.isBlocked()) {
            LimitStateTelemetry.setBlocked(false)
            BypassPolicy.appContext?.let {
                BypassPolicy.flushNow(it)
            } ?: Log.w("LimitStateTelemetry",
                "clearBlock(patchLimitResetInPersistedStatus): no appContext, immediate skipped")
        }
        ApiService.invalidateSubscriptionCache()
        return patched
    }

    /**
     * Patch the persisted status after an upgrade.
     * Clears all block/limit flags so the app stops showing limit/block screens.
     */
    fun patchUpgradeInPersistedStatus(): DetailedStatusResponse? {
        val cached = decodeSubscriptionStatus() ?: run {
            Log.w("MmkvManager", "patchUpgradeInPersistedStatus: no cached status to patch")
            return null
        }
        val patched = cached.copy(
            upgradeRequired = false,
            isLimitExhausted = false,
            limits = null,
            blocking = null,
            limitReset = true,
        )
        encodeSubscriptionStatus(patched)
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, false)
        mainStorage.remove(KEY_LIMIT_EXHAUSTED_DATE)
        // Also ends LimitedSubscription mode.
        encodeLimitedActive(false)
        if (LimitStateTelemetry.isBlocked()) {
            LimitStateTelemetry.setBlocked(false)
            BypassPolicy.appContext?.let {
                BypassPolicy.flushNow(it)
            } ?: Log.w("LimitStateTelemetry",
                "clearBlock(patchUpgradeInPersistedStatus): no appContext, immediate skipped")
        }
        ApiService.invalidateSubscriptionCache()
        return patched
    }

    /** Save config owner cache as JSON (tag -> owner_subscription mapping) */
    fun encodeConfigOwnerCache(cache: Map<String, ConfigOwnerSubscriptionResponse>) {
        try {
            val json = JsonCodec.toJson(cache)
            mainStorage.encode(KEY_CONFIG_OWNER_CACHE, json)
        } catch (e: Exception) {
            Log.e("MmkvManager", "Failed to cache config owner data", e)
        }
    }

    /** Persist the mirrored panel user ID; non-positive or null removes it */
    fun encodeMirroredUserId(userId: Int?) {
        if (userId != null && userId > 0) {
            mainStorage.encode(KEY_MIRRORED_USER_ID, userId)
        } else {
            mainStorage.remove(KEY_MIRRORED_USER_ID)
        }
    }

    /** Read mirrored panel user ID */
    fun decodeMirroredUserId(): Int? {
        // -1 marks "absent". Any non-positive value reads as null, matching
        // encodeMirroredUserId(), which removes such values.
        val id = mainStorage.decodeInt(KEY_MIRRORED_USER_ID, -1)
        return if (id > 0) id else null
    }

    /** Decode cached config owner data. Returns null if not cached or invalid. */
    fun decodeConfigOwnerCache(): Map<String, ConfigOwnerSubscriptionResponse>? {
        return try {
            val json = mainStorage.decodeString(KEY_CONFIG_OWNER_CACHE) ?: return null
            // The TypeToken keeps the value type, so map values come back as
            // ConfigOwnerSubscriptionResponse and not as generic maps.
            val type = object : TypeToken<Map<String, ConfigOwnerSubscriptionResponse>>() {}.type
            Gson().fromJson(json, type)
        } catch (e: Exception) {
            Log.e("MmkvManager", "Failed to decode config owner cache", e)
            null
        }
    }

    // ============ LAUNCH / FIRST SETUP / ONBOARDING ============
    /** Check if user has completed init setup flow (first launch auto-setup) */
    fun hasCompletedInitSetup(): Boolean = mainStorage.decodeBool(KEY_HAS_COMPLETED_INIT_SETUP, false)
    fun setHasCompletedInitSetup(value: Boolean) {
        mainStorage.encode(KEY_HAS_COMPLETED_INIT_SETUP, value)
    }
    fun hasSeenOnboarding(): Boolean = mainStorage.decodeBool(KEY_HAS_SEEN_ONBOARDING, false)
    fun setHasSeenOnboarding(value: Boolean) {
        mainStorage.encode(KEY_HAS_SEEN_ONBOARDING, value)
    }
    fun hasGivenDataConsent(): Boolean = mainStorage.decodeBool(KEY_HAS_GIVEN_DATA_CONSENT, false)
    fun setHasGivenDataConsent(value: Boolean) {
        mainStorage.encode(KEY_HAS_GIVEN_DATA_CONSENT, value)
    }

    /**
     * Clear ALL subscription-related caches from MMKV, including the limit flag and trial info.
     */
    fun clearAllSubscriptionCaches() {
        mainStorage.removeValueForKey(KEY_SUBSCRIPTION_STATUS)
        mainStorage.removeValueForKey(KEY_SUBSCRIPTION_STATUS_TIME)
        mainStorage.removeValueForKey(KEY_CONFIG_OWNER_CACHE)
        // LIMITED_ACTIVE is not cleared here; clearLimitExhaustedCache() clears it.
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, false)
        mainStorage.remove(KEY_LIMIT_EXHAUSTED_DATE)
        if (LimitStateTelemetry.isBlocked()) {
            LimitStateTelemetry.setBlocked(false)
            BypassPolicy.appContext?.let {
                BypassPolicy.flushNow(it)
            } ?: Log.w("LimitStateTelemetry",
                "clearBlock(clearAllSubscriptionCaches): no appContext, immediate skipped")
        }
        clearTrialInfo()
        ApiService.invalidateSubscriptionCache()
    }

    /** Reset the test delays of the supplied servers to 0. */
    fun clearAllTestDelayResults(serverGuids: List<String>?) {
        // A null list does nothing. Servers without affiliation info are skipped, not created.
        serverGuids?.forEach { guid ->
            decodeServerAffiliationInfo(guid)?.let { aff ->
                aff.testDelayMillis = 0L
                serverAffStorage.encode(guid, JsonCodec.toJson(aff))
            }
        }
    }

    /**
     * Clear the LIMIT_EXHAUSTED and LIMITED_ACTIVE flags.
     */
    fun clearLimitExhaustedCache() {
        mainStorage.encode(KEY_LIMIT_EXHAUSTED, false)
        mainStorage.remove(KEY_LIMIT_EXHAUSTED_DATE)
        // Unlike clearAllSubscriptionCaches(), this also clears LIMITED_ACTIVE but keeps the
        // cached status and trial info.
        encodeLimitedActive(false)
        if (LimitStateTelemetry.isBlocked()) {
            LimitStateTelemetry.setBlocked(false)
            BypassPolicy.appContext?.let {
                BypassPolicy.flushNow(it)
            } ?: Log.w("LimitStateTelemetry",
                "clearBlock(clearLimitExhaustedCache): no appContext, immediate skipped")
        }
        ApiService.invalidateSubscriptionCache()
    }
}
