/*
 * Holds an ordered list of entries and answers three queries over it: a lookup by class, a check
 * that no entry matches a spec, and a combined result built from the entries that accept a spec.
 * The ha3 constructor fills the list from that object's fields and adds one more entry only on API
 * 28 and later. The Int constructor leaves the list empty for every variant. Each query walks the
 * list in its stored order.
 */
package app.core

import app.core.ad4
import app.core.es1
import app.core.gh3
import app.core.ha3
import app.core.hr3
import app.core.kx0
import app.core.lg
import app.core.o22
import app.core.o90
import app.core.p22
import app.core.r80
import app.core.s22
import app.core.um2
import app.core.vm2
import app.core.xn
import android.net.ConnectivityManager
import android.os.Build

class TrackerController {

    val trackers: ArrayList<Any?>

    constructor(variant: Int) {
        trackers = when (variant) {
            1 -> ArrayList()
            else -> ArrayList()
        }
    }

    constructor(trackers: ha3) {
        val networkTracker = trackers.d
        this.trackers = lg.l0(
            arrayOf<r80?>(
                xn(trackers.b, 0),
                xn(trackers.c),
                xn(trackers.e, 4),
                xn(networkTracker, 2),
                xn(networkTracker, 3),
                p22(networkTracker),
                o22(networkTracker),
                if (Build.VERSION.SDK_INT >= 28) {
                    // On API 28 and later the extra entry wraps the system ConnectivityManager;
                    // below that the array slot holds null instead.
                    val connectivityManager = trackers.a_3.getSystemService("connectivity") as ConnectivityManager
                    s22(connectivityManager)
                } else {
                    null
                },
            )
        )
    }

    @Synchronized
    fun findTrackerByType(type: Class<*>): um2? {
        // The size is read once, and the lookup returns the b of the first entry whose a is the
        // same class as type or a supertype of it, or null if none is.
        val size = trackers.size
        for (n in 0 until size) {
            val entry = trackers[n] as vm2
            if (entry.a.isAssignableFrom(type)) return entry.b
        }
        return null
    }

    fun reportMatching(spec: hr3): Boolean {
        val matchingTrackers = ArrayList<Any?>()
        for (tracker in trackers) {
            if ((tracker as r80).a(spec)) {
                matchingTrackers.add(tracker)
            }
        }
        if (matchingTrackers.isNotEmpty()) {
            // The description of the matching trackers is built but not logged.
            es1.e()
            @Suppress("UNCHECKED_CAST")
            matchingTrackers.joinToString(transform = gh3.W as (Any?) -> CharSequence)
        }
        // Returns true only when no entry matched, so an empty list always yields true.
        return matchingTrackers.isEmpty()
    }

    fun buildConstraintsFor(spec: hr3): kx0 {
        val list = ArrayList<r80>()
        val iterator = trackers.iterator()
        while (iterator.hasNext()) {
            val tracker = iterator.next() as r80
            if (tracker.c(spec)) list.add(tracker)
        }

        val xs = ArrayList<kx0>(list.size)
        for (c in list) {
            xs.add(c.b(spec.j))
        }

        // Each accepting entry adds the result of b(spec.j) in list order, and all of these are
        // combined through o90 with 2 and then ad4.o; if no entry accepts, the array is empty.
        return ad4.o(o90(xs.toList().toTypedArray(), 2))
    }
}
