package app.core

import android.net.TrafficStats
import android.os.Process

/**
 * The byte counters the tunnel watchers compare: this app's uid counters where the device keeps
 * them ([target] "uid"), else the device totals ("total"). A reading the system does not support
 * is null.
 */
class InboundCounter {
    private val uid = Process.myUid()
    val target: String = if (TrafficStats.getUidRxBytes(uid) >= 0L) "uid" else "total"
    /** The counter's name as reported with a connect result. */
    val label: String get() = target

    fun inboundBytes(): Long? =
        (if (target == "uid") TrafficStats.getUidRxBytes(uid) else TrafficStats.getTotalRxBytes()).takeIf { it >= 0L }

    fun outboundBytes(): Long? =
        (if (target == "uid") TrafficStats.getUidTxBytes(uid) else TrafficStats.getTotalTxBytes()).takeIf { it >= 0L }
}
