package com.dalrinia.vpn.handler

import android.content.Context
import android.util.Log
import com.dalrinia.vpn.subscription.ApiService
import com.dalrinia.vpn.subscription.AssignmentOutcome
import com.dalrinia.vpn.subscription.EntriesUpdateOutcome
import com.dalrinia.vpn.subscription.SecureAuthStore
import com.dalrinia.vpn.subscription.getVpnAssignment
import com.dalrinia.vpn.subscription.getVpnConfigUpdates
import kotlin.random.Random
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Asks the backend which location/node the device is assigned to now, adopts a new one (config
 * refetch, reconnect of a running tunnel) and keeps the entries block current.
 */
object AssignmentRefresher {
    private const val TAG = "AssignmentRefresher"
    private const val MIN_GAP_MS = 30_000L

    enum class Trigger { POLL, PUSH, TUNNEL_UP, FOREGROUND, COLD_START, NODE_UNREACHABLE, ASSIGNED_CLOSED }

    /** handled: the server answered and its answer was acted on; the rest describe a replacement. */
    data class Outcome(val handled: Boolean, val replacementStatus: String? = null, val replacementGroup: String? = null)

    private val mutex = Mutex()
    private val lastAt = HashMap<Trigger, Long>()

    suspend fun refresh(context: Context, trigger: Trigger, jitterSec: Int = 0, reconnectReason: String? = null): Boolean =
        refreshDetailed(context, trigger, jitterSec, reconnectReason).handled

    suspend fun refreshDetailed(
        context: Context,
        trigger: Trigger,
        jitterSec: Int = 0,
        reconnectReason: String? = null,
    ): Outcome {
        if (jitterSec > 0) delay(Random.nextLong(jitterSec * 1000L + 1))
        val token = SecureAuthStore.getToken()?.takeIf { it.isNotBlank() } ?: return Outcome(false)
        // A location picked while no tunnel ran reaches the server before it is asked again.
        VpnLocationStore.flushPendingSelect(token)
        return mutex.withLock {
            val now = System.currentTimeMillis()
            // Node-unreachable and push asks always go out; the others at most every 30 s each.
            if (trigger != Trigger.NODE_UNREACHABLE && trigger != Trigger.PUSH &&
                now - (lastAt[trigger] ?: 0L) < MIN_GAP_MS
            ) return@withLock Outcome(true)
            lastAt[trigger] = now
            val applied = VpnEntriesStore.INSTANCE.current()?.assigned?.group ?: VpnLocationStore.savedSelectedGroup()
            val host = MmkvManager.decodeSettingsString("tt_active_host")?.takeIf { it.isNotBlank() }
            val answer = ApiService.getVpnAssignment(applied, host, trigger == Trigger.NODE_UNREACHABLE, token)
            if (answer !is AssignmentOutcome.Ok) {
                Log.w(TAG, "refresh($trigger): ${answer.javaClass.simpleName}")
                return@withLock Outcome(false)
            }
            val body = answer.body
            body.policy?.let { ClientPolicy.INSTANCE.apply(it) }
            val moved = body.refetchConfig || body.reconnect == "now" || reconnectReason != null
            if (body.refetchConfig) PersonalConfigRefetch.refetch(token, reconnectReason ?: trigger.name.lowercase())
            if (moved && V2RayServiceManager.isRunning()) ReconnectWorker.enqueue(context)
            Log.i(TAG, "refresh($trigger): group=${body.group} moved=$moved replacement=${body.replacementStatus}")
            Outcome(trigger != Trigger.NODE_UNREACHABLE || moved, body.replacementStatus, body.replacementGroup())
        }
    }

    /** Fetches the entries block again (directly or through the tunnel) so a picked group is listed. */
    suspend fun refreshBlockForPick(token: String, tunnelUp: Boolean): Boolean {
        val prev = VpnEntriesStore.INSTANCE.current()
        val outcome = ApiService.getVpnConfigUpdates(prev?.v ?: 0L, prev?.assigned?.entryId, if (tunnelUp) "pick_tunnel" else "pick_direct", token)
        if (outcome !is EntriesUpdateOutcome.Ok) return false
        outcome.update.applyTo(prev)?.let { VpnEntriesStore.INSTANCE.save(it) }
        return true
    }
}
