package com.dalrinia.vpn.handler

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.util.Log
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.net.toUri
import com.dalrinia.vpn.site.R
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.HttpException
import com.dalrinia.vpn.subscription.MobilePlanPrice
import com.dalrinia.vpn.subscription.PaymentMethodDto
import com.dalrinia.vpn.subscription.ServiceAccountFallback
import com.dalrinia.vpn.subscription.SubscriptionManager
import com.dalrinia.vpn.subscription.SubscriptionPlan
import com.dalrinia.vpn.subscription.getPlans
import com.dalrinia.vpn.subscription.validatePromoCode
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import java.util.UUID
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Card payment paywall helper, shared by the paywall/pricing screens.
 *
 * Responsible for: the cached methods/plan/Telegram config, loading them from
 * the API, creating the payment and opening its payment page.
 */
object CardUpgradeLauncher {
    // Bodies of the default no-op callbacks (onStart/onDone/onCancelled) of the charge flow.
    @JvmStatic fun unitValueDefault(): Any = Unit
    @JvmStatic fun unitValue(): Any = Unit
    @JvmStatic fun unitValueFallback(): Any = Unit


    private const val TAG = "CardUpgrade"
    private const val CACHE_KEY = "pw_premium_plan_json"
    private const val METHODS_CACHE_KEY = "pw_methods_json"
    private const val TG_CACHE_KEY = "pw_telegram_json"
    private const val CREATE_TIMEOUT_MS = 20_000L
    private const val RETRY_DELAY_MS = 2_000L
    private const val IDEMPOTENCY_TTL_MS = 900_000L
    const val PREMIUM_PLAN = "asmo_vpn_premium"

    data class TelegramPaywall(
        val showButton: Boolean = true,
        val showModal: Boolean = false,
        val url: String? = null,
    )

    const val PERIOD_MONTHLY = "monthly"
    const val PERIOD_YEARLY = "yearly"
    private val gson = Gson()

    /** Cached payment methods. Empty if never fetched. */
    fun cachedMethods(): List<PaymentMethodDto> {
        return try {
            MmkvManager.decodeSettingsString(METHODS_CACHE_KEY)?.let {
                // The anonymous TypeToken keeps the List element type, so Gson builds
                // PaymentMethodDto objects and not generic maps.
                gson.fromJson(it, object : TypeToken<List<PaymentMethodDto>>() {}.type)
            } ?: emptyList()
        } catch (e: Exception) { emptyList() }
    }

    /** Cached premium plan, or null if none is cached. */
    fun cachedPremiumPlan(): SubscriptionPlan? {
        return try {
            MmkvManager.decodeSettingsString(CACHE_KEY)?.let {
                gson.fromJson(it, SubscriptionPlan::class.java)
            }
        } catch (e: Exception) { null }
    }

    /**
     * Cached Telegram-paywall config. Falls back to the defaults when nothing
     * is cached or the cache can't be parsed.
     */
    fun cachedTelegram(): TelegramPaywall {
        return try {
            MmkvManager.decodeSettingsString(TG_CACHE_KEY)
                ?.let { gson.fromJson(it, TelegramPaywall::class.java) }
                ?: TelegramPaywall()
        } catch (e: Exception) { TelegramPaywall() }
    }

    /**
     * Maps a payment-creation error to a message resource:
     * `too_early_to_renew` gets the «subscription already active» text;
     * all other failures keep the generic error.
     */
    fun errorMessageRes(error: String?): Int =
        if (error?.contains("too_early_to_renew", ignoreCase = true) == true)
            R.string.paywall_card_error_active
        else R.string.paywall_card_error

    /**
     * Loads and caches payment methods + Telegram-paywall config. Returns cached on error.
     */
    suspend fun loadMethods(context: Context): List<PaymentMethodDto> = withContext(Dispatchers.IO) {
        try {
            val token = SubscriptionManager.getInstance(context.applicationContext).ensureAuthTokenForPayment()
                ?: return@withContext cachedMethods()
            val status = ServiceAccountFallback.withServiceAccountFallback("paywall-methods") {
                ApiService.getDetailedStatus(token)
            }
            val cached = cachedTelegram()
            // Backend fields that are absent keep the cached/default value.
            val tg = TelegramPaywall(
                showButton = status.showTelegramButton ?: cached.showButton,
                showModal = status.showTelegramModal ?: cached.showModal,
                url = status.telegramPaymentUrl ?: cached.url,
            )
            // The Telegram config is written before the methods are checked, so it is refreshed
            // even when the response carries no payment methods. Cache writes are best-effort, and
            // a failed write still returns the fetched value.
            try { MmkvManager.encodeSettings(TG_CACHE_KEY, gson.toJson(tg)) } catch (_: Exception) {}
            val methods = status.paymentMethods ?: return@withContext cachedMethods()
            try { MmkvManager.encodeSettings(METHODS_CACHE_KEY, gson.toJson(methods)) } catch (_: Exception) {}
            methods
        } catch (e: Exception) {
            Log.w(TAG, "loadMethods failed: ${e.message}")
            cachedMethods()
        }
    }

    /**
     * Always fetches the premium plan and refreshes the cache. Null on a
     * network/backend error or when the plan is not in the response.
     */
    suspend fun loadPremiumPlan(context: Context? = null): SubscriptionPlan? =
        withContext(Dispatchers.IO) {
            val plan = try {
                ServiceAccountFallback.withServiceAccountFallback("paywall-plans") {
                    ApiService.getPlans()
                }.plans.firstOrNull { it.name == PREMIUM_PLAN }
            } catch (e: Exception) {
                Log.w(TAG, "loadPremiumPlan failed: ${e.message}")
                null
            } ?: return@withContext null
            try { MmkvManager.encodeSettings(CACHE_KEY, gson.toJson(plan)) } catch (_: Exception) {}
            plan
        }

    suspend fun loadPremiumPrices(): List<MobilePlanPrice> = withContext(Dispatchers.IO) {
        loadPremiumPlan()?.prices ?: emptyList()
    }

    /**
     * Opens [url] in a Custom Tab, falling back to ACTION_VIEW. Returns false
     * only if neither could be started.
     */
    /** Checks [code] with the backend: the discount percent of a valid code, else null. */
    suspend fun applyPromoCode(context: Context, code: String): Int? = withContext(Dispatchers.IO) {
        val token = SubscriptionManager.getInstance(context.applicationContext).ensureAuthTokenForPayment() ?: return@withContext null
        ApiService.validatePromoCode(code, token).let { if (it.valid) it.percent else null }
    }

    fun openCustomTab(context: Context, url: String): Boolean {
        val uri = url.toUri()
        try {
            val customTabsIntent = CustomTabsIntent.Builder()
                .setShowTitle(true)
                .build()
            val intent = customTabsIntent.intent
            intent.data = uri
            // NEW_TASK lets this start from a non-Activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(intent)
            return true
        } catch (_: ActivityNotFoundException) {
            Log.w(TAG, "No Custom Tabs/browser for $uri — trying ACTION_VIEW")
        } catch (e: Exception) {
            Log.w(TAG, "CustomTabs launch failed: ${e.message} — trying ACTION_VIEW")
        }
        // Custom Tab unavailable: hand the link to any registered browser instead.
        return try {
            val view = Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(view)
            true
        } catch (e: Exception) {
            Log.w(TAG, "ACTION_VIEW open failed too: ${e.message}")
            false
        }
    }

    /** Single-charge latch; released when the charge coroutine finishes. */
    private val chargeInFlight = java.util.concurrent.atomic.AtomicBoolean(false)

    // A latch held longer than this is treated as stale and released.
    private const val CHARGE_LATCH_MAX_MS = 90_000L

    // Wall-clock time of the current latch acquisition; 0 when released.
    @Volatile private var chargeStartedAt: Long = 0L

    /** In-memory idempotency keys per charge intent, with their creation time. */
    private val idempotencyKeys = java.util.concurrent.ConcurrentHashMap<String, Pair<String, Long>>()

    /**
     * A null promo code and an empty one give the same key. For example, card, monthly and no code
     * give "card|monthly|".
     */
    private fun intentKey(method: String, period: String, promoCode: String?): String =
        "$method|$period|${promoCode.orEmpty()}"

    internal fun clearIdempotencyKey(method: String, period: String, promoCode: String?) {
        // Dropping this intent's key makes the next payByCard allocate a fresh one.
        idempotencyKeys.remove(intentKey(method, period, promoCode))
    }

    /**
     * Creates the payment. On a timeout or failure of the first attempt it
     * retries exactly once, silently, after [RETRY_DELAY_MS], with the same
     * [idempotencyKey]. Cancellation of the coroutine is rethrown.
     */
    internal suspend fun createWithRetry(
        token: String,
        method: String,
        period: String,
        idempotencyKey: String,
        promoCode: String? = null,
    ): com.dalrinia.vpn.subscription.PaymentCreateResponse {
        // TimeoutCancellationException is a CancellationException, so its catch must stay above
        // the general cancellation catch. Otherwise a timeout would be rethrown and never retried.
        // A failure of the second attempt propagates to the caller.
        return try {
            createWithRetryAttempt(token, method, period, idempotencyKey, promoCode)
        } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
            Log.w(TAG, "create attempt 1 timed out — one silent retry")
            kotlinx.coroutines.delay(RETRY_DELAY_MS)
            createWithRetryAttempt(token, method, period, idempotencyKey, promoCode)
        } catch (e: kotlinx.coroutines.CancellationException) {
            // The whole coroutine was cancelled — rethrow, do not treat it as an error.
            throw e
        } catch (e: Exception) {
            Log.w(TAG, "create attempt 1 failed (${e.message}) — one silent retry")
            kotlinx.coroutines.delay(RETRY_DELAY_MS)
            createWithRetryAttempt(token, method, period, idempotencyKey, promoCode)
        }
    }

    private suspend fun createWithRetryAttempt(
        token: String, method: String, period: String,
        idempotencyKey: String, promoCode: String?,
    ): com.dalrinia.vpn.subscription.PaymentCreateResponse {
        val plan = CardUpgradeLauncher.PREMIUM_PLAN
        // A single create call, bounded by CREATE_TIMEOUT_MS and run through
        // the service-account fallback.
        return kotlinx.coroutines.withTimeout(CREATE_TIMEOUT_MS) {
            ServiceAccountFallback.withServiceAccountFallback("paywall-create") {
                ApiService.createPaywallPayment(
                    token,
                    method,
                    plan,
                    period,
                    idempotencyKey = idempotencyKey,
                    promoCode = promoCode,
                )
            }
        }
    }

    /**
     * Returns the same key for the same (method, period, promoCode) intent
     * within [IDEMPOTENCY_TTL_MS]; past it, allocates a fresh key.
     */
    private fun idempotencyKeyFor(method: String, period: String, promoCode: String?): String {
        val stamp = intentKey(method, period, promoCode)
        // Monotonic clock, so wall-clock changes don't stretch or cut the TTL.
        val now = android.os.SystemClock.elapsedRealtime()
        val cached = idempotencyKeys[stamp]
        // Age must be strictly below the TTL of 900,000 ms (15 min). A key made at 1,000,000 ms is
        // reused until 1,899,999 ms, and at 1,900,000 ms a fresh key replaces it.
        if (cached != null && now - cached.second < IDEMPOTENCY_TTL_MS) return cached.first
        val fresh = UUID.randomUUID().toString()
        idempotencyKeys[stamp] = fresh to now
        return fresh
    }

    /**
     * Creates the paywall payment and, on success, opens its URL with
     * [openCustomTab]. [onStart] fires when the charge starts, [onDone] when
     * the payment page was opened, [onError] with an error code or message,
     * and [onCancelled] when the coroutine is cancelled. A call made while
     * another charge is in flight is ignored.
     *
     * The purchase product is fixed to [PREMIUM_PLAN]; [period] is
     * `monthly` or `yearly`.
     */
    fun payByCard(
        activity: Activity,
        scope: CoroutineScope,
        period: String,
        method: String = "card",
        promoCode: String? = null,
        onStart: () -> Unit = {},
        onDone: () -> Unit = {},
        onError: (message: String) -> Unit = {},
        onCancelled: () -> Unit = {},
    ) {
        // A latch held for longer than CHARGE_LATCH_MAX_MS is stale: take it
        // over and proceed instead of ignoring the call.
        if (!chargeInFlight.compareAndSet(false, true)) {
            val heldMs = System.currentTimeMillis() - chargeStartedAt
            // A start time of 0 means the holder has not stamped its start yet, or has released.
            // Such a latch is never treated as stale, so a call landing in that gap is ignored.
            // For example, a latch stamped 95,000 ms ago exceeds 90,000 ms and is taken over.
            if (chargeStartedAt > 0 && heldMs > CHARGE_LATCH_MAX_MS) {
                Log.w(TAG, "payByCard: stale charge latch held ${heldMs}ms — releasing and proceeding")
                // The latch stays held, and this call proceeds as its new holder.
                chargeInFlight.set(true)
            } else {
                Log.w(TAG, "payByCard ignored — a charge is already in flight (${heldMs}ms)")
                return
            }
        }
        // The start time is stamped only after the latch is held. This is the value the stale
        // check above measures against.
        val startedAt = System.currentTimeMillis()
        chargeStartedAt = startedAt
        // onStart runs on the caller's thread before the coroutine is launched.
        onStart()
        // The same key is reused by the silent retry inside createWithRetry.
        val idemKey = idempotencyKeyFor(method, period, promoCode)
        scope.launch {
            try {
                val token = SubscriptionManager.getInstance(
                    activity.applicationContext,
                ).ensureAuthTokenForPayment()

                // return@launch still runs the finally block, so the latch is released.
                if (token == null) { onError("auth"); return@launch }

                val payment = createWithRetry(token, method, period, idemKey, promoCode)

                val url = payment.paymentUrl
                // A response marked successful but without a usable URL is still reported as an
                // error.
                if (!payment.success || url.isNullOrBlank()) {
                    Log.w(TAG, "create payment failed: success=${payment.success} error=${payment.error}")
                    onError(payment.error ?: "create_failed")
                } else {
                    if (openCustomTab(activity, url)) {
                        onDone()
                    } else {
                        Log.w(TAG, "payment page could not be opened — no browser")
                        onError("no_browser")
                    }
                }
            } catch (e: HttpException) {
                // 409 already_completed: drop the intent's key so a later
                // attempt gets a fresh one.
                if (e.code == 409 && e.errorCode == "already_completed") {
                    clearIdempotencyKey(method, period, promoCode)
                    onError("already_completed")
                } else {
                    Log.w(TAG, "payByCard failed: ${e.code} ${e.errorCode} ${e.message}")
                    onError(e.message ?: "error")
                }
            } catch (e: kotlinx.coroutines.TimeoutCancellationException) {
                // The retry inside createWithRetry timed out as well.
                Log.w(TAG, "payByCard timed out after both attempts")
                onError("timeout")
            } catch (e: kotlinx.coroutines.CancellationException) {
                // Whole-coroutine cancel: notify and rethrow.
                onCancelled()
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "payByCard failed: ${e.message}")
                onError(
                    when (e) {
                        is java.io.IOException -> "network"
                        else -> e.message ?: "error"
                    },
                )
            } finally {
                // Release the latch on every path, including cancellation, unless a later
                // charge has taken it over.
                if (chargeStartedAt == startedAt) {
                    chargeStartedAt = 0L
                    // The start time is zeroed before the latch is released, so a caller that wins the
                    // latch never sees a stale start time from this charge.
                    chargeInFlight.set(false)
                }
            }
        }
    }


    /** Default onError body of [payByCard]: ignores the message and yields Unit. */
    @JvmStatic fun unitValueChecked(message: String): Any = Unit
}
