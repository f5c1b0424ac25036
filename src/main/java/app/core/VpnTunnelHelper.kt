/*
 * Holds several helpers behind one class whose instances differ only by an integer typeId. The
 * suspend methods poll MMKV boolean flags on a fixed interval until a condition holds or a time or
 * attempt budget runs out; one of them stops the tunnel service first, and another caches
 * subscription status in private SharedPreferences. The companion object holds shared instances,
 * Activity wiring for a status bar and bottom navigation, style reading, and byte-string decoders
 * for Base64, hex and UTF-8. The byte and stream methods on an instance switch on typeId, so
 * callers get their behavior by picking the instance.
 */
package app.core

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.util.Log
import androidx.lifecycle.lifecycleScope
import androidx.core.util.Preconditions
import com.google.android.material.resources.MaterialResources
import com.google.android.material.shape.ShapeAppearanceModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.util.Arrays
import okio.ByteString
import okio.ByteString.Companion.encodeUtf8
import okio.ByteString.Companion.toByteString

/**
 * typeId is fixed at construction and is the only instance state; getFieldType, wrap and copyBytes
 * branch on it (22 and 26), while every other member ignores it.
 */
class VpnTunnelHelper(@JvmField val typeId: Int) : Filter {

    /**
     * Polls until `tt_vpn_was_running` is set in MMKV or the tunnel service reports itself
     * running, or until [timeoutMs] elapses.
     *
     * Returns `true` if the tunnel started before the deadline, `false` on timeout.
     *
     * @param timeoutMs Maximum wait in milliseconds.
     * @param intervalMs Poll interval in milliseconds.
     */
    suspend fun awaitTunnelRunning(timeoutMs: Long, intervalMs: Long): Boolean {
        // The deadline is measured in elapsed wall-clock time rather than counted polls, so slow
        // reads still end the loop once timeoutMs has passed; with timeoutMs of 0 or less the loop
        // never runs and false is returned without checking anything.
        val waitStartedAt = System.currentTimeMillis()
        while (System.currentTimeMillis() - waitStartedAt < timeoutMs) {
            // Only tt_vpn_was_running is checked here (not tt_vpn_connected), so the wait
            // does not depend on the full connection being established.
            val isRunning = com.dalrinia.vpn.handler.MmkvManager.decodeSettingsBool(
                "tt_vpn_was_running", false,
            )
            // Either source alone ends the wait, and both are read again on every pass, so a flag
            // written elsewhere between polls is seen on the next iteration.
            if (isRunning || com.dalrinia.vpn.handler.TrustTunnelServiceManager.isRunning()) {
                System.currentTimeMillis()
                return true
            }
            // delay suspends instead of blocking the thread, and throws CancellationException if
            // the coroutine is cancelled, which ends the wait without reaching the log below.
            delay(intervalMs)
        }
        android.util.Log.w("RestrictedAreaTunnel", "VPN connection timed out after ${timeoutMs}ms")
        return false
    }

    /**
     * Polls up to `timeoutMs / intervalMs` times (at least once) until both `tt_vpn_connected`
     * and `tt_vpn_was_running` are set in MMKV.
     *
     * @return `true` if the tunnel became ready within the attempts, `false` otherwise.
     */
    suspend fun awaitTunnelReady(timeoutMs: Long, intervalMs: Long): Boolean {
        // Example: timeoutMs 5000 and intervalMs 300 give 5000 / 300 = 16 polls, about 4800 ms of
        // waiting. A timeout smaller than the interval still gives one poll, and intervalMs of 0
        // throws ArithmeticException from the division.
        val pollCount = (timeoutMs / intervalMs).toInt().coerceAtLeast(1)
        repeat(pollCount) {
            val isConnected = com.dalrinia.vpn.handler.MmkvManager.decodeSettingsBool(
                "tt_vpn_connected", false,
            )
            val wasRunning = com.dalrinia.vpn.handler.MmkvManager.decodeSettingsBool(
                "tt_vpn_was_running", false,
            )
            // Both flags must be true in the same pass; unlike awaitTunnelRunning, the tunnel
            // service's own running state is not consulted here.
            if (isConnected && wasRunning) return true
            // The delay also runs after the last failed poll, so false comes back only after the
            // full pollCount × intervalMs.
            delay(intervalMs)
        }
        android.util.Log.w("RestrictedAreaTunnel", "Tunnel never became ready after $pollCount attempts (${timeoutMs}ms)")
        return false
    }

    /**
     * With no stored token it returns at once and leaves the cached values as they were. Any
     * Exception from the token read, the status request or the write is caught and logged under
     * tag, so callers never see a failure and the earlier cached values remain.
     */
    suspend fun cacheSubscriptionStatus(context: android.content.Context, tag: String) {
        try {
            val token = com.dalrinia.vpn.subscription.SecureAuthStore.getToken() ?: return
            val detailed = com.dalrinia.vpn.subscription.ApiService.getDetailedStatus(token)
            // apply() makes all five values visible at once to later reads of these preferences
            // and writes them to disk in the background.
            context.getSharedPreferences("subscription_prefs", android.content.Context.MODE_PRIVATE)
                .edit()
                .putString("subscription_status", detailed.type)
                .putString("subscription_name", detailed.subscriptionDisplayName)
                .putBoolean("subscription_has_limits", detailed.hasLimits)
                .putString("subscription_expires", detailed.expiresAt)
                .putBoolean("hide_free", detailed.hideFree)
                .apply()
            detailed.type
            detailed.hasLimits
        } catch (e: Exception) {
            android.util.Log.w(tag, "Failed to cache detailed status: ${e.message}")
        }
    }

    /**
     * Stops the tunnel service, then polls MMKV until `tt_vpn_was_running` becomes `false`
     * or until [timeoutMs] elapses.
     *
     * Returns `true` if the flag cleared within the timeout, `false` if it timed out.
     */
    suspend fun awaitVpnStopped(
        context: android.content.Context,
        timeoutMs: Long,
        intervalMs: Long,
        tag: String,
    ): Boolean {
        // The stop request is issued before the clock starts, so timeoutMs covers only the wait
        // for the flag. A missing flag reads as false and counts as already stopped.
        com.dalrinia.vpn.handler.TrustTunnelServiceManager.stopService(context, tag)
        val start = System.currentTimeMillis()
        // With timeoutMs of 0 or less no check runs, and false is returned even if the flag is
        // already clear.
        while (System.currentTimeMillis() - start < timeoutMs) {
            val stillRunning = com.dalrinia.vpn.handler.MmkvManager.decodeSettingsBool(
                "tt_vpn_was_running", false,
            )
            // Only the MMKV flag decides here; a service that stops without clearing the flag
            // leads to the timeout path.
            if (!stillRunning) {
                System.currentTimeMillis()
                return true
            }

            delay(intervalMs)
        }
        // Returning false leaves tt_vpn_was_running unchanged; clearing it is left to the caller.
        android.util.Log.w("RestrictedAreaTunnel", "VPN stop timed out after ${timeoutMs}ms — caller should force-clear the flag")
        return false
    }

    companion object {
        /** Shared instances; [typeId] selects how the overridden members behave. */
        @JvmField val TYPE_1 = VpnTunnelHelper(1)
        @JvmField val TYPE_3 = VpnTunnelHelper(3)
        @JvmField val TYPE_5 = VpnTunnelHelper(5)
        @JvmField val TYPE_6 = VpnTunnelHelper(6)
        @JvmField val TYPE_7 = VpnTunnelHelper(7)
        @JvmField val TYPE_8 = VpnTunnelHelper(8)
        @JvmField val TYPE_9 = VpnTunnelHelper(9)
        @JvmField val TYPE_10 = VpnTunnelHelper(10)
        @JvmField val TYPE_11 = VpnTunnelHelper(11)
        @JvmField val TYPE_12 = VpnTunnelHelper(12)
        @JvmField val TYPE_13 = VpnTunnelHelper(13)
        @JvmField val TYPE_14 = VpnTunnelHelper(14)
        @JvmField val TYPE_15 = VpnTunnelHelper(15)
        /** Instances for the tunnel waits and the status cache, which do not depend on [typeId]. */
        @JvmField val tunnelWatch = VpnTunnelHelper(2)
        @JvmField val statusCache = VpnTunnelHelper(4)

        /**
         * Runs BootstrapTask(0).run() on the IO dispatcher and returns its result unchanged; the
         * caller suspends until it finishes.
         */
        suspend fun runInitialSync(): Any? =
            withContext(Dispatchers.IO) { BootstrapTask(0).run() }

        @JvmStatic
        fun configureActivityUi(activity: android.app.Activity) {
            // A non-AppCompat activity makes the safe cast yield null, so it skips the status bar
            // setup but still gets the bottom navigation wiring below.
            val appCompatActivity = activity as? androidx.appcompat.app.AppCompatActivity
            if (appCompatActivity != null) {
                val vpnStatusBar = appCompatActivity.findViewById<com.dalrinia.vpn.ui.VpnStatusBarView>(
                    com.dalrinia.vpn.site.R.id.vpnStatusBarInner,
                )
                if (vpnStatusBar != null) {
                    val disconnectedMsg = appCompatActivity.getString(com.dalrinia.vpn.site.R.string.status_disconnected)
                    // The loop runs in lifecycleScope and so stops when the activity is destroyed;
                    // until then it rewrites the bar to DISCONNECTED every 5000 ms, overriding any
                    // other status set on it in between.
                    appCompatActivity.lifecycleScope.launch {
                        while (true) {
                            vpnStatusBar.status = ConnectionState.DISCONNECTED
                            vpnStatusBar.statusText = disconnectedMsg
                            vpnStatusBar.updateColors()
                            vpnStatusBar.invalidate()
                            delay(5000)
                        }
                    }
                }
            }

            // Without this view in the layout the method returns here, after the status bar loop
            // may already have started.
            val bottomNav = activity.findViewById<com.google.android.material.bottomnavigation.BottomNavigationView>(
                com.dalrinia.vpn.site.R.id.bottomNavInner,
            ) ?: return
            val menu = bottomNav.menu
            // When protection sync is off in this build, the protection tab is removed and a speed
            // test tab is added at order 5 only if the distribution has one and the menu lacks it;
            // that null check keeps repeated calls from adding duplicates.
            if (!com.dalrinia.vpn.handler.ProtectionSync.enabledInBuild) {
                menu.removeItem(com.dalrinia.vpn.site.R.id.nav_protection)
                if (com.dalrinia.vpn.config.DistributionConfig.hasSpeedTest &&
                    menu.findItem(com.dalrinia.vpn.site.R.id.nav_speed_test) == null
                ) {
                    menu.add(
                        0,
                        com.dalrinia.vpn.site.R.id.nav_speed_test,
                        5,
                        com.dalrinia.vpn.site.R.string.tab_speed_test,
                    ).setIcon(
                        com.dalrinia.vpn.site.R.drawable.ic_speed,
                    )
                }
            }
            // The selection is set before the listener is attached, so it does not trigger the
            // navigation below.
            bottomNav.selectedItemId = com.dalrinia.vpn.site.R.id.nav_more
            // Every tab except nav_more starts the kiosk main activity, passing the tab to open as
            // an extra (none for nav_site), then finishes this activity. Returning true keeps the
            // item selected; unknown ids return false, so the selection is refused.
            bottomNav.setOnItemSelectedListener { item ->
                when (item.itemId) {
                    com.dalrinia.vpn.site.R.id.nav_site -> {
                        activity.startActivity(
                            Intent(activity, com.dalrinia.vpn.site.KioskMainActivity::class.java),
                        )
                        activity.finish()
                        true
                    }
                    com.dalrinia.vpn.site.R.id.nav_protection -> {
                        activity.startActivity(
                            Intent(activity, com.dalrinia.vpn.site.KioskMainActivity::class.java)
                                .putExtra(
                                    com.dalrinia.vpn.site.KioskMainActivity.EXTRA_OPEN_TAB,
                                    com.dalrinia.vpn.site.KioskMainActivity.TAB_PROTECTION,
                                ),
                        )
                        activity.finish()
                        true
                    }
                    // Reselecting this screen's own tab only keeps it selected.
                    com.dalrinia.vpn.site.R.id.nav_more -> true
                    com.dalrinia.vpn.site.R.id.nav_settings -> {
                        activity.startActivity(
                            Intent(activity, com.dalrinia.vpn.site.KioskMainActivity::class.java)
                                .putExtra(
                                    com.dalrinia.vpn.site.KioskMainActivity.EXTRA_OPEN_TAB,
                                    com.dalrinia.vpn.site.KioskMainActivity.TAB_SETTINGS,
                                ),
                        )
                        activity.finish()
                        true
                    }
                    com.dalrinia.vpn.site.R.id.nav_speed_test -> {
                        activity.startActivity(
                            Intent(activity, com.dalrinia.vpn.site.KioskMainActivity::class.java)
                                .putExtra(
                                    com.dalrinia.vpn.site.KioskMainActivity.EXTRA_OPEN_TAB,
                                    com.dalrinia.vpn.site.KioskMainActivity.TAB_SPEED_TEST,
                                ),
                        )
                        activity.finish()
                        true
                    }
                    else -> false
                }
            }
        }

        @JvmStatic
        fun readStyle(context: android.content.Context, resId: Int): VpnTunnelHelper {
            // A resource id of 0 throws IllegalArgumentException before any attribute is read.
            require(resId != 0) { "Cannot create a CalendarItemStyle with a styleResId of 0" }
            // Attributes are read at fixed styleable indices; the offsets at 0, 2, 1 and 3 become
            // the left, top, right and bottom insets, each defaulting to 0.
            val attributesArray = context.obtainStyledAttributes(resId, com.google.android.material.R.styleable.MaterialCalendarItem)
            val strokeIndex = attributesArray.getDimensionPixelOffset(0, 0)
            val style = attributesArray.getDimensionPixelOffset(2, 0)
            val width = attributesArray.getDimensionPixelOffset(1, 0)
            val height = attributesArray.getDimensionPixelOffset(3, 0)
            val insets = android.graphics.Rect(strokeIndex, style, width, height)
            MaterialResources.getColorStateList(context, attributesArray, 4)
            MaterialResources.getColorStateList(context, attributesArray, 9)
            MaterialResources.getColorStateList(context, attributesArray, 7)
            attributesArray.getDimensionPixelSize(8, 0)
            val backgroundColorSelector = ShapeAppearanceModel.builder(
                context,
                attributesArray.getResourceId(5, 0),
                attributesArray.getResourceId(6, 0),
            )
            backgroundColorSelector.build()
            // recycle returns the typed array to its pool, so nothing may be read from
            // attributesArray after this line.
            attributesArray.recycle()
            // The result carries typeId 29, so its getFieldType, wrap and copyBytes take their
            // default branches; the checks below throw IllegalArgumentException if any inset is
            // negative.
            val itemStyle = VpnTunnelHelper(29)
            Preconditions.checkArgumentNonnegative(insets.left)
            Preconditions.checkArgumentNonnegative(insets.top)
            Preconditions.checkArgumentNonnegative(insets.right)
            Preconditions.checkArgumentNonnegative(insets.bottom)
            return itemStyle
        }

        /**
         * Accepts the standard and URL-safe alphabets together and skips whitespace anywhere. '='
         * is allowed only at the end; any other character, or a single dangling data character,
         * returns null.
         */
        @JvmStatic
        fun decodeBase64(base64: String): ByteString? {
            // Trailing padding and whitespace are trimmed first so they neither count as data nor
            // hit the else branch; a 6-character input ending in "==" gives limit 4.
            var limit = base64.length
            while (limit > 0 && (base64[limit - 1] == '=' || base64[limit - 1] == '\n' || base64[limit - 1] == '\r' || base64[limit - 1] == ' ' || base64[limit - 1] == '\t')) {
                limit--
            }
            // Upper bound from the trimmed length, computed in Long to avoid overflow: limit 6
            // gives 6 × 6 / 8 = 4 bytes, and six data characters do decode to 3 + 1 = 4 bytes.
            val outputSize = (limit.toLong() * 6 / 8).toInt()
            val result = ByteArray(outputSize)
            var charCount = 0
            var word = 0
            var outPos = 0
            for (pos in 0 until limit) {
                var c = base64[pos].code
                c = when {
                    c in 65..90 -> c - 65        // 'A'-'Z' → 0x00-0x19
                    c in 97..122 -> c - 71        // 'a'-'z' → 0x1a-0x33
                    c in 48..57 -> c + 4          // '0'-'9' → 0x34-0x3d
                    c == '+'.code || c == '-'.code -> 62
                    c == '/'.code || c == '_'.code -> 63
                    c == '\n'.code || c == '\r'.code || c == ' '.code || c == '\t'.code -> continue
                    else -> return null
                }
                // word gains 6 bits per character; only its low 24 bits are ever used, since every
                // emitted byte comes from bits 23..0 and toByte drops the higher bits.
                word = (word shl 6) or c
                charCount++
                if (charCount % 4 == 0) {
                    result[outPos++] = (word shr 16).toByte()
                    result[outPos++] = (word shr 8).toByte()
                    result[outPos++] = word.toByte()
                }
            }

            // remainingBits counts leftover characters, not bits. Two leftovers hold 12 bits,
            // shifted up 12 to make one byte; three hold 18 bits, shifted up 6 to make two; the
            // unused low bits are dropped unchecked.
            val remainingBits = charCount % 4
            if (remainingBits != 1) {
                if (remainingBits != 2) {
                    if (remainingBits == 3) {
                        result[outPos++] = ((word shl 6) shr 16).toByte()
                        result[outPos++] = ((word shl 6) shr 8).toByte()
                    }
                } else {
                    result[outPos++] = ((word shl 12) shr 16).toByte()
                }
            } else {
                // A single leftover character cannot form a whole byte.
                return null
            }
            // Skipped inner whitespace makes outPos smaller than the estimate, and then the array
            // is trimmed to outPos.
            if (outPos == outputSize) return result.toByteString()
            return Arrays.copyOf(result, outPos).toByteString()
        }

        @JvmStatic
        fun decodeHex(hex: String): ByteString {
            // Odd lengths and non-hex characters throw IllegalArgumentException with the whole
            // input in the message; Character.digit with radix 16 accepts either letter case.
            require(hex.length % 2 == 0) { "Unexpected hex string: $hex" }
            val bytes = ByteArray(hex.length / 2)
            for (i in bytes.indices) {
                val d1 = Character.digit(hex[i * 2], 16)
                val d2 = Character.digit(hex[i * 2 + 1], 16)
                require(d1 != -1 && d2 != -1) { "Unexpected hex string: $hex" }
                // Example: "4a" gives (4 shl 4) + 10 = 74.
                bytes[i] = ((d1 shl 4) + d2).toByte()
            }
            return bytes.toByteString()
        }

        @JvmStatic
        fun fromUtf8(utf8: String): ByteString {
            // encodeUtf8 keeps the source string alongside its bytes.
            val result = utf8.encodeUtf8()
            return result
        }

        @JvmStatic
        fun matchesAppLocale(locale: String?): Boolean {
            // The first app-level locale from AppCompatDelegate wins; an empty list falls back to
            // SystemLocale.primary().
            val appLocales = androidx.appcompat.app.AppCompatDelegate.getApplicationLocales()
            val current =
                (if (appLocales.isEmpty()) null else appLocales.get(0)) ?: SystemLocale.primary()
            val language = current.language.lowercase(java.util.Locale.ROOT)
            // Only the language before the first '-' is compared, ignoring case: "EN-us" becomes
            // "en" and matches a current language of en. A null, blank or "-US" request gives an
            // empty string and never matches.
            val requested = locale?.trim()?.substringBefore('-')?.lowercase(java.util.Locale.ROOT)
            return !requested.isNullOrEmpty() &&
                requested == language.substringBefore('-').lowercase(java.util.Locale.ROOT)
        }

        @JvmStatic
        fun ofBytes(bytes: ByteArray): ByteString {
            val length = bytes.size
            java.util.Objects.checkFromIndexSize(0, length, bytes.size)
            // copyOfRange always makes a new array, so later changes to bytes do not reach the
            // returned ByteString.
            return bytes.copyOfRange(0, length).toByteString()
        }
    }

    /**
     * Id 22 gives ByteBuffer and every other id gives InputStream; wrap makes the same split, so
     * its result is an instance of the class returned here.
     */
    fun getFieldType(): Class<*> =
        when (typeId) {
        22 -> ByteBuffer::class.java
        else -> InputStream::class.java
    }

    fun wrap(data: ByteArray): Any =
        when (typeId) {
        22 -> ByteBuffer.wrap(data)
        else -> ByteArrayInputStream(data)
    }

    /**
     * Both branches return size bytes starting at offset. With bytes of length 4, offset 2 and
     * size 4, id 26 pads to [b2, b3, 0, 0], while the default branch throws
     * IndexOutOfBoundsException.
     */
    fun copyBytes(offset: Int, size: Int, bytes: ByteArray): ByteArray =
        when (typeId) {
        26 -> Arrays.copyOfRange(bytes, offset, size + offset)
        else -> {
            val out = ByteArray(size)
            System.arraycopy(bytes, offset, out, 0, size)
            out
        }
    }

    /**
     * The Filter members are no-ops for every typeId: apply changes nothing and canHandle rejects
     * every menu.
     */
    override fun apply(menu: androidx.appcompat.view.menu.MenuBuilder, closing: Boolean) {
    }

    override fun canHandle(menu: androidx.appcompat.view.menu.MenuBuilder): Boolean = false

    /**
     * After recycle the bitmap's pixels are freed, so it must not be drawn or read again.
     */
    fun recycle(bitmap: Bitmap) = bitmap.recycle()

    fun createBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(width, height, config)

    /**
     * Makes the same Bitmap.createBitmap call as createBitmap; a width or height of 0 or less
     * throws IllegalArgumentException.
     */
    fun createDirtyBitmap(width: Int, height: Int, config: Bitmap.Config): Bitmap =
        Bitmap.createBitmap(width, height, config)

    /**
     * Returns the same text for every typeId.
     */
    fun describe(): String = "expected an Int value"

    /**
     * close and release hold nothing and do nothing for any typeId.
     */
    fun close() {
    }

    fun release(i: Int) {
    }
}
