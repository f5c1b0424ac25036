package com.dalrinia.vpn.handler

import android.util.Log
import app.core.LogHelper2
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.GiftCard
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.GiftCardsMineResponse
import com.dalrinia.vpn.subscription.GiftLayout
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.google.gson.Gson
import java.text.SimpleDateFormat
import java.util.Locale
import java.util.TimeZone
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import com.dalrinia.vpn.subscription.getMyGiftCards

/**
 * Caches the gift cards response as JSON and derives card state from it:
 *   * [version] bumps on every write so observers can re-read the cache;
 *   * raw cached() for card/invite/text/layout lookups;
 *   * isLive/daysLeft/expiringSoon derived from expires_at (status first,
 *     backend values as fallback);
 *   * tileCards(): the live cards (available/shared, unexpired) ordered by
 *     carousel.tiles; when carousel.tiles is absent or empty the live list is
 *     used as-is.
 */
object GiftCardsRepository {
    private const val TAG = "GiftCardsRepository"
    private const val CACHE_KEY = "gift_cards_mine_json"
    private const val LAYOUT_REPORTED_KEY = "gift_layout_reported_v"
    const val MAX_TILES = 10
    private const val DAY_MS = 24 * 60 * 60 * 1000L

    private val gson = Gson()
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version

    /** Cache the full response body and notify observers. */
    private fun store(response: GiftCardsMineResponse) {
        try {
            MmkvManager.encodeSettings(CACHE_KEY, gson.toJson(response))
        } catch (e: Exception) {
            LogHelper2.logFailure("cache gift cards failed: ", e.message, TAG)
        }
        // The version is bumped even when the write fails, so observers re-read and still see the
        // previous cache.
        _version.value = _version.value + 1
    }

    /** The full cached response, or null when none is stored. */
    fun cached(): GiftCardsMineResponse? = try {
        // A blank stored string is treated as no cache.
        MmkvManager.decodeSettingsString(CACHE_KEY)
            ?.takeIf { it.isNotBlank() }
            ?.let { gson.fromJson(it, GiftCardsMineResponse::class.java) }
    } catch (e: Exception) {
        LogHelper2.logFailure("decode cached gift cards failed: ", e.message, TAG)
        null
    }

    /** Forget the cached body and notify observers. */
    fun clear() {
        try {
            MmkvManager.removeSettings(CACHE_KEY)
        } catch (_: Exception) {
        }
        // The version is bumped even if removal throws, so observers always get a re-read signal.
        _version.value = _version.value + 1
    }

    /** Cached card by id, or null. */
    fun find(cardId: String?): GiftCard? {
        if (cardId.isNullOrBlank()) return null
        // If ids repeat, the first match wins.
        return cached()?.cards?.firstOrNull { it.id == cardId }
    }

    /** The user's invite card, or null when they have none. */
    fun findInvite(): GiftCard? =
        cached()?.cards?.firstOrNull { GiftInviteLogic.INSTANCE.isInvite(it.kind) }

    /**
     * Server-edited text label for a surface key.
     * Blank/missing returns [fallback] unchanged; otherwise literal "{arg}"
     * placeholders are substituted from [args].
     */
    fun text(
        key: String,
        fallback: String,
        args: Map<String, String> = emptyMap()
    ): String {
        // A blank or missing server text returns the fallback as given, with no placeholder
        // substitution.
        val value = cached()?.texts?.get(key)?.takeIf { it.isNotBlank() } ?: return fallback
        // Placeholders are replaced in map order, so a value that contains another "{key}" can be
        // replaced by a later entry. For example, "{days} left" with days=3 becomes "3 left".
        return args.entries.fold(value) { acc, (k, v) -> acc.replace("{$k}", v) }
    }

    /** True when the server has a non-blank text for [key]. */
    fun hasText(key: String): Boolean =
        !cached()?.texts?.get(key).isNullOrBlank()

    /**
     * Replace a single cached card by id and notify observers.
     */
    fun update(card: GiftCard) {
        // With nothing cached this is a no-op and the version does not change.
        val current = cached() ?: return
        val cards = current.cards.orEmpty()
        // An id that is not in the cache leaves the list as it is, but the response is still
        // re-stored and the version still bumps.
        val updated = cards.map { if (it.id == card.id) card else it }
        store(current.copy(cards = updated))
    }

    /** Fetches the user's gift cards, re-caches on success. Null on any failure. */
    suspend fun refresh(): GiftCardsMineResponse? = withContext(Dispatchers.IO) {
        val token = SecureAuthStore.getToken()
        // Without a token, this returns null without an analytics report.
        if (token.isNullOrBlank()) return@withContext null
        val response = try {
            ServiceAccountFallback.withServiceAccountFallback("gift-cards-mine") {
                ApiService.getMyGiftCards(token)
            }
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportGiftResult("mine", e)
            LogHelper2.logFailure("refresh gift cards failed: ", e.message, TAG)
            return@withContext null
        }
        try {
            if (response.success) {
                Asmo360AnalyticsApi.reportGiftResult("mine")
                store(response)
            } else {
                Asmo360AnalyticsApi.reportGiftResult(
                    "mine",
                    GiftCardApiException(200, "success_false", null)
                )
            }
            response
        } catch (e: Exception) {
            Asmo360AnalyticsApi.reportGiftResult("mine", e)
            LogHelper2.logFailure("refresh gift cards failed: ", e.message, TAG)
            null
        }
    }

    /**
     * True when the card's status is absent, available or shared and it has
     * not expired yet (status first, expires_at second).
     */
    fun isLive(card: GiftCard, nowMillis: Long = System.currentTimeMillis()): Boolean {
        // A null status counts as live. Any status other than available or shared does not.
        if (card.status != null && card.status != "available" && card.status != "shared") {
            return false
        }
        val expiry = parseIso(card.expiresAt)
        // A missing or unparseable expires_at counts as not expired.
        return if (expiry != null) expiry > nowMillis else true
    }

    /**
     * Days to expiry: derived from expires_at (whole days, floored); falls back
     * to the server-computed days_left only when expires_at is missing.
     */
    fun daysLeft(card: GiftCard, nowMillis: Long = System.currentTimeMillis()): Int? {
        val expiry = parseIso(card.expiresAt)
        if (expiry != null) {
            val diff = expiry - nowMillis
            // A past expiry gives 0, never a negative count.
            if (diff <= 0) return 0
            // Whole days are floored, so 36 hours left gives 1.
            return (diff / DAY_MS).toInt()
        }
        return card.daysLeft
    }

    /** True when the card expires within 7 days; backend flag as fallback. */
    fun expiringSoon(card: GiftCard, nowMillis: Long = System.currentTimeMillis()): Boolean {
        val days = daysLeft(card, nowMillis)
        // 0 days counts as expiring soon, so a card already past expires_at is included.
        return if (days != null) days <= 7 else card.expiringSoon == true
    }

    /**
     * The live strip cards in carousel order, at most [MAX_TILES]; when
     * carousel.tiles is absent or empty the live list is used as-is.
     */
    fun tileCards(nowMillis: Long = System.currentTimeMillis()): List<GiftCard> {
        val response = cached() ?: return emptyList()
        val live = response.cards.orEmpty().filter { isLive(it, nowMillis) }
        val tiles = response.carousel?.tiles
        val ordered = if (tiles.isNullOrEmpty()) {
            live
        } else {
            val byId = live.associateBy { it.id }
            // Tile ids without a live card are dropped. Live cards not named in tiles are left
            // out. A repeated id repeats its card.
            tiles.mapNotNull { byId[it] }
        }
        // The cap applies after ordering, so the first MAX_TILES in carousel order are kept.
        return ordered.take(MAX_TILES)
    }

    /** The layout snapshot from the cached response. */
    fun layout(): GiftLayout? = cached()?.layout

    /** The layout version for report dedupe; 0 when absent. */
    fun layoutVersion(): Int = cached()?.layout?.version ?: 0

    /** The gift-row height override, accepted only within 60..400dp; default 130dp. */
    fun rowHeightDp(defaultHeight: Int = DEFAULT_ROW_HEIGHT_DP): Int {
        val height = cached()?.layout?.home?.giftRowHeight ?: return defaultHeight
        // The bounds are inclusive. 129.6 is accepted and rounds to 130.
        if (height !in 60.0..400.0) return defaultHeight
        return Math.round(height).toInt()
    }

    const val DEFAULT_ROW_HEIGHT_DP = 130

    /**
     * Report gift_layout_applied for the carousel container size, once per
     * layout version; the reported version is persisted in MMKV.
     */
    fun reportLayoutApplied(width: Int, height: Int, itemCount: Int) {
        // Telemetry failures are logged and never propagate.
        try {
            val response = cached() ?: return
            val layout = response.layout ?: return
            val version = layout.version ?: return
            if (itemCount <= 0 || width <= 0 || height <= 0) return
            // Only the last reported version is stored, so returning to an earlier version reports
            // it again. A version of 0 matches the default and is never reported.
            if (MmkvManager.decodeSettingsLong(LAYOUT_REPORTED_KEY, 0L) == version.toLong()) {
                return
            }
            Asmo360AnalyticsApi.reportInteraction(
                event = "gift_layout_applied",
                context = Asmo360AnalyticsApi.allowlistedContext(
                    mapOf(
                        "version" to version,
                        "w" to width,
                        "h" to height,
                        "items" to itemCount
                    )
                ),
            )
            // This is persisted only after the report call returns, so a throwing report is
            // retried on a later call.
            MmkvManager.encodeSettings(LAYOUT_REPORTED_KEY, version.toLong())
        } catch (e: Throwable) {
            Log.w(TAG, "layout report skipped: ${e.javaClass.simpleName}")
        }
    }

    /**
     * ISO-8601 UTC millis: ".SSS'Z'" first, then whole-second "'Z'".
     */
    internal fun parseIso(iso: String?): Long? {
        if (iso.isNullOrBlank()) return null
        // Millisecond form first, whole seconds second. Offsets other than a literal Z match
        // neither pattern and give null.
        for (pattern in arrayOf("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "yyyy-MM-dd'T'HH:mm:ss'Z'")) {
            try {
                // A new formatter on each call, because SimpleDateFormat is not safe to share
                // across threads.
                val format = SimpleDateFormat(pattern, Locale.US)
                format.timeZone = TimeZone.getTimeZone("UTC")
                return format.parse(iso)?.time
            } catch (_: Exception) {
                // try next pattern
            }
        }
        return null
    }
}
