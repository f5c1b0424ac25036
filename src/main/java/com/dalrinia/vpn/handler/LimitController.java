/*
 * Tracks whether the app is traffic-limited through two cached MMKV flags, limited-active and
 * limit-exhausted, and isLimited requires both. onLimitReached enters the limited state and
 * exitLimited leaves it; each may sample TrafficLedger, notifies SubscriptionManager and updates
 * the flags. reconcile picks one of the two from a server LimitStateResponse. Errors from the
 * ledger and from SubscriptionManager are caught, so the local flags are updated regardless.
 */
package com.dalrinia.vpn.handler;

import app.core.BypassPolicy;
import app.core.LogHelper2;

import android.content.Context;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.jvm.internal.Intrinsics;

import com.dalrinia.vpn.subscription.LimitStateResponse;
import com.dalrinia.vpn.subscription.SubscriptionManager;

public final class LimitController {
    public static final LimitController INSTANCE = new LimitController();

    private static final String TAG = "LimitController";

    private LimitController() {
    }

    public final boolean isCapable() {
        return true;
    }

    public final boolean isLimited() {
        MmkvManager manager = MmkvManager.INSTANCE;
        if (manager.isLimitedActiveCached()) {
            if (manager.isLimitExhaustedCached()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns at once when already limited, so repeated reports neither resample nor notify again.
     * limit may be null, as it is when called from reconcile.
     */
    public final void onLimitReached(Context context, Integer limit) {
        if (LimitController.INSTANCE.isLimited()) {
            return;
        }
        try {
            TrafficLedger.INSTANCE.sample();
        } catch (Throwable e) {
            // The failure is wrapped and discarded, so a sampling error never blocks the
            // transition.
            ResultKt.createFailure(e);
        }
        Object rv;
        try {
            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
            Context applicationContext = context.getApplicationContext();
            SubscriptionManager instance = companion.getInstance(applicationContext);
            instance.markLimitReachedOptimistic(limit, false);
            rv = Unit.INSTANCE;
        } catch (Throwable e) {
            rv = ResultKt.createFailure(e);
        }
        // If the optimistic update threw, the exhausted flag is written directly as a fallback, so
        // the local state still records the limit.
        Throwable error = rv instanceof Result.Failure ? ((Result.Failure) rv).exception : null;
        if (error != null) {
            LogHelper2.log("markLimitReachedOptimistic failed; bare flag fallback: ", error.getMessage(), TAG);
            MmkvManager mmkvManager2 = MmkvManager.INSTANCE;
            mmkvManager2.encodeLimitExhausted(true);
        }
        enterLimited(context);
    }

    /**
     * Any of isBlocked TRUE, mode "limited" or mode "blocked" means limited. Anything else,
     * including a null mode, exits the limited state.
     */
    public final void reconcile(Context context, LimitStateResponse state) {
        if (!Intrinsics.areEqual(state.isBlocked(), Boolean.TRUE) && !Intrinsics.areEqual(state.getMode(), "limited") && !Intrinsics.areEqual(state.getMode(), "blocked")) {
            exitLimited(context);
        } else {
            onLimitReached(context, null);
        }
    }

    public final void exitLimited(Context context) {
        // Read once, before any flag changes, so every later step acts on the state at entry.
        boolean wasLimited = LimitController.INSTANCE.isLimited();
        if (wasLimited) {
            try {
                TrafficLedger.INSTANCE.sample();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
        MmkvManager cache = MmkvManager.INSTANCE;
        // Returns when there is nothing to undo. An exhausted flag without limited-active is still
        // cleared and reported to SubscriptionManager.
        if (!wasLimited && !cache.isLimitExhaustedCached()) {
            return;
        }
        try {
            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
            Context applicationContext = context.getApplicationContext();
            SubscriptionManager instance = companion.getInstance(applicationContext);
            instance.notifyLimitResetFromPush();
        } catch (Throwable e) {
            ResultKt.createFailure(e);
        }
        cache.clearLimitExhaustedCache();
        // Only a full limited state also clears limited-active, reports the recovery to
        // BypassPolicy and calls forceRefreshAll.
        if (wasLimited) {
            cache.encodeLimitedActive(false);
            BypassPolicy.report("recovered_no_reconnect", false);
            try {
                SubscriptionManager.Companion companion2 = SubscriptionManager.Companion;
                Context applicationContext2 = context.getApplicationContext();
                SubscriptionManager instance2 = companion2.getInstance(applicationContext2);
                instance2.forceRefreshAll();
            } catch (Throwable e) {
                ResultKt.createFailure(e);
            }
        }
    }

    /**
     * Sets limited-active unless both flags already say limited.
     */
    private final void enterLimited(Context context) {
        if (LimitController.INSTANCE.isLimited()) {
            return;
        }
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        mmkvManager.encodeLimitedActive(true);
    }
}
