/*
 * Keeps the VPN location list, the group the user picked and the group the server actually
 * applied, and persists them through MmkvManager settings. loadLocations fetches the list, adopts
 * a server-assigned group when locked and caches the response with its language, version and save
 * time; sanitizeSelection then repairs a pick that became unusable. loadFromCache restores the
 * list from that cache. selectLocation sends a pick through vpn-entries or ApiService: a refusal
 * reverts to the snapshot markPick took, and an unreachable server leaves a "group|id|time" record
 * for flushPendingSelect. Observers are called after list or selection changes.
 */
package com.dalrinia.vpn.handler

import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import app.core.BrowserLauncher
import app.core.DeviceIds
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.LocationChanged
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.VpnLocation
import com.dalrinia.vpn.subscription.VpnLocationServer
import com.dalrinia.vpn.subscription.VpnLocationsResponse
import com.google.gson.Gson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import java.util.Locale
import java.util.concurrent.CopyOnWriteArrayList
import com.dalrinia.vpn.subscription.selectVpnLocation

/**
 * Хранилище локаций, выбора клиента и применённого сервера.
 *
 * Публичные концепты:
 *  - [locations]  — полный список локаций от сервера.
 *  - [selectedGroup] — какую локацию хочет юзер (хранится в MMKV).
 *  - [appliedGroup]  — какую локацию реально применил сервер.
 *  - [effectiveLocation] — применённая локация, иначе выбранная/дефолтная.
 *  - [cacheAgeSec] — возраст кэша списка локаций.
 */
object VpnLocationStore {

    private const val TAG = "VpnLocationStore"

    /**
     * These keys share one settings store: CACHE_KEY holds the whole response as JSON,
     * CACHE_AT_KEY its save time in ms, CACHE_LANG_KEY the app language at save time and
     * VERSION_KEY the payload's locationsVersion.
     */
    private const val CACHE_KEY = "vpn_locations_cache"
    private const val CACHE_AT_KEY = "vpn_locations_cache_at"
    private const val CACHE_LANG_KEY = "vpn_locations_cache_lang"
    private const val VERSION_KEY = "vpn_locations_cache_version"
    /**
     * Stores the server's defaultGroup; in loadFromCache it overrides the default read from the
     * cached response JSON.
     */
    private const val DEFAULT_KEY = "vpn_default_group"
    // Хост живого тоннеля (см. appliedHost ниже).
    private const val ACTIVE_HOST_KEY = "tt_active_host"
    /**
     * No selection is stored as an empty string, and every reader treats a blank value as null.
     */
    private const val SELECTED_KEY = "vpn_selected_group"

    // Группа, выданная сервером, привязанная к хосту выданной ноды.
    // Используется как запасной вариант, когда хост не найден в vpn-entries.
    private const val SERVER_APPLIED_HOST_KEY = "assignment_server_applied_host"
    private const val SERVER_APPLIED_GROUP_KEY = "assignment_server_applied_group"

    /**
     * Holds the lowercased group written by rememberPickForTunnel, or an empty string when that
     * pick was not allowed.
     */
    const val PICK_ALLOWED_KEY = "vpn_pick_allowed_group"

    // Выбор, ещё не доставленный на сервер: "group|locationId|timestampMs".
    private const val SELECT_PENDING_KEY = "vpn_location_select_pending"
    /**
     * 24 hours in ms; pendingSelect ignores a record older than this or one whose timestamp lies
     * in the future.
     */
    private const val SELECT_PENDING_TTL_MS = 86_400_000L

    /**
     * Covers the whole fetch, including the service-account fallback and JSON parsing, inside
     * loadLocations.
     */
    private const val LOAD_TIMEOUT_MS = 20_000L

    private val gson = Gson()

    /** Локации из последнего [loadLocations] или [loadFromCache]. */
    @Volatile var locations: List<VpnLocation> = emptyList()
        private set

    /** Предыдущее состояние для возможности отката [markPick]. */
    @Volatile private var pickSnapshot: PickSnapshot? = null

    /**
     * A null group means nothing was selected before; reverting to it stores an empty selection.
     */
    data class PickSnapshot(val group: String?)

    /**
     * Host returned by the last config refetch in selectLocation or selectFromEntries; it is reset
     * to null when a pick is only queued for the server.
     */
    @Volatile var lastSelectRefetchedHost: String? = null
        private set

    /**
     * Set from the server response, from the cached response, or from DEFAULT_KEY, which wins in
     * loadFromCache.
     */
    @Volatile var defaultGroup: String? = null
        private set

    // Локация свободного юзера заперта сервером: сменить её нельзя.
    @Volatile var freeLocationLocked: Boolean = false
        /**
         * When true, sanitizeSelection leaves the choice to the server and isNodeSwitchBarred can
         * refuse node switches.
         */
        private set

    /**
     * A copy-on-write list lets notifyObservers iterate while observers add or remove themselves
     * from any thread.
     */
    private val observers = CopyOnWriteArrayList<Observer>()

    /**
     * Колбэк для подписчиков. Зовётся после изменений списка локаций или выбора.
     */
    fun interface Observer {
        fun onLocationsChanged()
    }

    /**
     * A blank stored version, which is written when the payload had none, reads as null.
     */
    val cachedLocationsVersion: String?
        get() = MmkvManager.decodeSettingsString(VERSION_KEY)?.takeIf { it.isNotEmpty() }

    fun isOutdatedBy(versionFromPayload: String?): Boolean =
        versionDiffers(versionFromPayload, cachedLocationsVersion)

    /**
     * Example: remote "7" with cached null or "6" gives true, remote "7" with cached "7" gives
     * false, and a null or empty remote always gives false.
     */
    internal fun versionDiffers(remote: String?, cached: String?): Boolean =
        !remote.isNullOrEmpty() && remote != cached

    /**
     * Returns -1 when no save time exists. If the clock was set back, the negative delta becomes
     * 0; a save 10_500 ms ago gives 10.
     */
    fun cacheAgeSec(): Long {
        val saved = MmkvManager.decodeSettingsLong(CACHE_AT_KEY, 0L)
        if (saved <= 0L) return -1L
        val delta = (System.currentTimeMillis() - saved) / 1000L
        return delta.coerceAtLeast(0L)
    }

    /**
     * Устарел ли кэш: список пуст или данные старше [maxAgeSec].
     */
    fun isStale(maxAgeSec: Int = ClientPolicy.INSTANCE.locationsStaleSec): Boolean {
        // An empty list counts as stale even when the saved timestamp is fresh.
        if (locations.isEmpty()) return true
        val saved = MmkvManager.decodeSettingsLong(CACHE_AT_KEY, 0L)
        if (saved <= 0L) return true
        val age = System.currentTimeMillis() - saved
        // A negative age, from a clock set back, also counts as stale. With maxAgeSec 300, an age
        // of 299_999 ms is fresh and 300_000 ms is stale; the Int is widened to Long before
        // multiplying.
        return age < 0L || age >= maxAgeSec * 1000L
    }

    /**
     * Reflects only the last getVpnLocations call; any other status, or no call yet, gives false.
     */
    val lastLoadUnauthorized: Boolean
        get() = ApiService.lastVpnLocationsHttpCode == 401

    /**
     * Synchronized on the object together with the notice methods. It neither notifies observers
     * nor touches the cache timestamp, so isStale still reflects the original fetch time.
     */
    @Synchronized
    fun loadFromCache() {
        val cachedJson = MmkvManager.decodeSettingsString(CACHE_KEY)
        if (!cachedJson.isNullOrEmpty()) {
            try {
                val parsed = gson.fromJson(cachedJson, VpnLocationsResponse::class.java)
                if (parsed != null) {
                    val cachedLang = MmkvManager.decodeSettingsString(CACHE_LANG_KEY)
                    val appLocales = AppCompatDelegate.getApplicationLocales()
                    // Uses the first app-level locale, or BrowserLauncher.defaultLocale() when
                    // none is set; persistResponse picks the language the same way.
                    val locale = (if (appLocales.isEmpty()) null else appLocales.get(0))
                        ?: BrowserLauncher.defaultLocale()
                    val curLang = locale.language.lowercase(Locale.ROOT)
                    // Кэш на другом языке: языкозависимое поле сбрасываем.
                    locations = if (cachedLang.isNullOrEmpty() || cachedLang == curLang) {
                        parsed.locations
                    } else {
                        // For example, a cache saved in "en" read under "ru" keeps every location
                        // but with servers null, so the hostname match in appliedLocation finds
                        // nothing until the next loadLocations.
                        parsed.locations.map { it.copy(servers = null) }
                    }
                    freeLocationLocked = parsed.freeLocationLocked
                    // A null default in the cache keeps whatever default is already in memory.
                    if (parsed.defaultGroup != null) defaultGroup = parsed.defaultGroup
                }
            } catch (e: Exception) {
                // Unparsable JSON leaves locations and the lock flag unchanged, and the stored
                // default below is still applied.
                Log.w(TAG, "Bad cache JSON", e)
            }
        }

        val modelDefault = MmkvManager.decodeSettingsString(DEFAULT_KEY)
        if (!modelDefault.isNullOrEmpty()) defaultGroup = modelDefault
    }

    /**
     * Пишет выбранную группу и обновляет выбор в кэше ответа.
     */
    private fun writeSelection(group: String?) {
        // The selection must be stored first, because repersistSelection reads selectedGroup back
        // from settings when it rewrites the cached snapshot.
        selectedGroup = group
        MmkvManager.encodeSettings(SELECTED_KEY, group ?: "")
        repersistSelection(locationIdOf(group))
    }

    /**
     * Текущая группа юзера (из MMKV). Если null или не совпадает ни с одной
     * реальной локацией — вызовите [sanitizeSelection] после [loadLocations].
     */
    var selectedGroup: String?
        get() = savedSelectedGroup()
        /**
         * There is no backing field: the setter only writes settings, and the getter reads them
         * back, so null becomes "" and then null again.
         */
        private set(value) {
            MmkvManager.encodeSettings(SELECTED_KEY, value ?: "")
        }

    fun addObserver(o: Observer) {
        // Registering the same observer twice keeps one entry, so it is called once per change.
        observers.addIfAbsent(o)
    }

    fun removeObserver(o: Observer) {
        observers.remove(o)
    }

    /** Выбранная юзером локация (матч по [selectedGroup]). */
    val currentLocation: VpnLocation?
        get() {
            // Null when nothing is selected or the group is missing from the current list, for
            // example before any load.
            val g = selectedGroup ?: return null
            return locations.firstOrNull { it.group == g }
        }

    fun currentServer(forProtocol: String): VpnLocationServer? =
        currentLocation?.server(forProtocol)

    /**
     * Локация, реально применённая сервером. Сначала ищем группу хоста в
     * vpn-entries, затем — локацию, среди серверов которой есть [appliedHost].
     */
    val appliedLocation: VpnLocation? get() {
        // Example: with host "n1.example" and a vpn-entries group "de" that exists in locations,
        // that location is returned. Otherwise the first location whose servers list that
        // hostname, compared case-insensitively, is returned.
        val host = appliedHost ?: return null
        VpnEntriesStore.INSTANCE.current()?.entryFor(host)?.group?.let { g ->
            locations.firstOrNull { it.group == g }?.let { return it }
        }
        return locations.firstOrNull { loc ->
            loc.servers?.any { it.hostname.equals(host, ignoreCase = true) } == true
        }
    }

    /** Текущий applied-хост (tt_active_host живого тоннеля либо хост активного сервера). */
    val appliedHost: String? get() = try {
        // While the tunnel runs, the stored live host is preferred. When the tunnel is down or
        // that value is blank, the address from the selected server config is used.
        val active = if (V2RayServiceManager.isRunningPersistent())
            MmkvManager.decodeSettingsString(ACTIVE_HOST_KEY)?.takeIf { it.isNotBlank() }
        else null
        active ?: MmkvManager.selectServer
            ?.let { MmkvManager.decodeServerConfig(it) }
            ?.server?.takeIf { it.isNotBlank() }
    } catch (e: Exception) {
        Log.w(TAG, "appliedHost failed", e)
        null
    }

    /** Применённая локация, иначе выбранная, иначе дефолтная. */
    val effectiveLocation: VpnLocation? get() {
        // When a group is selected but missing from the list, the result is null; defaultGroup is
        // only tried when nothing is selected.
        appliedLocation?.let { return it }
        val g = selectedGroup ?: defaultGroup ?: return null
        return locations.firstOrNull { it.group == g }
    }

    /**
     * Группа для хоста [host]: из vpn-entries, иначе из записанного решения
     * сервера ([serverAppliedGroupFor]).
     */
    fun groupForHost(host: String?): String? {
        // Blank hosts give null; a vpn-entries group takes priority over the recorded server
        // decision.
        if (host.isNullOrBlank()) return null
        VpnEntriesStore.INSTANCE.current()?.entryFor(host)?.group?.let { return it }
        return serverAppliedGroupFor(host)
    }

    /** Группа, которую сервер реально применил. */
    val appliedGroup: String? get() = appliedLocation?.group ?: serverAppliedGroupFor(appliedHost)

    /**
     * Группа, которую сервер выдал для хоста [host], либо null, если запись
     * относится к другому хосту.
     */
    private fun serverAppliedGroupFor(host: String?): String? {
        // Applies only when the recorded host equals the given host, ignoring case. Any exception
        // while reading gives null.
        if (host.isNullOrBlank()) return null
        try {
            if (MmkvManager.decodeSettingsString(SERVER_APPLIED_HOST_KEY).equals(host, ignoreCase = true)) {
                MmkvManager.decodeSettingsString(SERVER_APPLIED_GROUP_KEY)
                    ?.takeIf { it.isNotBlank() }
                    ?.let { return it }
            }
        } catch (e: Exception) {
        }
        return null
    }

    /**
     * Both values must be non-blank; otherwise nothing is written and the earlier record stays.
     */
    fun recordServerAppliedGroup(host: String?, group: String?) {
        val h = host?.takeIf { it.isNotBlank() } ?: return
        val g = group?.takeIf { it.isNotBlank() } ?: return
        try {
            MmkvManager.encodeSettings(SERVER_APPLIED_HOST_KEY, h)
            MmkvManager.encodeSettings(SERVER_APPLIED_GROUP_KEY, g)
        } catch (e: Exception) {
            Log.w(TAG, "recordServerAppliedGroup failed", e)
        }
    }

    /**
     * Принимает группу, назначенную сервером, как выбор юзера.
     * Ничего не делает, если группа пуста или уже выбрана.
     */
    fun adoptAssignedGroup(assignedGroup: String?, refetchConfig: Boolean = true) {
        // Writes the group as the user's pick. Any pick snapshot and pending record are left
        // untouched.
        val found = assignedGroup?.takeIf { it.isNotBlank() } ?: return
        if (found == selectedGroup) return

        val previous = selectedGroup
        selectedGroup = found
        MmkvManager.encodeSettings(SELECTED_KEY, found)
        Log.w(TAG, "adoptAssignedGroup: '$previous' → '$found' (server decision)")
        // The refetch runs in the background, so observers below are notified before the new
        // config arrives.
        if (refetchConfig) {
            refetchPersonalConfigAfterGroupChange("server_assignment")
        }
        // A location-changed notice is recorded only when the group is present in the current
        // list.
        locations.firstOrNull { it.group == found }?.let { loc ->
            recordLocationChanged(LocationChanged(loc.group, loc.city ?: loc.country, loc.countryCode, loc.flag))
        }
        notifyObservers()
    }

    private fun refetchPersonalConfigAfterGroupChange(reason: String) {
        // Fire-and-forget coroutine on a fresh scope: nothing awaits or cancels it, and failures
        // are only logged by class name.
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val token = SecureAuthStore.getToken()
                if (token.isNullOrBlank()) {
                    Log.w(TAG, "refetchConfig($reason): no token — skipped")
                    return@launch
                }
                // The entry-based config for the group selected when the coroutine runs comes
                // first; the token-based server refetch is used when no entry exists or that
                // returns null.
                val host = blockEntryOf(selectedGroup)?.let { PersonalConfigRefetch.fromEntries(it.id, reason) }
                    ?: PersonalConfigRefetch.refetch(token, reason)
                Log.w(TAG, "refetchConfig($reason): host=$host — node now comes from the server")
            } catch (e: Exception) {
                Log.w(TAG, "refetchConfig($reason) failed: ${e.javaClass.simpleName}")
            }
        }
    }

    fun savedSelectedGroup(): String? =
        MmkvManager.decodeSettingsString(SELECTED_KEY)?.takeIf { it.isNotBlank() }

    /**
     * Does nothing when no group is stored. It also drops any pending pick, so a dead location is
     * not sent to the server later, and clears the selection in the cached snapshot.
     */
    fun clearSelectionForDeadLocation() {
        if (savedSelectedGroup() == null) return
        selectedGroup = null
        clearPendingSelect()
        repersistSelection(null)
        notifyObservers()
    }

    /**
     * Запоминает для тоннеля сохранённую группу, если её выбор разрешён.
     */
    fun rememberPickForTunnel(): Boolean {
        // Example: an allowed "DE-1" is stored as "de-1". A disallowed or absent group stores "",
        // so pickAllowedInTunnel then returns false for any group.
        val saved = savedSelectedGroup()
        val applied = pickAllowed(saved)
        MmkvManager.encodeSettings(PICK_ALLOWED_KEY, if (applied) saved?.lowercase().orEmpty() else "")
        return applied
    }

    /**
     * Разрешён ли выбор [savedGroup], запомненный [rememberPickForTunnel].
     */
    fun pickAllowedInTunnel(savedGroup: String?): Boolean {
        if (savedGroup.isNullOrBlank()) return false
        // Both sides use the same lowercase call, so the match ignores case.
        return MmkvManager.decodeSettingsString(PICK_ALLOWED_KEY) == savedGroup.lowercase()
    }

    /**
     * Запрещена ли смена ноды на [targetGuid]: при запертой локации нельзя
     * переключаться между нодами защищённых подписок.
     */
    fun isNodeSwitchBarred(targetGuid: String): Boolean {
        // A node counts as its own subscription when its server config names a subscription and
        // that subscription is marked protected.
        fun isOwnSubscription(guid: String): Boolean {
            val subscriptionId = MmkvManager.decodeServerConfig(guid)
                ?.subscriptionId
                ?.takeIf { it.isNotEmpty() }
                ?: return false
            return MmkvManager.decodeSubscription(subscriptionId)?.isProtected == true
        }

        // Barred only when the location is locked, a node is selected, the target differs from it,
        // and both belong to protected subscriptions.
        if (!freeLocationLocked) return false
        val selectServer = MmkvManager.selectServer ?: return false
        if (targetGuid == selectServer) return false
        return isOwnSubscription(selectServer) && isOwnSubscription(targetGuid)
    }

    /**
     * Авторитетный запрос списка локаций с сервера.
     *
     * Возвращает `true`, когда свежий ответ принят. `false` на любой сбой или таймаут.
     */
    suspend fun loadLocations(token: String?): Boolean = withContext(Dispatchers.IO) {
        // Any null response, success=false, timeout or exception yields false and leaves the
        // in-memory list as it was.
        return@withContext try {
            val response = withTimeout(LOAD_TIMEOUT_MS) {
                ServiceAccountFallback.withServiceAccountFallback("loadLocations") {
                    ApiService.getVpnLocations(token.orEmpty(), DeviceIds.deviceId(AngApplication.application))
                        ?.let { gson.fromJson(it, VpnLocationsResponse::class.java) }
                }
            }
            if (response == null) return@withContext false
            if (!response.success) {
                Log.w(TAG, "loadLocations: success=false")
                return@withContext false
            }
            // The new list is set before sanitizeSelection and persistResponse, so both work on
            // the fresh data.
            locations = response.locations
            freeLocationLocked = response.freeLocationLocked
            response.defaultGroup?.let {
                defaultGroup = it
                MmkvManager.encodeSettings(DEFAULT_KEY, it)
            }
            // Локация заперта — выбором становится назначенная сервером группа.
            if (freeLocationLocked) {
                // The first location flagged isAssigned is the one adopted; without such a flag
                // the selection is kept.
                val assigned = response.locations.firstOrNull { it.isAssigned }?.group
                if (!assigned.isNullOrEmpty() && assigned != selectedGroup) {
                    Log.w(TAG,
                        "loadLocations: system assigned '$assigned' (was '$selectedGroup') — adopting"
                    )
                    selectedGroup = assigned
                    MmkvManager.encodeSettings(SELECTED_KEY, assigned)
                }
            }
            // Runs after any adoption, so the cached snapshot records the selection as adopted.
            // The save time and version are written only after the JSON.
            persistResponse(response)
            MmkvManager.encodeSettings(CACHE_AT_KEY, System.currentTimeMillis())
            // A missing version is stored as "", which cachedLocationsVersion reads as null.
            MmkvManager.encodeSettings(VERSION_KEY, response.locationsVersion.orEmpty())
            sanitizeSelection()
            notifyObservers()
            true
        } catch (e: TimeoutCancellationException) {
            Log.w(TAG, "loadLocations: timeout after ${LOAD_TIMEOUT_MS}ms")
            false
        } catch (e: Exception) {
            Log.w(TAG, "loadLocations failed", e)
            false
        }
    }

    /**
     * The snapshot carries the current selection and the app language, which loadFromCache
     * compares to decide whether to keep servers.
     */
    private fun persistResponse(response: VpnLocationsResponse) {
        try {
            // Prefers the primary server id, then the first server id. Unlike locationIdOf, it
            // never falls back to the location's own id.
            val selectedId = currentLocation?.primaryServerId ?: currentLocation?.serverIds?.firstOrNull()
            val snapshot = response.copy(selectedLocationId = selectedId, selectedGroup = selectedGroup)
            MmkvManager.encodeSettings(CACHE_KEY, gson.toJson(snapshot))
            val appLocales = AppCompatDelegate.getApplicationLocales()
            val locale = (if (appLocales.isEmpty()) null else appLocales.get(0))
                ?: BrowserLauncher.defaultLocale()
            MmkvManager.encodeSettings(CACHE_LANG_KEY, locale.language.lowercase(Locale.ROOT))
        } catch (e: Exception) {
            Log.w(TAG, "persistResponse failed", e)
        }
    }

    /**
     * Does nothing when no cache exists. Only the selection fields are rewritten, and a null
     * locationId clears the stored id.
     */
    private fun repersistSelection(locationId: Int?) {
        val cachedJson = MmkvManager.decodeSettingsString(CACHE_KEY)
        try {
            if (cachedJson != null) {
                val response = gson.fromJson(cachedJson, VpnLocationsResponse::class.java)
                if (response != null) {
                    MmkvManager.encodeSettings(
                        CACHE_KEY,
                        gson.toJson(response.copy(selectedLocationId = locationId, selectedGroup = selectedGroup))
                    )
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "repersistSelection failed", e)
        }
    }

    /** Снимок последнего авторесета, либо null. */
    data class AutoResetNotice(val previousCity: String, val newCity: String)

    /**
     * Kept in memory only, set by sanitizeSelection, and lost when the process ends.
     */
    @Volatile private var autoResetNotice: AutoResetNotice? = null

    /** Одноразово отдаёт уведомление об авторесете и сбрасывает его. */
    @Synchronized
    fun consumeAutoResetNotice(): AutoResetNotice? = autoResetNotice.also { autoResetNotice = null }

    /** Ожидающее показа уведомление о смене локации (JSON [LocationChanged]). */
    private const val LOCATION_CHANGED_KEY = "vpn_location_changed_pending"

    @Synchronized
    fun recordLocationChanged(changed: LocationChanged) {
        try {
            MmkvManager.encodeSettings(LOCATION_CHANGED_KEY, Gson().toJson(changed))
        } catch (e: Exception) {
            Log.w(TAG, "recordLocationChanged: failed to persist", e)
        }
    }

    /** Одноразово отдаёт уведомление о смене локации и сбрасывает его. */
    @Synchronized
    fun consumeLocationChangedNotice(): LocationChanged? {
        val json = MmkvManager.decodeSettingsString(LOCATION_CHANGED_KEY)
        if (json.isNullOrBlank()) return null
        // The key is cleared before parsing, so a bad JSON notice is dropped and not retried.
        MmkvManager.encodeSettings(LOCATION_CHANGED_KEY, "")
        return try {
            Gson().fromJson(json, LocationChanged::class.java)
        } catch (e: Exception) {
            Log.w(TAG, "consumeLocationChangedNotice: bad JSON", e)
            null
        }
    }

    /**
     * Case-insensitive; a null status or any other value counts as open.
     */
    private fun isClosedStatus(status: String?): Boolean =
        when (status?.lowercase(Locale.ROOT)) {
            "maintenance", "disabled", "overloaded" -> true
            else -> false
        }

    /**
     * Runs only with a selection and a non-empty list. It does not notify observers; loadLocations
     * does that right after.
     */
    private fun sanitizeSelection() {
        val cur = selectedGroup ?: return
        if (locations.isEmpty()) return

        // Запертая локация закрыта — новую назначает сервер.
        if (freeLocationLocked) {
            // When locked, the selection is never changed here: a closed or inactive assigned
            // location only triggers a background request to AssignmentRefresher.
            if (locations.any { it.group == cur && (!it.isActive || isClosedStatus(it.status)) }) {
                Log.w(TAG, "sanitizeSelection: locked, assigned '$cur' is closed — asking the server")
                CoroutineScope(Dispatchers.IO).launch {
                    try {
                        AssignmentRefresher.refresh(
                            AngApplication.application.applicationContext,
                            AssignmentRefresher.Trigger.ASSIGNED_CLOSED,
                        )
                    } catch (e: Exception) {
                        Log.w(TAG, "sanitizeSelection: assignment ask failed: ${e.message}")
                    }
                }
            }
            return
        }

        // Сохранённая группа ещё существует в `locations` и доступна → нечего чинить.
        val isValid = locations.any { it.group == cur && it.isActive && it.isSelectable }
        if (isValid) return

        // defaultGroup is taken without checking that it is active or selectable. Example: "a" is
        // inactive, no default, first active selectable "b" → migrate to "b".
        val fallback = defaultGroup ?: locations.firstOrNull { it.isActive && it.isSelectable }?.group ?: return
        if (fallback == cur) return

        // A missing city falls back to the group string in the notice.
        val curCity = locations.firstOrNull { it.group == cur }?.city ?: cur
        val newCity = locations.firstOrNull { it.group == fallback }?.city ?: fallback
        Log.w(TAG, "sanitizeSelection: '$cur' unavailable, migrating to '$fallback'")
        selectedGroup = fallback
        MmkvManager.encodeSettings(SELECTED_KEY, fallback)
        autoResetNotice = AutoResetNotice(previousCity = curCity, newCity = newCity)
        locations.firstOrNull { it.group == fallback }?.let { newLoc ->
            recordLocationChanged(
                LocationChanged(newLoc.group, newLoc.city ?: newLoc.country, newLoc.countryCode, newLoc.flag)
            )
        }
    }

    /**
     * Откатывает выбор к снимку, сделанному в [markPick]. При [alsoRemote]
     * заново получает конфиг для восстановленной группы. Возвращает
     * восстановленную группу или null, если снимка нет.
     */
    suspend fun revertLastPick(alsoRemote: Boolean): String? {
        // The snapshot is used once; a second call returns null. A snapshot of an empty selection
        // also returns null after clearing the pick.
        val snap = pickSnapshot ?: return null
        pickSnapshot = null
        writeSelection(snap.group)
        clearPendingSelect()
        // Only a local entry-based refetch is attempted; the server is not told about the revert.
        if (alsoRemote) blockEntryOf(snap.group)?.let { PersonalConfigRefetch.fromEntries(it.id, "switch_reverted") }
        notifyObservers()
        return snap.group
    }

    /**
     * Запомнить выбор [group] локально. При [rollback]=true уже сделанный снимок
     * для отката сохраняется, иначе снимок берётся заново. Возвращает true,
     * если выбор реально сменился.
     */
    fun markPick(group: String, rollback: Boolean): Boolean {
        // Example: "a" is selected, markPick("b", false) snapshots "a", then markPick("c", true)
        // keeps that snapshot, so a revert returns to "a". The result is true only when the group
        // changed.
        val before = selectedGroup
        if (!rollback || pickSnapshot == null) {
            pickSnapshot = PickSnapshot(before)
        }
        writeSelection(group)
        notifyObservers()
        return before != group
    }

    fun pickAllowed(group: String?): Boolean = LocationSwitchRules.INSTANCE.pickAllowed(locations, freeLocationLocked, group)

    /** Id локации для запроса выбора: основной сервер, первый сервер или id самой локации. */
    private fun locationIdOf(group: String?): Int? {
        // Example: a location with primaryServerId null and serverIds [12, 15] gives 12; with no
        // server ids, its own id; an unknown group gives null.
        if (group == null) return null
        val loc = locations.firstOrNull { it.group == group }
        return loc?.primaryServerId ?: loc?.serverIds?.firstOrNull() ?: loc?.id
    }

    /**
     * Returns the first ordered entry whose group matches, or null when blank, no entries block
     * exists, or nothing matches.
     */
    private fun blockEntryOf(group: String?): VpnEntriesBlock.Entry? {
        val g = group?.takeIf { it.isNotBlank() } ?: return null
        return VpnEntriesStore.INSTANCE.current()
            ?.orderedEntries(g, g, pickAllowed(g))
            ?.firstOrNull { it.group == g }
    }

    /**
     * Writes only when something is pending, so an already empty key is not rewritten.
     */
    private fun clearPendingSelect() {
        val pending = MmkvManager.decodeSettingsString(SELECT_PENDING_KEY)
        if (!pending.isNullOrBlank()) {
            MmkvManager.encodeSettings(SELECT_PENDING_KEY, "")
        }
    }

    /** Отложенный выбор (группа и id локации), если он не старше [SELECT_PENDING_TTL_MS]. */
    private fun pendingSelect(now: Long): Pair<String, Int?>? {
        // Example: "de|12|1000" at now 5000 gives ("de", 12); "de||1000" gives a null id. A record
        // with fewer than three parts, a bad time or a blank group gives null.
        val raw = MmkvManager.decodeSettingsString(SELECT_PENDING_KEY) ?: return null
        val parts = raw.split('|')
        val savedAt = parts.getOrNull(2)?.toLongOrNull() ?: return null
        val group = parts[0].takeIf { it.isNotBlank() } ?: return null
        val age = now - savedAt
        if (age in 0..SELECT_PENDING_TTL_MS) {
            return Pair(group, parts[1].toIntOrNull())
        }
        return null
    }

    fun selectionPending(now: Long = System.currentTimeMillis()): Boolean = pendingSelect(now) != null

    /**
     * Clears lastSelectRefetchedHost because no new config was fetched for this pick.
     */
    private fun rememberForServer(group: String?, locationId: Int?) {
        MmkvManager.encodeSettings(SELECT_PENDING_KEY, "$group|${locationId ?: ""}|${System.currentTimeMillis()}")
        lastSelectRefetchedHost = null
        notifyObservers()
    }

    /**
     * Выбор локации без сервера: конфиг собирается из vpn-entries, а сам
     * выбор откладывается до следующей доставки на сервер.
     */
    private suspend fun selectFromEntries(group: String?, locationId: Int?): Boolean {
        // Returns false when there is no entries block, when the location is known but not
        // selectable, or when no entry or host is obtained. Only on success is the pending record
        // written.
        val block = VpnEntriesStore.INSTANCE.current() ?: return false
        val location = locations.firstOrNull { it.group == group }
        if (location != null && !location.isSelectable) return false
        val entry = block.orderedEntries(group, group, pickAllowed(group)).firstOrNull() ?: return false
        val host = PersonalConfigRefetch.fromEntries(entry.id, "manual_select_offline") ?: return false
        MmkvManager.encodeSettings(SELECT_PENDING_KEY, "$group|${locationId ?: ""}|${System.currentTimeMillis()}")
        EntryWalk.reset("manual_select")
        lastSelectRefetchedHost = host
        notifyObservers()
        EntryPreProbe.schedule(AngApplication.application, "location")
        return true
    }

    /**
     * skipServer goes through entries and reports Unreachable either way. A down tunnel tries
     * entries first and stops on success. A server refusal reverts the pick, no answer queues it
     * as Unreachable, and acceptance refetches the config.
     */
    suspend fun selectLocation(
        token: String?,
        group: String?,
        skipServer: Boolean = false,
        groupChanged: Boolean = true,
    ): SelectOutcome = withContext(Dispatchers.IO) {
        val locationId = locationIdOf(group)
        // Без живого тоннеля (или без сервера) сначала пробуем vpn-entries.
        if (skipServer || !V2RayServiceManager.isRunningPersistent()) {
            if (selectFromEntries(group, locationId)) {
                // With skipServer the result is Unreachable even on success, because the server
                // has not yet seen the pick; selectFromEntries queued it.
                return@withContext if (skipServer) SelectOutcome.Unreachable else SelectOutcome.Accepted(false)
            }
            if (skipServer) {
                rememberForServer(group, locationId)
                return@withContext SelectOutcome.Unreachable
            }
        }
        val response = ApiService.selectVpnLocation(token.orEmpty(), locationId, group)
        // Stops here if the caller was cancelled while the request ran, before any local state
        // changes.
        coroutineContext.ensureActive()
        val refusal = LocationSwitchRules.INSTANCE.refusalCode(
            response.httpStatus, response.success, response.code, response.vpnDeniedReason, response.error
        )
        if (refusal != null) {
            Log.w(TAG, "selectLocation: refused, code=$refusal status=${response.httpStatus}")
            // A remote refetch for the restored group happens only when the tunnel is not running.
            revertLastPick(!V2RayServiceManager.isRunningPersistent())
            return@withContext SelectOutcome.Refused(refusal)
        }
        if (!response.success) {
            Log.w(TAG, "selectLocation: no answer, status=${response.httpStatus} error=${response.error}")
            if (!selectFromEntries(group, locationId)) {
                rememberForServer(group, locationId)
            }
            return@withContext SelectOutcome.Unreachable
        }
        clearPendingSelect()
        // When the group is unchanged and no reconnect is needed, the current profile host is
        // reused without a refetch.
        val host = if (!groupChanged && !response.needsReconnect) {
            PersonalConfigRefetch.selectedProfileHost()
        } else {
            // A reconnect is requested only when the server asks for it and the tunnel is running.
            val reconnect = response.needsReconnect && V2RayServiceManager.isRunningPersistent()
            blockEntryOf(group)?.let { entry ->
                EntryWalk.reset("manual_select")
                PersonalConfigRefetch.fromEntries(entry.id, "manual_select", reconnect)
            } ?: PersonalConfigRefetch.refetch(token.orEmpty(), "manual_select", reconnect)
        }
        lastSelectRefetchedHost = host
        notifyObservers()
        EntryPreProbe.schedule(AngApplication.application, "location")
        SelectOutcome.Accepted(response.needsReconnect)
    }

    /**
     * Returns only the HTTP status; the local selection and any pending record are untouched.
     */
    suspend fun restoreServerSelection(token: String?, group: String?): Int = withContext(Dispatchers.IO) {
        val response = ApiService.selectVpnLocation(token.orEmpty(), locationIdOf(group), group)
        Log.i(TAG, "restoreServerSelection: group=$group success=${response.success} status=${response.httpStatus}")
        response.httpStatus
    }

    /** Доставляет на сервер отложенный выбор, если он ещё актуален. */
    suspend fun flushPendingSelect(token: String?) {
        withContext(Dispatchers.IO) {
            val pending = pendingSelect(System.currentTimeMillis())
            // An expired or unparsable record is cleared rather than retried.
            if (pending == null) {
                clearPendingSelect()
                return@withContext
            }
            val (group, locationId) = pending
            val response = ApiService.selectVpnLocation(token.orEmpty(), locationId, group)
            // Иначе отложенный выбор остаётся до следующей попытки.
            val settled = response.success || response.code != null || response.vpnDeniedReason != null ||
                response.status != null || response.error?.startsWith("http-") == true ||
                response.error == "LOCATION_LOCKED_FOR_FREE"
            // A definite refusal also clears the record, so the pick is not resent; the local
            // selection is not reverted here.
            if (settled) {
                clearPendingSelect()
            }
        }
    }

    /**
     * Observers run on the caller's thread, often an IO thread. One that throws is logged and the
     * rest are still called.
     */
    private fun notifyObservers() {
        observers.forEach { obs ->
            try {
                obs.onLocationsChanged()
            } catch (e: Exception) {
                Log.w(TAG, "Observer threw", e)
            }
        }
    }

}
