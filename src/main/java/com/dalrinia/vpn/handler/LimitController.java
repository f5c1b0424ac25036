package com.dalrinia.vpn.handler;

import core.Basics;
import app.core.BypassPolicy;
import app.core.ErrorCheckKt;
import core.Failures;
import app.core.LogHelper2;
import core.NoValue;

import android.content.Context;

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

    /**
     * Limited only when both cached flags are set: limited mode is active and the limit is
     * exhausted.
     */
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
     * Does nothing when already limited. A failed traffic sample is ignored and marking continues.
     */
    public final void onLimitReached(Context context, Integer limit) {
        if (LimitController.INSTANCE.isLimited()) {
            return;
        }
        try {
            TrafficLedger.INSTANCE.sample();
        } catch (Throwable e) {
            Failures.wrap(e);
        }
        Object rv;
        try {
            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
            Context applicationContext = context.getApplicationContext();
            SubscriptionManager instance = companion.getInstance(applicationContext);
            instance.markLimitReachedOptimistic(limit, false);
            rv = NoValue.INSTANCE;
        } catch (Throwable e) {
            rv = Failures.wrap(e);
        }
        // If optimistic marking fails, the exhausted flag is set directly, so isLimited turns true
        // once enterLimited sets the active flag.
        Throwable error = ErrorCheckKt.errorOf(rv);
        if (error != null) {
            LogHelper2.log("markLimitReachedOptimistic failed; bare flag fallback: ", error.getMessage(), TAG);
            MmkvManager mmkvManager2 = MmkvManager.INSTANCE;
            mmkvManager2.encodeLimitExhausted(true);
        }
        enterLimited(context);
    }

    public final void reconcile(Context context, LimitStateResponse state) {
        // Blocked, "limited" or "blocked" enters the limit; any other state exits it.
        if (!Basics.equal(state.isBlocked(), Boolean.TRUE) && !Basics.equal(state.getMode(), "limited") && !Basics.equal(state.getMode(), "blocked")) {
            exitLimited(context);
        } else {
            onLimitReached(context, null);
        }
    }

    public final void exitLimited(Context context) {
        boolean wasLimited = LimitController.INSTANCE.isLimited();
        if (wasLimited) {
            try {
                TrafficLedger.INSTANCE.sample();
            } catch (Throwable e) {
                Failures.wrap(e);
            }
        }
        MmkvManager cache = MmkvManager.INSTANCE;
        // Returns early only when both flags are clear. An exhausted flag alone is still cleared,
        // but without resetting the active flag or refreshing.
        if (!wasLimited && !cache.isLimitExhaustedCached()) {
            return;
        }
        try {
            SubscriptionManager.Companion companion = SubscriptionManager.Companion;
            Context applicationContext = context.getApplicationContext();
            SubscriptionManager instance = companion.getInstance(applicationContext);
            instance.notifyLimitResetFromPush();
        } catch (Throwable e) {
            Failures.wrap(e);
        }
        cache.clearLimitExhaustedCache();
        if (wasLimited) {
            cache.encodeLimitedActive(false);
            BypassPolicy.report("recovered_no_reconnect", false);
            try {
                SubscriptionManager.Companion companion2 = SubscriptionManager.Companion;
                Context applicationContext2 = context.getApplicationContext();
                SubscriptionManager instance2 = companion2.getInstance(applicationContext2);
                instance2.forceRefreshAll();
            } catch (Throwable e) {
                Failures.wrap(e);
            }
        }
    }

    /**
     * Sets only the active flag; the exhausted flag comes from onLimitReached.
     */
    private final void enterLimited(Context context) {
        if (LimitController.INSTANCE.isLimited()) {
            return;
        }
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        mmkvManager.encodeLimitedActive(true);
    }
}
