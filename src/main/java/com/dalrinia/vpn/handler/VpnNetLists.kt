package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.google.gson.Gson
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import java.util.Locale
import java.util.concurrent.CancellationException
import com.dalrinia.vpn.subscription.getVpnConfig
import com.dalrinia.vpn.subscription.vpnNetListsRequest

/**
 * Свежие списки сети ([PATH]).
 *
 * Освежаются в фоне по событиям (холодный старт, foreground, смена сети,
 * подключение), не чаще [MIN_INTERVAL_MS]; свежими считаются [STALE_MS] на
 * той же сети. Пока VPN работает, ответ не применяется.
 */
object VpnNetLists {
    private const val TAG = "VpnNetLists"

    const val PATH = "/vpn/net-lists"

    /** Минимальная пауза между лукапами (даже при потоке событий). */
    const val MIN_INTERVAL_MS = 30_000L

    /** Списки считаются свежими 10 минут на той же сети. */
    const val STALE_MS = 600_000L

    /**
     * Бюджет подключения: быстрый лукап успевает втиснуть регион в ЭТО
     * подключение, медленный — нет (придёт фоном, для следующего).
     */
    const val CONNECT_BUDGET_MS = 3_000L

    const val TRIGGER_COLD_START = "cold_start"
    const val TRIGGER_FOREGROUND = "foreground"
    const val TRIGGER_NETWORK_CHANGED = "network_changed"
    const val TRIGGER_CONNECT = "connect"
    const val TRIGGER_PUSH = "push"

    /**
     * No replay: subscribers see only changes emitted after they subscribe.
     */
    private val _regionChanged = MutableSharedFlow<String>(extraBufferCapacity = 4)
    val regionChanged: SharedFlow<String> = _regionChanged.asSharedFlow()

    private const val KEY_LISTS_AT = "net_lists_at_ms"
    private const val KEY_LISTS_NET = "net_lists_net"

    /** Последний увиденный регион — для детекта СМЕНЫ региона. */
    private const val KEY_LAST_COUNTRY = "net_lists_last_country"

    /**
     * SupervisorJob keeps one failed launch from cancelling later refreshes.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val gson = Gson()
    private val lock = Any()

    @Volatile private var inFlight: CompletableDeferred<Boolean>? = null
    @Volatile private var lastStartMs = 0L

    /** In-flight и время последнего СТАРТА отсутствующего блока. */
    @Volatile private var blockInFlight: CompletableDeferred<Boolean>? = null
    @Volatile private var blockLastStartMs = 0L

    /** Для детекта СМЕНЫ сети — запоминаем последний увиденный net. */
    @Volatile private var seenNet: String? = null

    /** Первый ли это use-site НА ЭТОМ ПРОЦЕССЕ (≈ cold start). */
    @Volatile private var foregroundSeen = false

    /** Разобранный ответ [PATH]. */
    data class Answer(
        val success: Boolean,
        val country: String?,
        val v: Long?,
        val relays: List<VpnEntriesBlock.Relay>,
        val relayForced: Boolean,
        val directBlockedByNet: VpnEntriesBlock.BlockedByNet?,
        val directBlocked: List<Long>,
        val relayDead: Map<String, List<Long>>,
        val relayDrain: List<Long> = emptyList(),
    ) {
        /** Наложить списки ответа на сохранённый блок; остальное в блоке не меняется. */
        fun applyTo(stored: VpnEntriesBlock): VpnEntriesBlock = stored.copy(
            relays = relays,
            relayForced = relayForced,
            directBlockedByNet = directBlockedByNet,
            directBlocked = directBlocked,
            relayDead = relayDead,
            relayDrain = relayDrain,
        )

        /** Версия блока в ответе есть и отличается от сохранённой. */
        fun blockMoved(stored: VpnEntriesBlock): Boolean = v != null && v != stored.v
    }

    /** Сырая раскладка ответа для Gson. */
    data class Raw(
        val success: Boolean?,
        val country: String?,
        val v: JsonElement?,
        val relays: List<VpnEntriesBlock.Companion.RawRelay>?,
        val relayForced: Boolean?,
        val directBlockedByNet: JsonElement?,
        val directBlocked: JsonElement?,
        val relayDead: JsonElement?,
        val relayDrain: JsonElement?,
    )

    /** Разобрать ответ [PATH]. Пусто/битый — null. */
    fun parse(json: String?): Answer? {
        if (json.isNullOrBlank()) return null
        return try {
            val tree = JsonParser.parseString(json)
            // Arrays and primitives at top level are rejected before Gson maps them.
            if (!tree.isJsonObject) return null
            val raw = gson.fromJson(tree, Raw::class.java) ?: return null
            Answer(
                success = raw.success == true,
                country = raw.country?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() },
                v = raw.v?.runCatching { asLong }?.getOrNull(),
                relays = VpnEntriesBlock.relaysFrom(raw.relays),
                relayForced = raw.relayForced == true,
                directBlockedByNet = VpnEntriesBlock.byNetFrom(raw.directBlockedByNet),
                directBlocked = VpnEntriesBlock.directBlockedFrom(raw.directBlocked),
                relayDead = VpnEntriesBlock.relayDeadFrom(raw.relayDead),
                relayDrain = VpnEntriesBlock.relayDrainFrom(
                    raw.relayDrain, VpnEntriesBlock.relaysFrom(raw.relays),
                ),
            )
        } catch (e: Exception) {
            null
        }
    }

    /** Точка входа для use-site'ов (старт сервиса / foreground / смена сети). */
    fun refreshAsync(context: Context, trigger: String, force: Boolean = false) {
        val app = context.applicationContext
        // No timeout: the launched coroutine waits for the whole lookup.
        scope.launch { refresh(app, trigger, connectBound = force, timeoutMs = null) }
    }

    /**
     * Освежить списки ПЕРЕД тем, как стартовать vpn — не дольше
     * [CONNECT_BUDGET_MS]. Блок есть и списки свежие → сразу go (ноль сетевой
     * работы); нет — пробуем их достать, но не ценой своего подключения: не
     * успел — догонит фоновый лукап.
     */
    suspend fun refreshBeforeConnect(context: Context) {
        // Fresh lists on an existing block mean no network work before connecting.
        if (VpnEntriesStore.INSTANCE.current() != null && !stale(context)) return
        refresh(
            context.applicationContext,
            TRIGGER_CONNECT,
            connectBound = true,
            timeoutMs = CONNECT_BUDGET_MS,
        )
    }

    /** @return true → списки (или отсутствовавший блок) получены и сохранены. */
    suspend fun refresh(
        context: Context,
        trigger: String,
        connectBound: Boolean = false,
        timeoutMs: Long? = null,
    ): Boolean {
        // While the VPN runs nothing is fetched. An answer would not be applied anyway.
        if (V2RayServiceManager.isRunningPersistent()) return false
        // Without a network type, freshness cannot be keyed, so nothing is attempted.
        val net = EntryNetMarks.netType(context) ?: return false

        // Блока нет вообще — списки наложить некуда. Запрашиваем /vpn/config,
        // он сам кладёт блок; для этого свой in-flight.
        val stored = VpnEntriesStore.INSTANCE.current()
        if (stored == null) {
            return fetchMissingBlock(context, trigger, net, timeoutMs)
        }

        val attempt = synchronized(lock) {
            val existing = inFlight
            if (existing != null && !existing.isCompleted) {
                return@synchronized existing to false
            }
            val now = System.currentTimeMillis()
            // connectBound skips the pause but still joins a running lookup. A negative
            // difference, from the clock moving back, falls outside 0 until MIN_INTERVAL_MS, so a
            // lookup is allowed. Example: last start at 100000 and now at 120000 gives 20000, so
            // the pause holds.
            if (!connectBound && lastStartMs > 0L && now - lastStartMs in 0 until MIN_INTERVAL_MS) {
                return@synchronized null
            }
            CompletableDeferred<Boolean>().also {
                inFlight = it
                lastStartMs = now
            } to true
        } ?: return false

        val (job, isNew) = attempt
        if (isNew) {
            scope.launch {
                val ok = try {
                    fetchAndApply(context, trigger, stored, net)
                } catch (e: Exception) {
                    // Честный сбой сейчас — живые списки остаются живыми.
                    false
                }
                // The deferred must be completed on every path, failure included. Otherwise
                // callers awaiting it hang, and the next refresh joins it forever instead of
                // starting a new lookup.
                job.complete(ok)
            }
        }
        val result = if (timeoutMs != null) {
            // A timeout only stops this caller's wait. The launched lookup keeps running in the
            // scope and can still save lists for the next connect. A timeout returns false.
            withTimeoutOrNull(timeoutMs) { job.await() } ?: false
        } else {
            job.await()
        }
        return result
    }

    /**
     * Запросить списки и наложить на сохранённый блок. Если VPN уже работает,
     * ответ не применяется.
     */
    internal suspend fun fetchAndApply(
        context: Context,
        trigger: String,
        stored: VpnEntriesBlock,
        net: String,
    ): Boolean {
        val token = tokenFor(context) ?: return false
        Asmo360AnalyticsApi.reportCritical(
            "config_requested",
            detail = "net_lists",
            extra = mapOf("trigger" to trigger, "via" to "direct", "entriesV" to stored.v),
        )
        val outcome = vpnNetListsRequest(token)
        val answer = (outcome as? NetListsOutcome.Ok)?.answer
        if (answer == null || !answer.success) {
            val reason = when (outcome) {
                is NetListsOutcome.Http -> outcome.reason
                is NetListsOutcome.Ok -> "success_false"
                else -> "network"
            }
            Asmo360AnalyticsApi.reportCritical(
                "config_failed",
                reason,
                "net_lists",
                extra = mapOf("trigger" to trigger, "via" to "direct", "entriesV" to stored.v),
            )
            Log.w(TAG, "refresh($trigger): $reason — previous lists kept")
            return false
        }
        // Re-read after the network call, because the stored block may have been replaced or
        // cleared meanwhile. Lists are laid onto the block as it is now, not onto the snapshot
        // passed in.
        val current = VpnEntriesStore.INSTANCE.current() ?: return false
        // The VPN may have started during the request. Its lists are then left untouched and this
        // answer is dropped.
        if (V2RayServiceManager.isRunningPersistent()) {
            Asmo360AnalyticsApi.reportCritical(
                "config_received",
                detail = "net_lists_unused",
                extra = mapOf("cfgFrom" to "net_lists", "trigger" to trigger, "entriesV" to current.v),
            )
            return false
        }
        val updated = answer.applyTo(current)
        VpnEntriesStore.INSTANCE.save(updated)
        // Freshness is tied to the network type seen when the refresh started, not the one current
        // now.
        markFresh(net)
        Asmo360AnalyticsApi.reportCritical(
            "config_received",
            detail = "net_lists",
            extra = mapOf(
                "cfgFrom" to "net_lists",
                "trigger" to trigger,
                "entriesV" to updated.v,
                "relays" to updated.relays.size,
                "blockedBy" to updated.closedFor(net).by,
            ),
        )
        noteCountry(answer.country)
        if (answer.blockMoved(current)) {
            // Версия блока сменилась — догоняем сам блок через /vpn/config;
            // его сбой свежих списков не отменяет.
            try {
                ApiService.getVpnConfig(token, "net_lists")
            } catch (e: Exception) {
                // Cancellation is rethrown so a cancelled coroutine stops. Any other failure of
                // /vpn/config keeps the fresh lists already saved.
                if (e is CancellationException) throw e
            }
        }
        return true
    }

    /**
     * Получить отсутствующий блок через /vpn/config. Свой in-flight; пауза
     * [MIN_INTERVAL_MS] — кроме подключения (см. [missingBlockDue]).
     */
    private suspend fun fetchMissingBlock(
        context: Context,
        trigger: String,
        net: String,
        timeoutMs: Long?,
    ): Boolean {
        val (job, isNew) = synchronized(lock) {
            val existing = blockInFlight
            if (existing != null && !existing.isCompleted) return@synchronized existing to false
            val now = System.currentTimeMillis()
            // This return leaves fetchMissingBlock itself, since synchronized is inline. No
            // deferred is created, and blockLastStartMs keeps its old value.
            if (!missingBlockDue(trigger, blockLastStartMs, now)) return false
            CompletableDeferred<Boolean>().also {
                blockInFlight = it
                blockLastStartMs = now
            } to true
        }
        if (isNew) {
            scope.launch {
                val ok = try {
                    val token = tokenFor(context)
                    if (token != null) {
                        ApiService.getVpnConfig(token, missingBlockTrigger(trigger))
                        val block = VpnEntriesStore.INSTANCE.current()
                        if (block != null) {
                            markFresh(net)
                        }
                        // Success means a block exists after the call. The return value of
                        // getVpnConfig is not looked at.
                        block != null
                    } else {
                        false
                    }
                } catch (e: Exception) {
                    Log.w(TAG, "refresh($trigger): no entries block — /vpn/config failed: ${e.message}")
                    false
                }
                job.complete(ok)
            }
        }
        return if (timeoutMs != null) withTimeoutOrNull(timeoutMs) { job.await() } ?: false
        else job.await()
    }

    /** Пора ли снова запрашивать блок: подключение — всегда, иначе не чаще [MIN_INTERVAL_MS]. */
    fun missingBlockDue(trigger: String, lastStartMs: Long, nowMs: Long): Boolean {
        if (trigger == TRIGGER_CONNECT) return true
        // lastStartMs 0 means never started. Example: last start at 50000 and now at 70000 gives
        // 20000 < 30000, so not due.
        return !(lastStartMs > 0L && nowMs - lastStartMs in 0 until MIN_INTERVAL_MS)
    }

    /** Триггер /vpn/config для запроса отсутствующего блока. */
    fun missingBlockTrigger(trigger: String): String = "no_entries_block:$trigger"

    /** Устарели ли списки: старше [STALE_MS] или сняты на другой сети. */
    fun isStale(lastMs: Long, lastNet: String?, currentNet: String?, nowMs: Long): Boolean {
        // Missing (0), future or too old timestamps all count as stale, and so does a different
        // network. Example: saved at 1000, now 601000, difference 600000, which is outside 0 until
        // STALE_MS, so stale.
        return !(lastMs > 0L && nowMs - lastMs in 0 until STALE_MS && lastNet == currentNet)
    }

    fun stale(context: Context): Boolean = isStale(
        lastMs = MmkvManager.decodeSettingsLong(KEY_LISTS_AT, 0L),
        lastNet = MmkvManager.decodeSettingsString(KEY_LISTS_NET),
        currentNet = EntryNetMarks.netType(context),
        nowMs = System.currentTimeMillis(),
    )

    /** Пометить списки свежими для текущей сети. */
    fun markFresh(net: String?) {
        MmkvManager.encodeSettings(KEY_LISTS_AT, System.currentTimeMillis())
        MmkvManager.encodeSettings(KEY_LISTS_NET, net)
    }

    /** Запомнить регион из ответа; при смене известного региона — сигнал [regionChanged]. */
    fun noteCountry(raw: String?) {
        val country = raw?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return
        val prev = lastCountry()
        if (prev == country) return
        MmkvManager.encodeSettings(KEY_LAST_COUNTRY, country)
        // Only a change from a known region signals. The first region seen is stored silently,
        // because countryChange returns null when prev is null.
        val legitimate = countryChange(prev, country)
        // tryEmit never suspends. Without subscribers the event is dropped. With
        // extraBufferCapacity 4 full, it returns false and the event is lost.
        if (legitimate != null) _regionChanged.tryEmit(country)
    }

    /**
     * Сменился ли РЕГИОН? null — нет (или нет прошлого/текущего); иначе —
     * прошлый код.
     */
    fun countryChange(lastCountry: String?, newCountry: String?): String? {
        val new = newCountry?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        val last = lastCountry?.trim()?.uppercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
        return last.takeIf { it != new }
    }

    /** Сохранённый код региона (null = ещё ни разу). */
    fun lastCountry(): String? = MmkvManager.decodeSettingsString(KEY_LAST_COUNTRY)

    // region use-sites

    /** Первое событие процесса = cold start, дальше — foreground. */
    fun onForeground(context: Context) {
        val cold = !foregroundSeen
        foregroundSeen = true
        refreshAsync(context, if (cold) TRIGGER_COLD_START else TRIGGER_FOREGROUND)
    }

    /** Сеть поменялась (не первое наблюдение). */
    fun onNetwork(context: Context) {
        val net = EntryNetMarks.netType(context) ?: return
        val prev = seenNet
        seenNet = net
        // The first observation only records the network. A refresh fires only on an actual
        // change.
        if (prev != null && prev != net) refreshAsync(context, TRIGGER_NETWORK_CHANGED)
    }

    /** Сбросить метки свежести/региона. */
    fun clear() {
        MmkvManager.encodeSettings(KEY_LISTS_AT, 0L)
        MmkvManager.encodeSettings(KEY_LISTS_NET, null)
        MmkvManager.encodeSettings(KEY_LAST_COUNTRY, null)
    }

    /** Текущий токен: в процессе сервиса — межпроцессный, иначе из [SecureAuthStore]. */
    internal fun tokenFor(context: Context): String? {
        SecureAuthStore.ensureInitialized(context.applicationContext)
        // The service process reads the token through Asmo360ApiManager instead of
        // SecureAuthStore.
        val token = if (ApiService.processSource == "service") {
            Asmo360ApiManager.crossProcessToken()
        } else {
            SecureAuthStore.getToken()
        }
        // A blank token is treated like no token, so no request is made.
        return token.takeUnless { it.isNullOrBlank() }
    }

    // endregion
}
