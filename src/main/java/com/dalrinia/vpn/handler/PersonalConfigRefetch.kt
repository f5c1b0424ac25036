package com.dalrinia.vpn.handler

import android.util.Log
import app.core.BrowserLauncher
import com.dalrinia.transport.dto.SubscriptionItem
import com.dalrinia.vpn.config.DistributionConfig
import com.dalrinia.vpn.subscription.ApiService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import java.net.URI
import com.dalrinia.vpn.subscription.getVpnConfig

/**
 * Re-fetches this device's personal VPN config and selects it.
 */
object PersonalConfigRefetch {
    private const val TAG = "PersonalConfigRefetch"

    /** Serializes concurrent refetches. */
    private val mutex = Mutex()

    // region VPN entries

    /**
     * Builds a config for the stored entry with [id]. `null` if there is no stored entries block
     * or no such entry.
     */
    suspend fun fromEntries(
        id: Long,
        reason: String,
        switchFromBundle: Boolean = false,
    ): String? {
        val block = VpnEntriesStore.INSTANCE.current() ?: return null
        val entry = block.entries.firstOrNull { it.id == id } ?: return null
        return fromEntry(entry, block.credentials, reason, switchFromBundle)
    }

    /**
     * Imports a profile for [entry] into the personal subscription and selects it.
     *
     * @return the selected host, the entry's name when the selection is left to recovery,
     *         or `null` if nothing was imported.
     */
    suspend fun fromEntry(
        entry: VpnEntriesBlock.Entry,
        credentials: VpnEntriesBlock.Credentials?,
        reason: String,
        switchFromBundle: Boolean = false,
        h3: Boolean = false,
    ): String? = withContext(Dispatchers.IO) {
        // Both fromEntry and refetch take this one mutex, so an entry import and a server refetch
        // never interleave their subscription writes and selection changes.
        mutex.withLock {
            try {
                val uri = EntriesProfile.uriFor(credentials, entry, h3) ?: return@withLock null
                val subId = EntriesProfile.personalSubscriptionId() ?: return@withLock null
                // A zero import count or no profiles under the subscription means nothing usable
                // arrived, so the current selection stays and null tells the caller nothing
                // changed.
                if (AngConfigManager.importProfileLine(subId, uri) <= 0 ||
                    personalProfiles(subId).isEmpty()
                ) {
                    Log.w(TAG, "fromEntries($reason): entry ${entry.id} did not import — keeping what we had")
                    return@withLock null
                }

                // While the tunnel runs on the bundle, the selection is left alone.
                if (V2RayServiceManager.isRunningPersistent() && StuckConfigRecovery.isSelectedBundle() && !switchFromBundle) {
                    Log.w(TAG, "fromEntries($reason): tunnel is on the service account — selection left to recovery")
                    // The entry name, not a host, is returned here, so a non-null result still
                    // means the profile was imported.
                    return@withLock entry.name
                }
                selectPersonalProfile(subId)
                val host = selectedProfileHost()
                Log.w(TAG, "fromEntries($reason): entry ${entry.id} → selectedHost=$host")
                host
            } catch (t: Exception) {
                Log.w(TAG, "fromEntries($reason) failed: ${t.javaClass.simpleName}")
                null
            }
        }
    }

    // endregion

    /**
     * Fetch a fresh config and select it.
     *
     * @return the newly active host for logging, or `null` if nothing changed
     *         (call failed, blank URL, or no profiles imported).
     */
    suspend fun refetch(
        token: String,
        reason: String,
        switchFromBundle: Boolean = false,
    ): String? = withContext(Dispatchers.IO) {
        mutex.withLock {
            try {
                val config = ApiService.getVpnConfig(token, reason)
                // The policy is applied before the success check, so it takes effect even when no
                // subscription URL comes back.
                ClientPolicy.INSTANCE.apply(config.policy)

                // A URL is used only when the call reports success and the URL is not blank.
                val url = config.subscriptionUrl?.takeIf { config.success && !it.isBlank() }
                if (url == null) {
                    Log.w(TAG, "refetch($reason): no subscriptionUrl")
                    // Returning from inside withLock still releases the mutex.
                    return@withContext null
                }

                // Upserting reuses the existing personal subscription when only the fragment
                // differs, so profiles are replaced in place rather than duplicated.
                val subId = upsertPersonalSubscription(url)
                val item = MmkvManager.decodeSubscription(subId)
                if (item == null) {
                    Log.w(TAG, "refetch($reason): personal subscription vanished")
                    return@withContext null
                }

                val imported = AngConfigManager.updateConfigViaSub(subId to item)
                if (imported <= 0 || personalProfiles(subId).isEmpty()) {
                    Log.w(TAG, "refetch($reason): personal subscription imported $imported profiles — keeping what we had")
                    return@withContext null
                }

                // Pruning runs only after a successful import and passes this URL, so the
                // subscription just filled is the one that survives.
                PersonalSubscriptionCleanup.prune(url)

                // While the tunnel runs on the bundle, the selection is left alone and only the
                // first personal host is reported.
                if (V2RayServiceManager.isRunningPersistent() && StuckConfigRecovery.isSelectedBundle() && !switchFromBundle) {
                    Log.w(TAG, "refetch($reason): tunnel is on the service account — selection left to recovery")
                    // This is the host of the first personal profile in server-list order, not of
                    // the active profile.
                    return@withContext personalProfiles(subId).firstNotNullOfOrNull {
                        MmkvManager.decodeServerConfig(it)?.server
                    }
                }

                selectPersonalProfile(subId)
                val host = selectedProfileHost()
                Log.w(TAG, "refetch($reason): imported=$imported selectedHost=$host")
                host
            } catch (t: Exception) {
                Log.w(TAG, "refetch($reason) failed: ${t.javaClass.simpleName}")
                null
            }
        }
    }

    /**
     * Is the ACTIVE profile this device's personal config (under `personalHost`)
     * running the HTTP/3 transport? False when it's on some other host
     * or no profile is selected.
     */
    fun selectedIsH3(personalHost: String?): Boolean = try {
        val cfg = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
        // Host and network compare case-insensitively; a null host or no selection gives false.
        cfg != null &&
            personalHost != null &&
            cfg.server.equals(personalHost, ignoreCase = true) &&
            cfg.network.equals("http3", ignoreCase = true)
    } catch (e: Exception) {
        false
    }

    // region subscription + profile selection

    /**
     * Guids of the profiles belonging to this subscription, in server-list order.
     */
    private fun personalProfiles(subId: String): List<String> =
        MmkvManager.decodeServerList().filter { guid ->
            MmkvManager.decodeServerConfig(guid)?.subscriptionId == subId
        }

    /**
     * Make [subId]'s first profile the active one, unless the active profile
     * already belongs to this subscription.
     */
    private fun selectPersonalProfile(subId: String) {
        val current = MmkvManager.getSelectServer()?.let { MmkvManager.decodeServerConfig(it) }
        // A profile already chosen within this subscription is kept, so a refetch does not reset
        // it to the first one.
        if (current?.subscriptionId == subId) return

        val firstProfile = MmkvManager.decodeServerList().firstOrNull { guid ->
            MmkvManager.decodeServerConfig(guid)?.subscriptionId == subId
        } ?: return
        MmkvManager.setSelectServer(firstProfile)
    }

    /**
     * Persist [url] as THE device's personal subscription and return its id.
     *
     * An existing subscription whose URL matches ignoring the fragment is reused;
     * when its URL differs it is replaced, and a non-blank fragment becomes the
     * remarks. Otherwise a new subscription is created.
     */
    private fun upsertPersonalSubscription(url: String): String {
        // The base is everything before the first '#', so URLs differing only in the fragment map
        // to the same subscription.
        val base = url.substringBefore('#')
        val existing = MmkvManager.decodeSubscriptions().firstOrNull { (_, v) ->
            v.url.substringBefore('#') == base
        }
        if (existing != null) {
            val (id, item) = existing
            if (item.url != url) {
                item.url = url
                // Only a non-blank fragment overwrites remarks; otherwise the old remarks stay.
                url.fragment()?.let { item.remarks = it }
                MmkvManager.encodeSubscription(id, item)
            }
            return id
        }
        // A new subscription falls back to the configured display name when the URL has no usable
        // fragment.
        val remarks = url.fragment() ?: DistributionConfig.INSTANCE.subscriptionDisplayName
        val subId = BrowserLauncher.newId()
        MmkvManager.encodeSubscription(
            subId,
            SubscriptionItem(
                remarks = remarks,
                url = url,
                enabled = true,
                autoUpdate = true,
                isProtected = true,
            ),
        )
        return subId
    }

    /** The `#fragment` of a URL, or null. Never throws on malformed URLs. */
    private fun String.fragment(): String? = runCatching {
        // URI throws on malformed input; runCatching turns that into null, and a blank fragment
        // counts as none.
        URI(this).fragment?.takeUnless { it.isBlank() }
    }.getOrNull()

    /** Host of the active profile, or null. */
    fun selectedProfileHost(): String? = try {
        MmkvManager.getSelectServer()
            ?.let { MmkvManager.decodeServerConfig(it) }
            ?.server
            ?.takeUnless { it.isBlank() }
    } catch (e: Exception) {
        null
    }

    // endregion
}
