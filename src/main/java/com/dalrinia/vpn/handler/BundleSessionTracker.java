/*
 * Tracks which bundle tier is active and when it started, keeping the tier, start time and
 * heartbeat job in static fields guarded by one lock. onBundleActive switches to a new tier and
 * closes any earlier session first; onBundleGone ends the current session. Both public methods
 * take the lock before calling closeLocked.
 */
package com.dalrinia.vpn.handler;

import app.core.BypassPolicy;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.CoroutineScope;
import kotlinx.coroutines.CoroutineScopeKt;
import kotlinx.coroutines.Dispatchers;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.CompletableJob;
import kotlinx.coroutines.SupervisorKt;

import android.os.SystemClock;

public final class BundleSessionTracker {
    public static final BundleSessionTracker INSTANCE = new BundleSessionTracker();
    private static final String TAG = "BundleSession";
    private static final long HEARTBEAT_SEC = 30;
    private static final Object lock = new Object();

    private static String activeTier;
    private static long startedAtElapsed;
    private static Job heartbeat;
    private static final CoroutineScope scope;

    static {
        CompletableJob supervisor = SupervisorKt.SupervisorJob(null);
        // touches the shared dispatcher before the scope is built
        CoroutineDispatcher dispatcher = Dispatchers.getIO();
        // The scope is built from a supervisor job and the IO dispatcher.
        scope = CoroutineScopeKt.CoroutineScope(BypassPolicy.combine(supervisor, Dispatchers.getIO()));
    }

    private BundleSessionTracker() {}

    public final void onBundleActive(String tier) {
        Intrinsics.checkNotNullParameter(tier, "tier");

        synchronized (lock) {
            // If the same tier already has a running heartbeat, the method returns and the start
            // time is not reset.
            if (Intrinsics.areEqual(activeTier, tier) && heartbeat != null && heartbeat.isActive()) {
                return;
            }

            // Closing first cancels the old heartbeat and clears state before the new tier and
            // start time overwrite it.
            if (activeTier != null) closeLocked("tier_changed");

            activeTier = tier;
            // elapsedRealtime counts from boot, so wall-clock changes do not affect durations.
            startedAtElapsed = SystemClock.elapsedRealtime();

            heartbeat = null;
        }
    }

    public final void onBundleGone(String reason) {
        Intrinsics.checkNotNullParameter(reason, "reason");

        synchronized (lock) {
            if (activeTier == null) return;
            closeLocked(reason);
        }
    }

    /**
     * Must run with lock held, since it reads and clears the shared static fields.
     */
    private final void closeLocked(String reason) {
        elapsedSec();

        Job h = heartbeat;
        if (h != null) {
            h.cancel(null);
        }

        heartbeat = null;
        activeTier = null;
        // Zero marks that no session is open, and elapsedSec checks for it.
        startedAtElapsed = 0L;
    }

    /**
     * Truncates to whole seconds, e.g. start 10000 ms and now 12500 ms gives 2500 ms, which is 2.
     */
    private final long elapsedSec() {
        if (startedAtElapsed == 0L) return 0L;
        long ms = SystemClock.elapsedRealtime() - startedAtElapsed;
        return ms / 1000L;
    }
}
