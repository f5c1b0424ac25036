/*
 * Keeps an in-memory queue of gift notices fetched from the server, plus a set of notice ids
 * closed locally. check fetches the feed under a mutex, throttled unless forced, and replaces the
 * queue only if clear has not run since the request began. finish drops a notice at once and
 * acknowledges it in the background. Every change bumps version so observers re-read head, and
 * lock guards the queue, the finished set, the generation and the throttle stamp.
 */
package com.dalrinia.vpn.handler

import kotlinx.coroutines.SupervisorJob
import android.content.Context
import android.os.SystemClock
import androidx.core.os.bundleOf
import com.google.firebase.analytics.FirebaseAnalytics
import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.GiftNotice
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import com.dalrinia.vpn.subscription.getGiftNotices

/**
 * Очередь подарочных уведомлений [GiftNotice].
 *
 * Очередь = server-queue ∖ finished-локально: уже закрытая карта не показывается
 * повторно, даже если сервер отдаст её снова.
 */
object GiftNoticesRepository {
    private const val TAG = "GiftNotices"
    /** Минимум интервала между фидами без force. */
    private const val THROTTLE_MS = 30_000L

    /**
     * The SupervisorJob keeps one failed background ack from cancelling the scope for later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val requests = Mutex()
    /**
     * Held only for short reads and writes, never across a network call; the mutex above
     * serializes whole fetches.
     */
    private val lock = Any()

    /** Серверный feed не пере-применяем поверх только что закрытой карты. */
    private val finished = HashSet<String>()
    private var queue: List<GiftNotice> = emptyList()
    /**
     * Bumped by clear; check compares it before and after the request to drop stale responses.
     */
    private var generation = 0L
    private var lastCheckAt = 0L

    /**
     * A strictly growing counter, so each tick gives the StateFlow a new value and it emits even
     * when the queue is unchanged.
     */
    private var ticks = 0L
    private val _version = MutableStateFlow(0L)
    val version: StateFlow<Long> = _version
    private fun tickLocked() { _version.value = ++ticks }

    /** Текущая карта для показа; null — очередь пуста. */
    fun head(): GiftNotice? = synchronized(lock) { queue.firstOrNull() }

    /** Будим подписчиков [version] без изменения очереди. */
    fun poke() {
        synchronized(lock) {
            tickLocked()
        }
    }

    /**
     * Загружает очередь с сервера; без [force] не чаще раза в [THROTTLE_MS].
     * Ответ, пришедший после [clear], отбрасывается.
     */
    suspend fun check(force: Boolean = false) {
        withContext(Dispatchers.IO) {
            val token = SecureAuthStore.getToken()
            // Without a token nothing is fetched and the throttle stamp is left untouched.
            if (token.isNullOrBlank()) return@withContext
            requests.withLock {
                val startedGeneration = synchronized(lock) {
                    val startedAt = SystemClock.elapsedRealtime()
                    // A zero stamp means no fetch yet. Example: last fetch at 100000 ms and a call
                    // at 120000 gives 20000 < 30000, so it returns; a call at 131000 proceeds.
                    if (!force && lastCheckAt != 0L && startedAt - lastCheckAt < THROTTLE_MS) {
                        return@withContext
                    }
                    // Stamped before the request, so a failed fetch still counts toward the
                    // throttle.
                    lastCheckAt = startedAt
                    generation
                }
                try {
                    val response = ServiceAccountFallback.withServiceAccountFallback("gift-notices") {
                        ApiService.getGiftNotices(token)
                    }
                    if (response.success) {
                        Asmo360AnalyticsApi.reportGiftResult("notices")
                        synchronized(lock) {
                            // clear ran during the request, so the response is dropped and no tick
                            // is sent.
                            if (startedGeneration != generation) return@withContext
                            // The locally finished ids are passed in so that cards closed here are
                            // not brought back by the feed.
                            queue = GiftNoticeLogic.mergeQueue(response.notices, finished)
                            tickLocked()
                        }
                    } else {
                        Asmo360AnalyticsApi.reportGiftResult(
                            "notices",
                            GiftCardApiException(200, "success_false", null),
                        )
                    }
                } catch (e: CancellationException) { throw e }
                catch (e: Exception) {
                    Asmo360AnalyticsApi.reportGiftResult("notices", e)
                    Log.w(TAG, "feed failed: ${e.javaClass.simpleName}")
                }
            }
        }
    }

    /** Сбросить in-memory очередь и троттлинг; уже идущие запросы не применятся. */
    fun clear() {
        synchronized(lock) {
            generation += 1L
            queue = emptyList()
            finished.clear()
            // Resetting to zero lets the next check run regardless of the throttle.
            lastCheckAt = 0L
            tickLocked()
        }
    }

    /** The gift card sheet for [giftId] was opened: logged as one analytics event. */
    fun trackGiftView(context: Context, giftId: String?) {
        FirebaseAnalytics.getInstance(context).logEvent("gift_view", bundleOf("gift_id" to giftId))
    }

    /**
     * Карта показана: сразу убираем её локально и в фоне отправляем ack на сервер.
     */
    fun finish(notice: GiftNotice) {
        // A null or blank id leaves the queue unchanged and sends no ack.
        val id = notice.id ?: return
        if (id.isBlank()) return
        synchronized(lock) {
            // Recorded before the ack, so a later feed cannot re-add the card even if the ack
            // fails; only clear forgets it.
            finished.add(id)
            queue = queue.filter { it.id != id }
            tickLocked()
        }
        scope.launch {
            val token = SecureAuthStore.getToken()
            if (token.isNullOrBlank()) return@launch
            try {
                ServiceAccountFallback.withServiceAccountFallback("gift-notice-shown") {
                    ApiService.markGiftNoticeShown(token, id)
                }
                Asmo360AnalyticsApi.reportGiftResult("notice_shown")
            }
            catch (e: CancellationException) { throw e }
            catch (e: Exception) {
                Asmo360AnalyticsApi.reportGiftResult("notice_shown", e)
                Log.w(TAG, "shown failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
