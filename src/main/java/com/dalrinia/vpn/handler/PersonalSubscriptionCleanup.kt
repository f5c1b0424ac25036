/*
 * Deletes duplicate personal subscriptions (protected, http(s)-addressed, not bundled), leaving
 * one survivor picked first by matching URL, then by owning the active profile, then by being last
 * in stored order. Each removed subscription loses its server profiles and then its record. If the
 * active profile belonged to a removed subscription, selection moves to the survivor's first
 * profile.
 */
package com.dalrinia.vpn.handler

import android.util.Log
import com.dalrinia.vpn.config.BundledConfigs

/**
 * Removes duplicate personal subscriptions, keeping exactly one.
 */
object PersonalSubscriptionCleanup {
    private const val TAG = "PersonalSubCleanup"

    /**
     * Prune personal duplicates: protected http(s) subscriptions that are not bundled.
     *
     * The survivor is the one matching [freshestUrl] (ignoring the fragment), else the
     * one owning the selected profile, else the last one. Returns how many were removed.
     */
    @JvmStatic
    fun prune(freshestUrl: String? = null): Int {
        return try {
            val personal = MmkvManager.decodeSubscriptions().filter { (_, v) ->
                // Bundled entries are never pruned.
                v.isProtected &&
                    v.url.startsWith("http", ignoreCase = true) &&
                    !BundledConfigs.isBundledUri(v.url)
            }
            // With zero or one personal subscription there is nothing to prune.
            if (personal.size < 2) return 0

            run {
                val selectedSubscriptionId = MmkvManager.getSelectServer()
                    ?.let { MmkvManager.decodeServerConfig(it)?.subscriptionId }
                val freshBase = freshestUrl?.substringBefore('#')
                val keep = personal.firstOrNull { it.second.url.substringBefore('#') == freshBase }
                    ?: personal.firstOrNull { it.first == selectedSubscriptionId }
                    ?: personal.last()
                val keepId = keep.first

                var removed = 0
                for ((subId, item) in personal) {
                    if (subId == keepId) continue
                    MmkvManager.removeServerViaSubid(subId)
                    MmkvManager.removeSubscription(subId)
                    removed++
                    Log.w(
                        TAG,
                        "pruned duplicate personal subscription: ${item.remarks} url=${item.url.substringBefore('?').take(48)}",
                    )
                }

                // The any() check moves only a selection that was just removed; a selection on
                // some other subscription stays. If the survivor has no profiles, selection is
                // left unchanged.
                if (removed > 0 && selectedSubscriptionId != null && selectedSubscriptionId != keepId &&
                    personal.any { it.first == selectedSubscriptionId }
                ) {
                    MmkvManager.decodeServerList().firstOrNull { guid ->
                        MmkvManager.decodeServerConfig(guid)?.subscriptionId == keepId
                    }?.let {
                        MmkvManager.setSelectServer(it)
                        Log.w(TAG, "selection moved to surviving subscription: $it")
                    }
                }
                Log.w(TAG, "prune: removed=$removed kept=$keepId")
                removed
            }
        } catch (t: Exception) {
            Log.w(TAG, "prune failed", t)
            // A failure partway through the loop also reports 0, though earlier removals stay
            // done.
            0
        }
    }
}
