package com.dalrinia.vpn.handler

import android.util.Log

/**
 * Replacement-ask chain accounting (client policy). Counts replacement asks inside a
 * time window and refuses further asks once the policy's cap is reached; the first
 * refusal of a chain is reported to analytics.
 */
object ReplacementChain {
    private const val TAG = "ReplacementChain"
    private const val KEY_ASKS = "replacement_chain_asks"
    private const val KEY_ASKS_AT = "replacement_chain_asks_at"
    private const val KEY_REPORTED = "replacement_chain_reported"

    /**
     * May another replacement ask be made? An expired window starts fresh; at the cap
     * only the first refusal is reported (one chain = at most one analytics event).
     */
    @Synchronized
    fun allow(): Boolean {
        // Runs under the object lock because the counter is read, checked and rewritten as one
        // step.
        val cap = ClientPolicy.INSTANCE.replacementAsksPerChain
        val forgetSec = ClientPolicy.INSTANCE.replacementChainForgetSec
        val forgetMs = forgetSec * 1000L
        val now = System.currentTimeMillis()
        var asks = MmkvManager.decodeSettingsLong(KEY_ASKS, 0L).toInt()
        val lastAt = MmkvManager.decodeSettingsLong(KEY_ASKS_AT, 0L)
        // A missing timestamp, a gap longer than the window, or a timestamp in the future ends the
        // window.
        val expired = lastAt == 0L || now - lastAt > forgetMs || lastAt > now // future = time jump
        // Clearing the reported flag lets the next exhausted chain report again.
        if (asks > 0 && expired) {
            MmkvManager.encodeSettings(KEY_ASKS, 0L)
            MmkvManager.removeSettings(KEY_REPORTED)
            asks = 0
        }
        // A cap of zero or less refuses every ask.
        if (asks >= cap) {
            val firstReport = !MmkvManager.decodeSettingsBool(KEY_REPORTED, false)
            if (firstReport) {
                MmkvManager.encodeSettings(KEY_REPORTED, true)
                Asmo360AnalyticsApi.reportCritical(
                    "replacement_chain_exhausted",
                    extra = mapOf("asks" to "$asks", "cap" to "$cap", "windowSec" to "$forgetSec"),
                )
            }
            Log.w(TAG, "allow: chain exhausted ($asks/$cap in ${forgetSec}s) — not asking")
            return false
        }
        MmkvManager.encodeSettings(KEY_ASKS, (asks + 1).toLong())
        // The timestamp moves on every grant, so the window runs from the last grant. With a 600 s
        // window, asks 500 s apart never expire.
        MmkvManager.encodeSettings(KEY_ASKS_AT, now)
        return true
    }

    /** Undo one [allow] grant. Clears the window's timestamp when it empties. */
    @Synchronized
    fun refund() {
        val asks = MmkvManager.decodeSettingsLong(KEY_ASKS, 0L).toInt()
        if (asks <= 0) return
        MmkvManager.encodeSettings(KEY_ASKS, (asks - 1).toLong())
        // With no timestamp left, the next allow treats the window as expired.
        if (asks - 1 == 0) MmkvManager.removeSettings(KEY_ASKS_AT)
    }

    /** Clears the chain state once a usable connection is reached. */
    @Synchronized
    fun resetOnUsable() {
        // Nothing is written when the counter and the report flag are already clear.
        if (MmkvManager.decodeSettingsLong(KEY_ASKS, 0L) == 0L
            && !MmkvManager.decodeSettingsBool(KEY_REPORTED, false)) return
        MmkvManager.removeSettings(KEY_ASKS)
        MmkvManager.removeSettings(KEY_ASKS_AT)
        MmkvManager.removeSettings(KEY_REPORTED)
    }
}
