/*
 * Builds the app's telemetry requests and sends them as JSON POSTs. They cover onboarding stages,
 * batched client events, app-launch snapshots, bundle transitions and VPN events, all under the
 * base URL from StringTable, over OkHttp calls wrapped by Firebase Performance. postStage,
 * postClientEvents and sendServiceChannelSignal share POST_MUTEX and a last-post time stored in
 * MMKV, so they space their requests apart; the other senders post at once. Fire-and-forget
 * helpers such as reportInteraction launch on Dispatchers.IO and hand a transiently failed event
 * to TelemetryQueue while it holds fewer than 100 entries. Payloads are plain maps serialized with
 * Gson, and allowlistedContext and stamped add the timestamps, network keys and series id.
 */
package com.dalrinia.vpn.handler

import android.content.Context
import android.os.Build
import android.os.SystemClock
import android.util.Log
import androidx.appcompat.app.AppCompatDelegate
import app.core.BrowserLauncher
import app.core.DeviceIds
import app.core.NetworkInfoUtil
import app.core.StringTable
import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.GiftCardApiException
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.google.firebase.perf.network.FirebasePerfOkHttpClient
import com.google.gson.Gson
import java.io.IOException
import java.net.SocketTimeoutException
import java.util.Locale
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

object Asmo360AnalyticsApi {
    private const val TAG = "Asmo360AnalyticsApi"

    /**
     * Media type for every request body built here; sendVpnEvent also sets an explicit
     * Content-Type header on top of it.
     */
    private val JSON_TYPE = "application/json; charset=utf-8".toMediaType()

    /**
     * Map the app's raw protocol string to the canonical names reported
     * with telemetry. Anything unrecognised is reported as xray.
     */
    private fun normalizeProtocol(raw: String): String = when (raw.lowercase()) {
        "hysteria2" -> "hysteria2"
        "wireguard" -> "wireguard"
        "trusttunnel" -> "trusttunnel"
        else -> "xray"
    }

    /**
     * Set once, when the object is first initialised, so elapsedMsSinceProcessStart counts from
     * the first use of this object.
     */
    private val PROCESS_START_ELAPSED_MS: Long = SystemClock.elapsedRealtime()

    /**
     * Milliseconds since this object was initialised, on the monotonic
     * elapsedRealtime clock, so wall-clock changes do not affect it.
     */
    fun elapsedMsSinceProcessStart(): Long =
        SystemClock.elapsedRealtime() - PROCESS_START_ELAPSED_MS

    /** MMKV key marking that the user declined the system VPN-consent dialog. */
    const val KEY_VPN_CONSENT_DECLINED = "telemetry_vpn_consent_declined"

    /** Stable short error codes only. */
    private val GIFT_ERROR_CODE = Regex("^[a-z0-9_]{1,64}$")

    /**
     * Build an event context from an allowlist: a timestamp, the network
     * snapshot keys `net`, `expensive` and `constrained`, and the caller's
     * non-null values (strings cut to 120 characters).
     */
    fun allowlistedContext(own: Map<String, Any?>): Map<String, Any> {
        // LinkedHashMap keeps insertion order, so the JSON lists clientTs, then the network keys,
        // then the caller's keys. A caller key with the same name, such as clientTs, replaces the
        // value but keeps the earlier position.
        val ctx = LinkedHashMap<String, Any>()
        ctx["clientTs"] = System.currentTimeMillis()
        // runCatching swallows any failure of the network snapshot, so the context still carries
        // the timestamp and the caller's values.
        runCatching {
            val net = NetworkInfoUtil.buildNetworkInfo(AngApplication.current.applicationContext)
            for (key in listOf("net", "expensive", "constrained")) {
                // Only snapshot keys that are present with a non-null value are copied; every
                // other field of the snapshot is left out.
                net[key]?.let { ctx[key] = it }
            }
        }
        for ((key, value) in own) {
            if (value == null) continue
            // Null values are skipped rather than sent. Example: a 200-character string keeps its
            // first 120 characters, while numbers and booleans pass unchanged.
            ctx[key] = if (value is String) value.take(120) else value
        }
        return ctx
    }

    // Adds clientTs (and optionally the live seriesId) unless already present.
    private fun stamped(base: Map<String, Any?>?, attachSeries: Boolean = true): Map<String, Any?> {
        // Copies into a new HashMap, so the caller's map is never modified; a null base yields a
        // map holding only the stamps. HashMap does not keep the caller's key order.
        val out = HashMap<String, Any?>(base ?: emptyMap())
        // putIfAbsent keeps a clientTs the caller already set, for example one captured by
        // allowlistedContext when the event happened.
        out.putIfAbsent("clientTs", System.currentTimeMillis())
        if (attachSeries) {
            // When liveId() returns null, no seriesId key is added at all.
            ConnectSeries.liveId()?.let { out.putIfAbsent("seriesId", it) }
        }
        return out
    }

    /**
     * Key that postClientEventsNow fills with elapsedMsSinceProcessStart(); an event that already
     * has this key keeps its own value.
     */
    const val FIELD_CLIENT_ELAPSED_MS: String = "clientElapsedMs"

    /**
     * Protocol passes through normalizeProtocol. Example: "VLESS" is lowercased to "vless",
     * matches no case and is sent as "xray".
     */
    fun connectEvent(
        context: Context,
        protocol: String,
        serverCountry: String,
        reason: String = "manual",
    ): Map<String, Any> {
        return mapOf(
            "deviceId"      to DeviceIds.deviceId(context),
            "event"         to "connect",
            "protocol"      to normalizeProtocol(protocol),
            "serverCountry" to serverCountry,
            "reason"        to reason,
        )
    }

    /**
     * Reads protocol, country, duration, byte counts and reason from the tracker's Session. The
     * map is typed Any?, so the session's values go in as they are, with no null filtering here.
     */
    fun disconnectEvent(
        context: Context,
        session: VpnSessionTracker.Session,
    ): Map<String, Any?> = mapOf(
        "deviceId"   to DeviceIds.deviceId(context),
        "event"      to "disconnect",
        "protocol"   to normalizeProtocol(session.protocol),
        "serverCountry" to session.serverCountry,
        "durationSec" to session.durationSec,
        "bytesUp"    to session.bytesUp,
        "bytesDown"  to session.bytesDown,
        "reason"     to session.reason,
    )

    /**
     * Platform value placed in the body of every request this object builds.
     */
    val telemetryPlatform: String = "android_site"

    /**
     * Event names passed to reportInteraction; the string values are what the server receives, so
     * changing one renames the event in the reported data.
     */
    internal object ClientEvent {
        const val INSTALL_TYPE = "install_type"
        const val APP_OPENED = "app_opened"
        const val PAYWALL_SHOWN = "paywall_shown"
        const val PAYWALL_CTA_TAPPED = "paywall_cta_tapped"
        const val PURCHASE_STARTED = "purchase_started"
        const val PURCHASE_CANCELLED = "purchase_cancelled"
        const val PURCHASE_FAILED = "purchase_failed"
        const val PAYWALL_DISMISSED = "paywall_dismissed"
        const val THIRD_PARTY_CODE = "third_party_code"
        const val VPN_TOGGLE_TAPPED = "vpn_toggle_tapped"
        const val AUTH_TAPPED = "auth_tapped"
        const val AUTH_RESULT = "auth_result"
        const val CONFIG_ATTEMPT = "config_attempt"
        const val CONNECT_ATTEMPT = "connect_attempt"
        const val VPN_PERMISSION = "vpn_permission"
        const val WIDGET_PERMISSION = "widget_permission"
        const val NETWORK_CHANGED = "network_changed"
        const val SESSION_END = "session_end"
        const val CONNECT_NOTICE_SHOWN = "connect_notice_shown"
        const val CONNECT_OUTCOME = "connect_outcome"
        const val DIAGNOSTICS_RUN = "diagnostics_run"
    }

    /** Fixed auth provider values reported with auth events. */
    internal object AuthProvider {
        const val GOOGLE = "google"
        const val APPLE = "apple"
        const val DALRINIA = "dalrinia"
        const val ANONYMOUS = "anonymous"
    }

    /** Onboarding funnel stage names. */
    internal object OnboardingStage {
        const val BOOTSTRAP_K3 = "bootstrap_k3"
        const val SIGNIN = "signin"
        const val SIGNIN_GOOGLE = "signin_google"
        const val SIGNIN_DALRINIA = "signin_dalrinia"
        const val SIGNIN_APPLE = "signin_apple"
        const val SIGNIN_ANONYMOUS = "signin_anonymous"
        const val ONBOARDING_COMPLETE = "onboarding_complete"
        const val CONNECT_SCREEN = "connect_screen"
        const val PAYWALL_SHOWN = "paywall_shown"
        const val PAYWALL_DISMISSED = "paywall_dismissed"
        const val CONFIG_REQUESTED = "config_requested"
        const val CONFIG_RECEIVED = "config_received"
        const val BUNDLE_ACTIVE = "bundle_active"
        const val BUNDLE_CLOSED = "bundle_closed"
        const val BUNDLE_STILL_ACTIVE = "bundle_still_active"
        const val CONFIG_EMPTY = "config_empty"
        const val CONFIG_FAILED_UNAUTHORIZED = "config_failed_unauthorized"
        const val CONFIG_FAILED_OFFLINE = "config_failed_offline"
        const val CONFIG_FAILED_NO_TOKEN = "config_failed_no_token"
        const val CONFIG_FAILED_NETWORK = "config_failed_network"
        const val CONFIG_FAILED_SUBCONFIGS_EMPTY = "config_failed_subconfigs_empty"
        const val CONFIG_FAILED_HTTP_OTHER = "config_failed_http_other"
        const val VPN_PERMISSION_GRANTED = "vpn_permission_granted"
        const val VPN_PERMISSION_DENIED = "vpn_permission_denied"
        const val CONNECT_ATTEMPTED = "connect_attempted"
        const val VPN_CONNECTED = "vpn_connected"
        const val CONNECT_FAILED = "connect_failed"
        const val FIRST_BYTE = "first_byte"
        const val CONFIG_FAILED_DNS = "config_failed_dns"
        const val CONFIG_FAILED_HTTP_403 = "config_failed_http_403"
        const val CONFIG_FAILED_HTTP_404 = "config_failed_http_404"

        const val RESTRICTED_REGION_ON = "restricted_region_on"
        const val RESTRICTED_REGION_OFF = "restricted_region_off"
        const val BOOTSTRAP_DIRECT = "bootstrap_direct"
        const val CONFIG_FAILED_HTML = "config_failed_html"
        const val CONFIG_FAILED_TLS = "config_failed_tls"
        const val CONFIG_FAILED_REFUSED = "config_failed_refused"
        const val CONFIG_FAILED_TIMEOUT = "config_failed_timeout"
        const val CONFIG_FAILED_HTTP_5XX = "config_failed_http_5xx"
        const val CONFIG_FAILED_LOST = "config_failed_lost"
    }

    /**
     * Guards the read-then-write of KEY_LAST_POST_AT so concurrent senders take turns.
     * postClientEvents also holds it for the POST itself, while postStage and
     * sendServiceChannelSignal release it before sending.
     */
    private val POST_MUTEX = Mutex()
    private const val KEY_LAST_POST_AT = "telemetry_last_post_at"
    private const val MIN_POST_GAP_MS = 250L

    /**
     * Keeps telemetry POSTs at least [MIN_POST_GAP_MS] apart. The last post
     * time is persisted, so a restart does not bypass the gap.
     */
    private suspend fun spaceOutFromLastPost() {
        // With no stored value the default 0 makes waitMs hugely negative, so the first post never
        // waits.
        val lastPostAt = MmkvManager.decodeSettingsLong(KEY_LAST_POST_AT, 0L)
        val waitMs = (lastPostAt + MIN_POST_GAP_MS) - System.currentTimeMillis()
        // Waits only when the next free slot lies 1 to 250 ms ahead. Example: last post at 10 000,
        // now 10 100 gives waitMs 150, so the call delays 150 ms. A stored time more than 250 ms
        // in the future, as after the wall clock moves back, gets no wait.
        if (waitMs in 1L..250L) {
            delay(waitMs)
        }
        // Stores the time after any delay, so the next caller measures its gap from this moment,
        // even if the POST that follows fails.
        MmkvManager.encodeSettings(KEY_LAST_POST_AT, System.currentTimeMillis())
    }

    /**
     * POST an onboarding stage. True on 2xx or a permanent 4xx (dropped),
     * false on a transient failure.
     */
    suspend fun postStage(stage: String, reason: String? = null, detail: String? = null, cred: String? = null): Boolean =
        withContext(Dispatchers.IO) {
            // Only the spacing step runs under the lock; the POST below runs after release and can
            // overlap another sender's request.
            POST_MUTEX.withLock {
                spaceOutFromLastPost()
            }
            try {
                val deviceId = DeviceIds.deviceId(AngApplication.current.applicationContext)
                val body = linkedMapOf<String, Any?>(
                    "stage" to stage,
                    "deviceId" to deviceId,
                    "platform" to telemetryPlatform,
                )
                // Optional fields are added only when non-null, so the server sees them absent
                // rather than set to null.
                if (reason != null) body["reason"] = reason
                if (detail != null) body["detail"] = detail
                if (cred != null) body["cred"] = cred
                val payload = Gson().toJson(body)
                val request = Request.Builder()
                    .url("${StringTable.baseUrl()}/onboarding/stage")
                    .post(payload.toRequestBody(JSON_TYPE))
                val authToken = SecureAuthStore.getToken()
                // The header is added only for a non-empty token; without one the stage is still
                // posted.
                if (!authToken.isNullOrEmpty()) request.header("Authorization", "Bearer $authToken")
                val response = FirebasePerfOkHttpClient.execute(ApiService.telemetryClient.newCall(request.build()))
                // use closes the response on every branch of the when.
                response.use { resp ->
                    when {
                        resp.isSuccessful -> true
                        // 408 and 429 are in the 4xx range but count as transient. Examples: 400
                        // gives true (dropped), 429 gives false, 503 gives false.
                        resp.code in 400..499 && resp.code != 408 && resp.code != 429 -> {
                            Log.w(TAG, "stage $stage permanent-reject HTTP ${resp.code} — dropping")
                            true
                        }
                        else -> false
                    }
                }
            } catch (e: Exception) {
                // Any exception, including I/O errors and timeouts, is reported as a transient
                // failure (false).
                false
            }
        }

    /** Sign-in method (case-insensitive) → auth provider. Unknown → anonymous. */
    fun providerForMethod(method: String?): String = when (method?.lowercase()) {
        "google" -> AuthProvider.GOOGLE
        "dalrinia", "asmo_id", "email" -> AuthProvider.DALRINIA
        "apple" -> AuthProvider.APPLE
        else -> AuthProvider.ANONYMOUS
    }

    /** Provider-specific sign-in stage. */
    fun signinStageForProvider(provider: String): String = when (provider) {
        // Only the exact AuthProvider values map to their own stage. Any other string, including a
        // differently cased one, gives SIGNIN_ANONYMOUS. Example: method "Email" gives DALRINIA,
        // which gives signin_dalrinia.
        AuthProvider.GOOGLE -> OnboardingStage.SIGNIN_GOOGLE
        AuthProvider.DALRINIA -> OnboardingStage.SIGNIN_DALRINIA
        AuthProvider.APPLE -> OnboardingStage.SIGNIN_APPLE
        else -> OnboardingStage.SIGNIN_ANONYMOUS
    }

    /** Fire-and-forget POST of a config-failure stage. */
    fun reportConfigFailedStage(stage: String) {
        // Each call creates a fresh CoroutineScope that is tied to no lifecycle. The Boolean from
        // postStage is discarded, so a transient failure is not retried here.
        CoroutineScope(Dispatchers.IO).launch {
            postStage(stage)
        }
    }

    fun reportStageAsync(context: Context, stage: String, reason: String? = null, detail: String? = null, cred: String? = null) {
        // Works like reportConfigFailedStage but forwards reason, detail and cred; the result is
        // discarded in the same way.
        CoroutineScope(Dispatchers.IO).launch {
            postStage(stage, reason, detail, cred)
        }
    }

    // ── Client-state events → single POST /telemetry/client-event ─────────

    /**
     * Report the outcome of a gift-card request. Only the HTTP status and an
     * allowlisted error code reach analytics, never the exception message.
     */
    fun reportGiftResult(op: String, e: Throwable? = null) {
        // Cancellation is not an outcome of the request, so nothing is reported.
        if (e is CancellationException) return
        val ctx = LinkedHashMap<String, Any?>()
        // Example: a GiftCardApiException with httpCode 409 and errorCode "already_used" gives
        // result "http_409", status 409 and that errorCode. A code such as "Bad Code!" fails
        // GIFT_ERROR_CODE and is left out. SocketTimeoutException is checked before the general
        // case, so it gives "timeout".
        val result = when (e) {
            null -> "ok"
            is GiftCardApiException -> {
                ctx["status"] = e.httpCode
                e.errorCode
                    ?.takeIf { GIFT_ERROR_CODE.matches(it) }
                    ?.let { ctx["errorCode"] = it }
                "http_${e.httpCode}"
            }
            is SocketTimeoutException -> "timeout"
            else -> {
                // Any other IOException gives "network" with no error code. A non-I/O exception,
                // such as IllegalStateException, gives "network" with errorCode "client".
                if (e !is IOException) ctx["errorCode"] = "client"
                "network"
            }
        }
        // attachSeries is false, so no seriesId is added. op travels as the reason, and the
        // clientTs set by allowlistedContext survives stamped's putIfAbsent.
        reportInteraction(
            "gift_request_result",
            result = result,
            context = allowlistedContext(ctx),
            reason = op,
            attachSeries = false,
        )
    }

    fun reportInteraction(
        event: String,
        state: String? = null,
        result: String? = null,
        detail: String? = null,
        context: Map<String, Any?>? = null,
        reason: String? = null,
        attachSeries: Boolean = true,
    ) {
        // Stamping happens on the caller's thread before launch, so clientTs records when the
        // event was reported, not when it was sent.
        val ctx = stamped(context, attachSeries)
        CoroutineScope(Dispatchers.IO).launch {
            // state, result and detail may be null here; postClientEventsNow filters null values
            // out before serializing. reason is added only when non-null.
            val ev = mapOf("event" to event, "state" to state, "result" to result, "detail" to detail, "context" to ctx) +
                (reason?.let { mapOf("reason" to it) } ?: emptyMap())
            // false means a transient failure. A true result, which includes a permanent 4xx,
            // leaves nothing to retry.
            if (!postClientEvents(listOf(ev))) {
                // Once the queue holds 100 or more entries, the failed event is not queued and is
                // lost.
                if (TelemetryQueue.size() < 100) {
                    // The queued copy keeps the stamped ctx, so its original clientTs and seriesId
                    // go with it.
                    TelemetryQueue.enqueue(event, reason, detail, state = state, result = result, context = ctx)
                }
            }
        }
    }

    /** Like [reportInteraction], but prepends a one-shot NetworkInfo snapshot. */
    fun reportInteractionWithNet(
        appContext: Context,
        event: String,
        state: String? = null,
        result: String? = null,
        detail: String? = null,
        extra: Map<String, Any?> = emptyMap(),
        reason: String? = null,
    ) {
        // A failed snapshot gives an empty LinkedHashMap. Keys from extra overwrite snapshot keys
        // with the same name.
        val ctx = runCatching { NetworkInfoUtil.buildNetworkInfo(appContext) }.getOrDefault(LinkedHashMap())
        ctx.putAll(extra)
        // attachSeries keeps its default of true, so a live seriesId is added.
        reportInteraction(event, state, result, detail, ctx, reason)
    }

    /** Report the current VPN-consent state as a `vpn_permission` interaction. */
    fun reportVpnPermissionState(context: Context) {
        runCatching {
            // Order matters: consent granted by the system wins over the stored decline flag. A
            // user who declined earlier and later granted therefore reports "granted".
            when {
                ForeignVpn.consentGranted(context) -> "granted"
                MmkvManager.decodeSettingsBool(KEY_VPN_CONSENT_DECLINED) -> "denied"
                else -> "not_determined"
            }
        }.fold(
            onSuccess = { reportInteraction(ClientEvent.VPN_PERMISSION, result = it, attachSeries = false) },
            onFailure = { Log.w(TAG, "vpn_permission state unreadable: ${it.message}") },
        )
    }

    /**
     * POST a batch of client events, spaced out from the previous POST.
     * True on 2xx / permanent 4xx (events dropped), false on a transient
     * failure so callers can queue a retry.
     */
    suspend fun postClientEvents(events: List<Map<String, Any?>>): Boolean = withContext(Dispatchers.IO) {
        // An empty batch counts as success and touches neither the network nor the stored
        // last-post time.
        if (events.isEmpty()) return@withContext true
        // The lock spans both spacing and sending, so client-event batches go out one at a time.
        POST_MUTEX.withLock {
            spaceOutFromLastPost()
            postClientEventsNow(events)
        }
    }

    private suspend fun postClientEventsNow(events: List<Map<String, Any?>>): Boolean = withContext(Dispatchers.IO) {
        try {
            val context = AngApplication.current.applicationContext
            val deviceId = DeviceIds.deviceId(context)
            // Stamp clientElapsedMs where the caller did not; null values are dropped.
            val eventsWithSrc = events.map { ev ->
                if (ev.containsKey(FIELD_CLIENT_ELAPSED_MS)) ev
                else ev + (FIELD_CLIENT_ELAPSED_MS to elapsedMsSinceProcessStart())
            }.map { ev ->
                ev.filterValues { it != null }
            }
            // Batch envelope. The device id and platform are sent once for all events, and each
            // event carries its own context.
            val body = mapOf(
                "deviceId" to deviceId,
                "platform" to telemetryPlatform,
                "appVersion" to "3.0.9",
                "events" to eventsWithSrc,
            )
            // Gson serializes the nested event maps as JSON objects inside the events array.
            val payload = Gson().toJson(body)
            val request = Request.Builder()
                .url("${StringTable.baseUrl()}/telemetry/client-event")
                .post(payload.toRequestBody(JSON_TYPE))
            val authToken = SecureAuthStore.getToken()
            // The Authorization header is added only when a non-empty token is stored.
            if (!authToken.isNullOrEmpty()) {
                request.header("Authorization", "Bearer $authToken")
            }
            val response = FirebasePerfOkHttpClient.execute(ApiService.telemetryClient.newCall(request.build()))
            response.use { resp ->
                when {
                    resp.isSuccessful -> true
                    // Same success rule as postStage: 408 and 429 count as transient, and any
                    // other 4xx is dropped with a warning.
                    resp.code in 400..499 && resp.code != 408 && resp.code != 429 -> {
                        Log.w(TAG, "client-event permanent-reject HTTP ${resp.code} — dropping")
                        true
                    }
                    else -> false
                }
            }
        } catch (e: Exception) {
            // Any exception returns false, so reportInteraction falls back to TelemetryQueue.
            false
        }
    }

    /** Queue a critical report in [TelemetryQueue] instead of sending it inline. */
    fun reportCritical(
        stage: String,
        reason: String? = null,
        detail: String? = null,
        cred: String? = null,
        state: String? = null,
        result: String? = null,
        extra: Map<String, Any?>? = null,
    ) {
        // Queued straight away without a POST attempt and with no size check, unlike the fallback
        // in reportInteraction. stamped adds clientTs but no seriesId.
        TelemetryQueue.enqueue(stage, reason, detail, cred, state, result, stamped(extra, false))
    }

    /** POST a single onboarding stage to `/onboarding/stage`; errors are only logged. */
    suspend fun reportOnboardingStage(
        context: Context,
        stage: String,
    ) {
        // Posts without spacing, lock, reason fields or retry; the outcome is only logged.
        withContext(Dispatchers.IO) {
            try {
                val deviceId = DeviceIds.deviceId(context)
                val body = Gson().toJson(
                    mapOf(
                        "stage" to stage,
                        "deviceId" to deviceId,
                        "platform" to telemetryPlatform,
                    ),
                )
                val request = Request.Builder()
                    .url("${StringTable.baseUrl()}/onboarding/stage")
                    .post(body.toRequestBody(JSON_TYPE))
                val authToken = SecureAuthStore.getToken()
                if (!authToken.isNullOrEmpty()) {
                    request.header("Authorization", "Bearer $authToken")
                }
                val response = FirebasePerfOkHttpClient.execute(ApiService.telemetryClient.newCall(request.build()))
                // Only the body is closed; the status code is still readable afterwards.
                response.body?.close()
                if (response.isSuccessful) Log.d(TAG, "onboarding-stage sent: $stage")
                else Log.w(TAG, "onboarding-stage $stage failed: HTTP ${response.code}")
            } catch (e: Exception) {
                Log.d(TAG, "onboarding-stage error: ${e.message}")
            }
        }
    }

    /** POST a device snapshot to `/app-launched`. Never throws; failures are logged. */
    suspend fun sendAppLaunched(context: Context) {
        withContext(Dispatchers.IO) {
            try {
                val deviceId = DeviceIds.deviceId(context)
                val gson = Gson()
                // Manufacturer and model joined by a space.
                val deviceModel = "${Build.MANUFACTURER} ${Build.MODEL}"
                val osVersion = Build.VERSION.RELEASE
                // The first per-app locale set through AppCompatDelegate wins. When that list is
                // empty, the language comes from BrowserLauncher.defaultLocale().
                val language = AppCompatDelegate.getApplicationLocales()
                    .let { if (it.isEmpty) null else it[0] }
                    ?.language
                    ?: BrowserLauncher.defaultLocale().language
                val payload = gson.toJson(
                    mapOf(
                        "deviceId" to deviceId,
                        "platform" to telemetryPlatform,
                        "deviceModel" to deviceModel,
                        "osVersion" to osVersion,
                        "appVersion" to "3.0.9",
                        "language" to language.lowercase(Locale.ROOT),
                    ),
                )
                // No Authorization header is sent with this request.
                val request = Request.Builder()
                    .url("${StringTable.baseUrl()}/app-launched")
                    .post(payload.toRequestBody(JSON_TYPE))
                    .build()
                val response = FirebasePerfOkHttpClient.execute(
                    ApiService.telemetryClient.newCall(request)
                )
                response.body?.close()
                if (response.isSuccessful) {
                    Log.d(TAG, "app-launched sent successfully")
                } else {
                    Log.w(TAG, "app-launched failed: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                Log.d(TAG, "app-launched error: ${e.message}")
            }
        }
    }

    /**
     * POST one service-channel signal as a client event over the direct
     * client. Never throws; the outcome is only logged.
     */
    suspend fun sendServiceChannelSignal(
        context: Context,
        event: String,
        cred: String?,
        elapsedSec: Long,
        reason: String? = null,
        result: String? = null,
        sid: String? = null,
    ) {
        withContext(Dispatchers.IO) {
            // Spaced like postStage: the lock covers only the wait and is released before the
            // POST.
            POST_MUTEX.withLock {
                spaceOutFromLastPost()
            }
            try {
                val deviceId = DeviceIds.deviceId(context)
                // elapsedSec is always present; sid is added only when non-null.
                val signalContext = mapOf<String, Any>("elapsedSec" to elapsedSec) +
                    (sid?.let { mapOf("sid" to it) } ?: emptyMap())
                // filterValues drops a null cred, reason or result; event and context are always
                // non-null and stay.
                val signal = mutableMapOf<String, Any?>(
                    "event" to event,
                    "cred" to cred,
                    "reason" to reason,
                    "result" to result,
                    "context" to signalContext,
                ).filterValues { it != null }
                // Unlike postClientEventsNow, no clientElapsedMs is added to the event.
                val body = mutableMapOf(
                    "deviceId" to deviceId,
                    "platform" to telemetryPlatform,
                    "appVersion" to "3.0.9",
                    "events" to listOf(signal),
                )
                val payload = Gson().toJson(body)
                val request = Request.Builder()
                    .url("${StringTable.baseUrl()}/telemetry/client-event")
                    .post(payload.toRequestBody(JSON_TYPE))
                    .build()
                // Sent through ClientPublicIP.directClient instead of ApiService.telemetryClient,
                // and without an Authorization header.
                val response = FirebasePerfOkHttpClient.execute(ClientPublicIP.directClient.newCall(request))
                // Every status code, success or not, is logged at warning level, and nothing is
                // retried.
                response.use { resp ->
                    Log.w(TAG, "service-channel $event (cred=$cred, ${elapsedSec}s) → HTTP ${resp.code}")
                }
            } catch (e: Exception) {
                Log.d(TAG, "service-channel signal failed: ${e.message}")
            }
        }
    }

    /** POST a `bundle_transition` event to `/telemetry/vpn-transition`. */
    suspend fun sendTransitionEvent(context: Context, outcome: String, trigger: String) {
        // No token, spacing or retry; the result is only logged.
        withContext(Dispatchers.IO) {
            try {
                val deviceId = DeviceIds.deviceId(context)
                val payload = Gson().toJson(
                    mapOf(
                        "deviceId" to deviceId,
                        "platform" to telemetryPlatform,
                        "appVersion" to "3.0.9",
                        "event" to "bundle_transition",
                        "outcome" to outcome,
                        "trigger" to trigger,
                    ),
                )
                val request = Request.Builder()
                    .url("${StringTable.baseUrl()}/telemetry/vpn-transition")
                    .post(payload.toRequestBody(JSON_TYPE))
                    .build()
                // Uses telemetryClient like most senders here, but adds no Authorization header.
                val response = FirebasePerfOkHttpClient.execute(ApiService.telemetryClient.newCall(request))
                response.body?.close()
                if (response.isSuccessful) {
                    Log.d(TAG, "transition sent: $outcome/$trigger")
                } else {
                    Log.w(TAG, "transition failed: HTTP ${response.code}")
                }
            } catch (e: Exception) {
                Log.d(TAG, "transition error: ${e.message}")
            }
        }
    }

    /** POST a VPN event to `/analytics/vpn-event`; skipped when there is no auth token. */
    suspend fun sendVpnEvent(context: Context, eventPayload: Map<String, Any?>) {
        withContext(Dispatchers.IO) {
            try {
                // Without a non-empty token nothing is sent and the event is not kept.
                val authToken = SecureAuthStore.getToken()
                if (!authToken.isNullOrEmpty()) {
                    val payload = Gson().toJson(eventPayload)
                    val request = Request.Builder()
                        .url("${StringTable.baseUrl()}/analytics/vpn-event")
                        .header("Authorization", "Bearer $authToken")
                        .header("Content-Type", "application/json")
                        .post(payload.toRequestBody(JSON_TYPE))
                    // X-Client-Public-IP is added only when ClientPublicIP.ip is non-null.
                    ClientPublicIP.ip?.let { request.header("X-Client-Public-IP", it) }
                    val response = FirebasePerfOkHttpClient.execute(ApiService.telemetryClient.newCall(request.build()))
                    response.body?.close()
                    // A non-2xx response is only logged, and any exception is swallowed below.
                    if (!response.isSuccessful) {
                        Log.w(TAG, "vpn-event failed: HTTP ${response.code}")
                    }
                }
            } catch (e: Exception) {
                // Failures are ignored.
            }
        }
    }
}
