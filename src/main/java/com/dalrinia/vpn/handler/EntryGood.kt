package com.dalrinia.vpn.handler

import android.content.Context
import app.core.NetworkInfoUtil
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.lang.reflect.Type

/**
 * Ключи адресов входа, подтверждённые как рабочие, по типу сети ([WIFI] / [MOBILE]).
 * На каждый тип хранится до [MAX] ключей, новые впереди.
 *
 * Сначала [pending] запоминает кандидата, затем [confirm] переносит его в список.
 */
object EntryGood {

  private const val TAG = "EntryGood"
  private const val KEY = "vpn_entry_good"
  private const val KEY_PENDING = "vpn_entry_good_pending" // kind + время + key + name
  private const val KEY_AT = "vpn_entry_good_at" // ключ -> когда последний раз был хорошим
  const val MAX = 3

  const val WIFI = "wifi"
  const val MOBILE = "mobile"

  private val gson = Gson()
  private val type: Type = object : TypeToken<Map<String, List<String>>>() {}.type
  private val atType: Type = object : TypeToken<Map<String, Long>>() {}.type

  /**
   * Новый ключ встаёт впереди, а при повторе переезжает наверх, а не задублируется.
   * Лишнее сбрасывает с хвоста
   */
  fun push(list: List<String>, key: String): List<String> {
    val withoutKey = list.filterNot { it == key }
    return (listOf(key) + withoutKey).take(MAX)
  }

  /**
   * Убирает ключи с этим entryId и транспортом, кроме тех, чей второй элемент есть в [relays].
   */
  fun without(list: List<String>, entryId: Long, firstTransport: Boolean, relays: Collection<String> = emptyList()): List<String> {
    val transport = if (firstTransport) "" else ""
    return list.filterNot {
      val p = it.split(*charArrayOf())
      p.size == 3 && p[0] == entryId.toString() && p[2] == transport && p[1] !in relays
    }
  }

  /** Хорошие ключи для текущего типа сети. */
  @Synchronized
  fun keys(context: Context): List<String> = keysFor(load(), kindOfSeries(context))

  /**
   * Тип сети известен - только его набор. Не известен - оба, wifi первыми, без повторов.
   */
  internal fun keysFor(all: Map<String, List<String>>, kind: String?): List<String> =
    if (kind != null) all[kind] ?: emptyList() else (all[WIFI].orEmpty() + all[MOBILE].orEmpty()).distinct()

  /** Тип сети по транспорту: cellular - мобильная, пусто или none - сети нет, остальное считаем wifi. */
  fun kind(transport: String?): String? = when (transport) {
    null, "", "none" -> null
    "cellular" -> MOBILE
    else -> WIFI
  }

  private fun kindNow(context: Context): String? = try {
    kind(NetworkInfoUtil.getTransportType(context))
  } catch (e: Exception) {
    null
  }

  /** Тип сети серии подключений ([ConnectSeries.seriesNet]). */
  private fun kindOfSeries(context: Context): String? = try {
    kind(ConnectSeries.seriesNet(context))
  } catch (e: Exception) {
    null
  }

  private fun load(): MutableMap<String, List<String>> {
    val raw = try {
      MmkvManager.decodeSettingsString(KEY)
    } catch (e: Exception) {
      null
    } ?: return mutableMapOf()
    return try {
      gson.fromJson<MutableMap<String, List<String>>>(raw, type) ?: mutableMapOf()
    } catch (e: Exception) {
      mutableMapOf()
    }
  }

  private fun save(map: Map<String, List<String>>) {
    try {
      MmkvManager.encodeSettings(KEY, gson.toJson(map))
    } catch (e: Exception) {
    }
  }

  /** Момент, когда ключ был хорошим. Хранится отдельно от основного списка. */
  private fun loadAt(): Map<String, Long> {
    val raw = try {
      MmkvManager.decodeSettingsString(KEY_AT)
    } catch (e: Exception) {
      null
    } ?: return emptyMap()
    return try {
      gson.fromJson<Map<String, Long>>(raw, atType) ?: emptyMap()
    } catch (e: Exception) {
      emptyMap()
    }
  }

  private fun saveAt(map: Map<String, Long>) {
    try {
      MmkvManager.encodeSettings(KEY_AT, gson.toJson(map))
    } catch (e: Exception) {
    }
  }

  /**
   * Ключи, которые не подтверждались дольше срока из [ClientPolicy.INSTANCE.relaySuccessTtlH] (в часах).
   */
  @Synchronized
  fun staleKeys(context: Context, now: Long = System.currentTimeMillis()): Set<String> =
    stale(keys(context), loadAt(), now, ClientPolicy.INSTANCE.relaySuccessTtlH * 3_600_000L)

  /** Устаревшие: без времени или с возрастом вне 0..[ttlMs]. */
  internal fun stale(
    list: List<String>,
    at: Map<String, Long>,
    now: Long,
    ttlMs: Long,
  ): Set<String> =
    list.filter { key ->
      val last = at[key] ?: return@filter true
      (now - last) !in 0..ttlMs
    }.toSet()

  /** Убирает ключ из списка текущей серии. */
  @Synchronized
  fun dropKey(context: Context, key: String) {
    replaceList(context) { list -> list.filter { it != key } }
  }

  /** Убирает из списка текущей серии ключи входа (см. [without]). */
  @Synchronized
  fun drop(
    context: Context,
    entryId: Long,
    firstTransport: Boolean,
    relays: Collection<String>,
  ) = replaceList(context) { without(it, entryId, firstTransport, relays) }

  /**
   * Меняет список серии через [transform]; если размер изменился - сохраняет и сообщает об убранных ключах.
   */
  private fun replaceList(context: Context, transform: (List<String>) -> List<String>) {
    val kind = kindOfSeries(context) ?: return
    val map = load()
    val list = map[kind] ?: return
    val next = transform(list)
    if (next.size == list.size) return
    map[kind] = next
    save(map)
    (list - next.toSet()).forEach { report("cleared", it, kind) }
  }

  internal fun reportContext(key: String, kind: String): MutableMap<String, Any> {
    val p = key.split(*charArrayOf())
    return mutableMapOf<String, Any>("net" to kind).apply {
      p.firstOrNull()?.toLongOrNull()?.let { put("entryId", it) }
      if (p.size >= 3) put("transport", p[2])
    }
  }

  private fun report(status: String, key: String, kind: String) {
    runCatching {
      Asmo360AnalyticsApi.reportCritical(
        "entry_good",
        state = status,
        extra = reportContext(key, kind),
      )
    }
  }

  /**
   * Запоминает кандидата до подтверждения: тип сети серии, время, ключ и имя в нижнем регистре.
   */
  @Synchronized
  fun pending(context: Context, key: String, name: String) {
    val kind = kindOfSeries(context) ?: return
    try {
      MmkvManager.encodeSettings(KEY_PENDING, "$kind ${System.currentTimeMillis()} $key ${name.lowercase()}")
    } catch (e: Exception) {
    }
  }

  /**
   * Подтверждает кандидата из [pending], если имя совпало, запись не старше [PENDING_MS]
   * и тип сети не сменился. Тогда ключ встаёт первым в список и получает время подтверждения.
   */
  @Synchronized
  fun confirm(context: Context, passedAddressKey: String?) {
    val parts = try {
      MmkvManager.decodeSettingsString(KEY_PENDING)
    } catch (e: Exception) {
      null
    }?.split(*charArrayOf()) ?: return
    if (parts.size != 4) return
    val (kind, at, key, lead) = parts
    val start = at.toLongOrNull() ?: return
    val now = System.currentTimeMillis()
    if (passedAddressKey?.lowercase() != lead) return
    try {
      MmkvManager.removeSettings(KEY_PENDING)
    } catch (e: Exception) {
    }
    val aliveMs = now - start
    if (aliveMs !in 0..PENDING_MS) return
    if (kindNow(context) != kind) {
      report("net_changed", key, kind)
      return
    }
    val fields = key.split(*charArrayOf())
    val entryId = fields.firstOrNull()?.toLongOrNull()
    // вход без релея в текущей выдаче - снимаем отметку о провале прямого подключения
    if (entryId != null && fields.size == 3 && VpnEntriesStore.INSTANCE.current()?.relayAt(fields[1]) == null) {
      DirectFailed.INSTANCE.clear(entryId, kind)
    }
    val map = load()
    map[kind] = push(map[kind].orEmpty(), key)
    save(map)
    // времена оставляем только для ключей, что ещё есть в списках
    val live = map.values.flatten().toSet()
    saveAt(loadAt().filterKeys { it in live } + (key to now))
    report("saved", key, kind)
  }

  /** Сколько должен продержаться коннект, чтобы сохранить ключ. */
  const val GOOD_AFTER_MS = 20_000L

  /** Сколько байт должно дойти, чтобы сохранить ключ. */
  const val GOOD_MIN_BYTES = 64L * 1024

  /** Сколько живёт запись [pending] до подтверждения. */
  const val PENDING_MS = 120_000L
}
