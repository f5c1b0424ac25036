/*
 * Holds a fixed table of integer tuning values and on/off switches that a server-supplied
 * ClientPolicyDto can override, keeping accepted overrides in settings storage through
 * MmkvManager. apply converts each incoming field (numbers are rounded, flags come from booleans
 * or numbers), checks it against its Spec with normalize, writes only values that differ from what
 * is stored, and then tells every registered Listener once if anything was written. The getters
 * read storage again on each call and run the same normalize check, falling back to the Spec
 * default when the key is absent, out of range or unreadable. withJitter randomises an interval
 * for scheduling.
 */
package com.dalrinia.vpn.handler;

import kotlin.ranges.IntRange;
import kotlin.ranges.RangesKt;
import kotlin.collections.CollectionsKt;
import kotlin.Pair;
import kotlin.random.Random;

import android.util.Log;

import com.dalrinia.vpn.subscription.ClientPolicyDto;
import com.google.gson.JsonElement;

import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Client-side resilience policy received from the server (see [ClientPolicyDto]). Every remote value is
 * bounded by a hard [min, max] clamp, and guarded values may only be tightened from the build default,
 * never loosened. Values live under MMKV keys prefixed "policy2_".
 */
public final class ClientPolicy {
    /**
     * Single shared instance; the constructor is private, and listeners and storage are static or
     * external, so all callers see the same policy.
     */
    public static final ClientPolicy INSTANCE = new ClientPolicy();

    // One immutable row per policy field: wire name, build default, hard [min, max] clamp and guards.
    // guard=true → a remote value may only lower the build default, never raise it; guardLow mirrors
    // guard at the bottom end, so a remote value may only raise it.
    public static final class Spec {
        /**
         * Nothing here checks that def lies within [min, max]; read returns def unchecked when the
         * key is absent, so each row below must keep its default inside its own clamp.
         */
        public Spec(String wire, int def, int min, int max, boolean guard, boolean guardLow) {
            this.wire = wire;
            this.def = def;
            this.min = min;
            this.max = max;
            this.guard = guard;
            this.guardLow = guardLow;
        }

        public final String getWire() {
            return wire;
        }

        public final int getDef() {
            return def;
        }

        public final int getMin() {
            return min;
        }

        public final int getMax() {
            return max;
        }

        public final boolean getGuard() {
            return guard;
        }

        public final boolean getGuardLow() {
            return guardLow;
        }

        private final String wire;

        private final int def;

        private final int min;

        private final int max;

        private final boolean guard;

        private final boolean guardLow;
    }

    private static final String TAG = "ClientPolicy";

    /**
     * Prepended to every wire name to form the storage key, e.g. "assignmentPollSec" is stored
     * under "policy2_assignmentPollSec".
     */
    private static final String PREFIX = "policy2_";

    /**
     * Same default as DEFAULT_POLL_SEC below.
     */
    private static final Spec ASSIGNMENT_POLL = new Spec(
            "assignmentPollSec", 600, 60, 86400, false, false
    );

    private static final Spec CONFIG_REFETCH = new Spec(
            "configRefetchSec", 1800, 300, 86400, false, false
    );

    private static final Spec LOCATIONS_STALE = new Spec(
            "locationsStaleSec", 600, 60, 86400, false, false
    );

    private static final Spec LOCATIONS_SCREEN_POLL = new Spec(
            "locationsScreenPollSec", 60, 30, 3600, false, false
    );

    private static final Spec FIRST_POLL_DELAY = new Spec(
            "assignmentFirstPollDelaySec", 8, 3, 120, false, false
    );

    // guarded values: the server may only lower them below the build default
    private static final Spec PENDING_MAX_AGE = new Spec(
            "pendingAssignmentMaxAgeSec", 21600, 600, 86400, true, false
    );

    /**
     * Guarded example: default 2 with clamp 1..5, so a remote 1 is kept, a remote 4 is stored as
     * 2, and a remote 9 is rejected.
     */
    private static final Spec PENDING_MAX_FAILURES = new Spec(
            "pendingAssignmentMaxFailures", 2, 1, 5, true, false
    );

    private static final Spec ASKS_PER_CHAIN = new Spec(
            "replacementAsksPerChain", 2, 1, 5, true, false
    );

    private static final Spec REPLACEMENT_WAIT = new Spec(
            "replacementWaitSec", 8, 3, 30, false, false
    );

    private static final Spec CHAIN_FORGET = new Spec(
            "replacementChainForgetSec", 1800, 300, 86400, false, false
    );

    private static final Spec RECONNECTS_PER_HOUR = new Spec(
            "reconnectsPerHourMax", 6, 1, 60, true, false
    );

    private static final Spec RECONNECT_MAX_ATTEMPTS = new Spec(
            "reconnectMaxAttempts", 5, 1, 10, true, false
    );

    private static final Spec QUICK_RETRIES = new Spec(
            "quickRetriesMax", 3, 1, 10, true, false
    );

    /**
     * The minimum of 0 lets the server turn these moves off entirely, since guard only blocks
     * raising above 3.
     */
    private static final Spec HEALTH_MOVES = new Spec(
            "healthMovesPerSession", 3, 0, 10, true, false
    );

    private static final Spec HEALTH_FORGET = new Spec(
            "healthMoveForgetSec", 1800, 300, 86400, false, false
    );

    private static final Spec FIRST_BYTE_TIMEOUT = new Spec(
            "firstByteTimeoutSec", 12, 3, 120, false, false
    );

    private static final Spec FIRST_BYTE_MIN = new Spec(
            "firstByteMinBytes", 8192, 512, 1048576, false, false
    );

    private static final Spec TRAFFIC_CHECK = new Spec(
            "trafficCheckSec", 3, 2, 10, false, false
    );

    private static final Spec DEAD_LOCATION_AFTER = new Spec(
            "deadLocationAfterSec", 20, 5, 180, false, false
    );

    private static final Spec LIVENESS_REBUILDS = new Spec(
            "livenessRebuildsMax", 3, 1, 10, true, false
    );

    /**
     * The only row using guardLow: with default 2 and clamp 1..5, a remote 1 is raised to 2, while
     * a remote 4 is kept as is.
     */
    private static final Spec MISSING_STREAK = new Spec(
            "cheapEndpointMissingStreak", 2, 1, 5, false, true
    );

    private static final Spec MISSING_LATCH = new Spec(
            "cheapEndpointMissingLatchSec", 21600, 300, 86400, true, false
    );

    private static final Spec RELAY_SUCCESS_TTL = new Spec(
            "relaySuccessTtlH", 24, 1, 720, false, false
    );

    // notice switches: 1 = show, 0 = suppress
    private static final Spec SHOW_VPN_NOTICES = new Spec(
            "showVpnNotices", 1, 0, 1, false, false
    );

    private static final Spec SHOW_BG_RECONNECT_FAILED = new Spec(
            "showBackgroundReconnectFailed", 1, 0, 1, false, false
    );

    /**
     * The one switch whose default is 0, so this notice stays hidden until the server sends a true
     * or a number of at least 0.5.
     */
    private static final Spec SHOW_LIMIT_SPEED_NOTICE = new Spec(
            "showLimitSpeedNotice", 0, 0, 1, false, false
    );

    private static final Spec SHOW_LIFECYCLE_SCREENS = new Spec(
            "showLifecycleScreens", 1, 0, 1, false, false
    );

    private static final Spec SHOW_UPDATE_NOTICES = new Spec(
            "showUpdateNotices", 1, 0, 1, false, false
    );

    /**
     * Copy-on-write, so apply iterates over a snapshot; listeners added or removed while
     * notification is running do not disturb the loop.
     */
    private static final CopyOnWriteArrayList<Listener> listeners = new CopyOnWriteArrayList<>();

    private ClientPolicy() {
    }

    private final String key(Spec spec) {
        return PREFIX + spec.getWire();
    }

    /**
     * Returns null when the value lies outside [min, max], so the caller ignores it, and otherwise
     * returns the value, pulled back to the default when a guard forbids that direction. The range
     * check comes first, so a guarded value above max is rejected, not clamped.
     */
    private final java.lang.Integer normalize(Spec spec, int value) {
        if (value < spec.getMin() || value > spec.getMax()) {
            return null;
        }
        if (spec.getGuard() && value > spec.getDef()) {
            return Integer.valueOf((int)spec.getDef());
        }
        if (spec.getGuardLow() && value < spec.getDef()) {
            return Integer.valueOf((int)spec.getDef());
        }
        return Integer.valueOf((int)value);
    }

    /**
     * Storage is checked again on each read, so a value stored under older, wider limits is still
     * bounded by the current Spec.
     */
    private final int read(Spec spec) {
        try {
            if (!MmkvManager.INSTANCE.containsSettings(key(spec))) {
                return spec.getDef();
            }
            // The stored long is cast to int; apply only ever writes int values, so the cast
            // preserves them, and the default passed in is unused because the key was just found
            // present.
            java.lang.Integer normalized = normalize(spec, (int)MmkvManager.INSTANCE.decodeSettingsLong(key(spec), (long)spec.getDef()));
            if (normalized != null) {
                return normalized.intValue();
            }
            return spec.getDef();
        } catch (java.lang.Exception unused) {
            return spec.getDef();
        }
    }

    /**
     * Null, NaN and infinite inputs all yield null, which apply treats as a missing field.
     */
    private final java.lang.Integer num(Double value) {
        if (value != null) {
            double v = value.doubleValue();
            if (Double.isNaN(v) || Double.isInfinite(v)) {
                value = null;
            }
            if (value != null) {
                // Rounds to the nearest whole number and clamps to the int range, e.g. 599.6
                // becomes 600 and 1e12 becomes 2147483647, which normalize then rejects as out of
                // range.
                return Integer.valueOf((int)(int)RangesKt.coerceIn(Math.round(value.doubleValue()), (long)-2147483648, (long)2147483647));
            }
        }
        return null;
    }

    /**
     * Gives 1, 0 or null; strings, arrays, objects and JSON null give null and so leave the stored
     * switch unchanged.
     */
    private final java.lang.Integer flag(JsonElement who) {
        java.lang.Double boolLike = null;
        try {
            if (who != null && who.isJsonPrimitive()) {
                java.lang.Integer isEnable;
                // A JSON boolean maps directly, true to 1 and false to 0.
                if (who.getAsJsonPrimitive().isBoolean()) {
                    isEnable = Integer.valueOf((int)(who.getAsBoolean() ? 1 : 0));
                    return isEnable;
                }
                // Numbers are read with a 0.5 threshold, e.g. 0.7 gives 1, while 0.4 or -3 give 0.
                if (!who.getAsJsonPrimitive().isNumber()) {
                    return null;
                }
                boolLike = Double.valueOf(who.getAsDouble());
                java.lang.Double d = boolLike;
                if (d.doubleValue() >= 0.5) {
                    isEnable = 1;
                    return isEnable;
                }
                isEnable = 0;
                return isEnable;
            }
            return null;
        } catch (java.lang.Exception unused) {
            return null;
        }
    }

    /**
     * addIfAbsent keeps a listener from being registered twice and notified twice.
     */
    public final void addListener(Listener listener) {
        listeners.addIfAbsent(listener);
    }

    /**
     * Returns true only when at least one stored value actually changed; a null argument returns
     * false and touches nothing.
     */
    public final boolean apply(ClientPolicyDto incoming) {
        if (incoming == null) {
            return false;
        }
        // Pairs every Spec with its converted incoming value; numeric fields go through num and
        // the five notice switches through flag.
        List rows = CollectionsKt.listOf(new Pair[]{new Pair(ASSIGNMENT_POLL, num(incoming.getAssignmentPollSec())), new Pair(CONFIG_REFETCH, num(incoming.getConfigRefetchSec())), new Pair(LOCATIONS_STALE, num(incoming.getLocationsStaleSec())), new Pair(LOCATIONS_SCREEN_POLL, num(incoming.getLocationsScreenPollSec())), new Pair(FIRST_POLL_DELAY, num(incoming.getAssignmentFirstPollDelaySec())), new Pair(PENDING_MAX_AGE, num(incoming.getPendingAssignmentMaxAgeSec())), new Pair(PENDING_MAX_FAILURES, num(incoming.getPendingAssignmentMaxFailures())), new Pair(ASKS_PER_CHAIN, num(incoming.getReplacementAsksPerChain())), new Pair(REPLACEMENT_WAIT, num(incoming.getReplacementWaitSec())), new Pair(CHAIN_FORGET, num(incoming.getReplacementChainForgetSec())), new Pair(RECONNECTS_PER_HOUR, num(incoming.getReconnectsPerHourMax())), new Pair(RECONNECT_MAX_ATTEMPTS, num(incoming.getReconnectMaxAttempts())), new Pair(QUICK_RETRIES, num(incoming.getQuickRetriesMax())), new Pair(HEALTH_MOVES, num(incoming.getHealthMovesPerSession())), new Pair(HEALTH_FORGET, num(incoming.getHealthMoveForgetSec())), new Pair(FIRST_BYTE_TIMEOUT, num(incoming.getFirstByteTimeoutSec())), new Pair(FIRST_BYTE_MIN, num(incoming.getFirstByteMinBytes())), new Pair(TRAFFIC_CHECK, num(incoming.getTrafficCheckSec())), new Pair(DEAD_LOCATION_AFTER, num(incoming.getDeadLocationAfterSec())), new Pair(LIVENESS_REBUILDS, num(incoming.getLivenessRebuildsMax())), new Pair(MISSING_STREAK, num(incoming.getCheapEndpointMissingStreak())), new Pair(MISSING_LATCH, num(incoming.getCheapEndpointMissingLatchSec())), new Pair(RELAY_SUCCESS_TTL, num(incoming.getRelaySuccessTtlH())), new Pair(SHOW_VPN_NOTICES, flag(incoming.getShowVpnNotices())), new Pair(SHOW_BG_RECONNECT_FAILED, flag(incoming.getShowBackgroundReconnectFailed())), new Pair(SHOW_LIMIT_SPEED_NOTICE, flag(incoming.getShowLimitSpeedNotice())), new Pair(SHOW_LIFECYCLE_SCREENS, flag(incoming.getShowLifecycleScreens())), new Pair(SHOW_UPDATE_NOTICES, flag(incoming.getShowUpdateNotices()))});
        boolean dirty = false;
        for (Iterator pairs = rows.iterator(); pairs.hasNext();) {
            Pair pair = (Pair)pairs.next();
            Spec spec = (Spec)pair.getFirst();
            java.lang.Integer value = (java.lang.Integer)pair.getSecond();
            // A null value means the field was absent or unusable, so the stored value is left as
            // it was rather than reset to the default.
            if (value != null) {
                java.lang.Integer normalized = normalize(spec, (int)value.intValue());
                // Rejected values are logged and skipped; the earlier stored value stays in
                // effect.
                if (normalized == null) {
                    Log.w(TAG, "policy " + spec.getWire() + "=" + value + " out of " + spec.getMin() + ".." + spec.getMax() + " \u2014 ignored");
                } else {
                    // A difference here means a guard moved the value to the build default, and
                    // the adjusted value is what gets stored.
                    if (!normalized.equals(value)) {
                        Log.w(TAG, "policy " + spec.getWire() + "=" + value + " above build default \u2014 clamped to " + normalized);
                    }
                    // Writing only when the key is missing or holds a different number keeps
                    // repeated identical policies from setting dirty and firing listeners.
                    if (!MmkvManager.INSTANCE.containsSettings(key(spec)) || (int)MmkvManager.INSTANCE.decodeSettingsLong(key(spec), (long)spec.getDef()) != normalized.intValue()) {
                        MmkvManager.INSTANCE.encodeSettings(key(spec), (long)normalized.intValue());
                        dirty = true;
                    }
                }
            }
        }
        // The summary log calls the getters, so it shows the values as read back and normalised
        // from storage.
        if (dirty) {
            Log.w(TAG, "policy applied: poll=" + getAssignmentPollSec() + " asks=" + getReplacementAsksPerChain() + " reconnects/h=" + getReconnectsPerHourMax() + " attempts=" + getReconnectMaxAttempts() + " firstByte=" + getFirstByteTimeoutSec() + "/" + getFirstByteMinBytes() + " dead=" + getDeadLocationAfterSec() + " liveness=" + getLivenessRebuildsMax());
            Iterator<Listener> iterator = listeners.iterator();
            while (iterator.hasNext()) {
                // Each listener is wrapped separately, so one throwing listener does not stop the
                // rest from being notified or make apply fail.
                try {
                    iterator.next().onPolicyChanged();
                } catch (java.lang.Exception e) {
                    Log.w(TAG, "listener failed", e);
                }
            }
        }
        return dirty;
    }

    public final int getAssignmentFirstPollDelaySec() {
        return read(FIRST_POLL_DELAY);
    }

    public final int getAssignmentPollSec() {
        return read(ASSIGNMENT_POLL);
    }

    public final int getCheapEndpointMissingLatchSec() {
        return read(MISSING_LATCH);
    }

    public final int getCheapEndpointMissingStreak() {
        return read(MISSING_STREAK);
    }

    public final int getConfigRefetchSec() {
        return read(CONFIG_REFETCH);
    }

    public final int getDeadLocationAfterSec() {
        return read(DEAD_LOCATION_AFTER);
    }

    public final int getFirstByteMinBytes() {
        return read(FIRST_BYTE_MIN);
    }

    public final int getFirstByteTimeoutSec() {
        return read(FIRST_BYTE_TIMEOUT);
    }

    public final int getHealthMoveForgetSec() {
        return read(HEALTH_FORGET);
    }

    public final int getHealthMovesPerSession() {
        return read(HEALTH_MOVES);
    }

    public final int getLivenessRebuildsMax() {
        return read(LIVENESS_REBUILDS);
    }

    public final int getLocationsScreenPollSec() {
        return read(LOCATIONS_SCREEN_POLL);
    }

    public final int getLocationsStaleSec() {
        return read(LOCATIONS_STALE);
    }

    public final int getPendingAssignmentMaxAgeSec() {
        return read(PENDING_MAX_AGE);
    }

    public final int getPendingAssignmentMaxFailures() {
        return read(PENDING_MAX_FAILURES);
    }

    public final int getQuickRetriesMax() {
        return read(QUICK_RETRIES);
    }

    public final int getReconnectMaxAttempts() {
        return read(RECONNECT_MAX_ATTEMPTS);
    }

    public final int getReconnectsPerHourMax() {
        return read(RECONNECTS_PER_HOUR);
    }

    public final int getRelaySuccessTtlH() {
        return read(RELAY_SUCCESS_TTL);
    }

    public final int getReplacementAsksPerChain() {
        return read(ASKS_PER_CHAIN);
    }

    public final int getReplacementChainForgetSec() {
        return read(CHAIN_FORGET);
    }

    public final int getReplacementWaitSec() {
        return read(REPLACEMENT_WAIT);
    }

    /**
     * The five switches compare to 1; the clamp 0..1 means any stored value read back is 0 or 1.
     */
    public final boolean getShowBackgroundReconnectFailed() {
        return read(SHOW_BG_RECONNECT_FAILED) == 1;
    }

    public final boolean getShowLifecycleScreens() {
        return read(SHOW_LIFECYCLE_SCREENS) == 1;
    }

    public final boolean getShowLimitSpeedNotice() {
        return read(SHOW_LIMIT_SPEED_NOTICE) == 1;
    }

    public final boolean getShowUpdateNotices() {
        return read(SHOW_UPDATE_NOTICES) == 1;
    }

    public final boolean getShowVpnNotices() {
        return read(SHOW_VPN_NOTICES) == 1;
    }

    public final int getTrafficCheckSec() {
        return read(TRAFFIC_CHECK);
    }

    /**
     * Listeners are never removed automatically, so a registrant must call this to stop receiving
     * onPolicyChanged.
     */
    public final void removeListener(Listener listener) {
        listeners.remove(listener);
    }

    // Spreads the base interval by ±20% (at least ±1), never returning less than 60.
    public final long withJitter(int baseSec) {
        // Jitter is 20% of the base, truncated, with a floor of 1, e.g. base 600 gives 120 and
        // base 3 gives 1.
        int jitter = Math.max(1, (int)(baseSec * 0.2));
        int low = baseSec - jitter;
        // IntRange is inclusive at both ends, so the offset runs from 0 to 2 × jitter; with base
        // 600 the result falls in 480..720.
        IntRange range = new IntRange(0, jitter * 2);
        int offset;
        try {
            offset = RangesKt.random(range, Random.Default);
        } catch (java.lang.IllegalArgumentException exception) {
            throw new NoSuchElementException(exception.getMessage());
        }
        // Small bases end up at the 60 floor, e.g. base 8 gives jitter 1 and 7..9, which then
        // returns 60.
        long result = offset + low;
        if (result < 60L) {
            return 60L;
        }
        return result;
    }

    /**
     * Equals the default of the assignmentPollSec row.
     */
    public static final int DEFAULT_POLL_SEC = 600;

    /**
     * Called on the thread that ran apply, after all changed values have been written, so reads
     * made inside the callback see the new policy.
     */
    public static interface Listener {
        public void onPolicyChanged();
    }
}
