/*
 * Runs on the home screen after a config import finishes, reloading the server list and reacting
 * to what was added. The fragment, the two counts, a server id, and the subscription URL and group
 * are captured at construction. create copies them into a fresh instance for each run, and invoke
 * runs that instance's invokeSuspend straight through, since the body has no suspension points.
 * The counts and lookups choose one of four outcomes: a config was added, a subscription resolved
 * to a server, a subscription is still waiting for servers, or nothing valid was added. Every use
 * of the fragment's binding is checked non-null.
 */
package app.core;

import kotlinx.coroutines.BuildersKt;
import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlinx.coroutines.Job;
import androidx.lifecycle.LifecycleOwner;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.view.View;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.HomeFragment;

import java.util.concurrent.atomic.AtomicBoolean;

public final class AddConfigCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final HomeFragment fragment;
    /**
     * Number of configs added by the import; any value above zero takes the first branch, and
     * directAddedCount and the subscription fields are then ignored.
     */
    public final int addedCount;
    public final String servGuid;
    /**
     * Number of subscriptions added; it is consulted only when addedCount is zero or below.
     */
    public final int directAddedCount;
    public final String subscriptionUrl;
    public final String subscriptionGroup;

    public AddConfigCoroutine(HomeFragment homeFragment, int i, String str, int i2, String str2, String str3, Continuation continuation) {
        super(2, continuation);
        this.fragment = homeFragment;
        this.addedCount = i;
        this.servGuid = str;
        this.directAddedCount = i2;
        this.subscriptionUrl = str2;
        this.subscriptionGroup = str3;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        String str = this.subscriptionUrl;
        String str2 = this.subscriptionGroup;
        return new AddConfigCoroutine(this.fragment, this.addedCount, this.servGuid, this.directAddedCount, str, str2, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Runs a fresh copy to completion and returns Unit directly, because invokeSuspend never
        // returns the suspended marker.
        AddConfigCoroutine coroutine = (AddConfigCoroutine) create((CoroutineScope) coroutineScope, (Continuation) continuation);
        Unit unit = Unit.INSTANCE;
        coroutine.invokeSuspend(unit);
        return unit;
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        // Rethrows if the value passed in carries a failure result, before any UI work is done.
        ResultKt.throwOnFailure(obj);
        AtomicBoolean isRefreshing = HomeFragment.refreshInFlight;
        HomeFragment homeFragment = this.fragment;
        homeFragment.getViewModel().reloadServerList();
        FragmentHomeBinding homeBinding = homeFragment.getBinding();
        // Throws if the fragment's view binding is already gone, for example when the view was
        // destroyed before this ran.
        Intrinsics.checkNotNull(homeBinding);
        homeBinding.layoutProgressBar.setVisibility(View.GONE);
        // Example: addedCount 1 with servGuid set shows the success toast, selects a server,
        // reloads the list and refreshes the status; directAddedCount is never read.
        if (this.addedCount > 0) {
            Context contextRequireContext = homeFragment.requireContext();
            Intrinsics.checkNotNullExpressionValue(contextRequireContext, "requireContext(...)");
            String string = homeFragment.getString(R.string.config_added_success);
            Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
            ToastHelper.show(contextRequireContext, string);
            String str = this.servGuid;
            if (str != null) {
                // Prefers the server that findServerInSameSubscription returns for the new id, and
                // falls back to the new id itself when that lookup returns null.
                String preferredServer = homeFragment.findServerInSameSubscription(str);
                if (preferredServer != null) {
                    MmkvManager.INSTANCE.setSelectServer(preferredServer);
                } else {
                    MmkvManager.INSTANCE.setSelectServer(str);
                }
                homeFragment.getViewModel().reloadServerList();
            }
            // The status is refreshed even when servGuid is null and no server was selected.
            homeFragment.refreshSubscriptionStatus();
        } else {
            int i2 = this.directAddedCount;
            String str2;
            // str2 is assigned inside the condition. A positive count with a null URL falls
            // through to the toast-only branch below.
            if (i2 > 0 && (str2 = this.subscriptionUrl) != null) {
                String strFindServerGuidBySubscription = homeFragment.findServerForSubscription(str2);
                String str4 = this.subscriptionGroup;
                // The subscription resolved to a server: show a toast, select the preferred server
                // or the found one, reload, authenticate with the group and refresh the status.
                if (strFindServerGuidBySubscription != null) {
                    Context contextRequireContext2 = homeFragment.requireContext();
                    Intrinsics.checkNotNullExpressionValue(contextRequireContext2, "requireContext(...)");
                    String string2 = homeFragment.getString(R.string.subscription_added);
                    Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                    ToastHelper.show(contextRequireContext2, string2);
                    String strFindPreferredServer = homeFragment.findServerInSameSubscription(strFindServerGuidBySubscription);
                    String selected = strFindPreferredServer != null ? strFindPreferredServer : strFindServerGuidBySubscription;
                    MmkvManager.INSTANCE.setSelectServer(selected);
                    homeFragment.getViewModel().reloadServerList();
                    homeFragment.authenticateBySubscriptionLink(str4);
                    homeFragment.refreshSubscriptionStatus();
                } else {
                    // No server exists yet for the subscription, so the waiting label is shown,
                    // AutoSetupState is started and the label is pulsed while a job runs.
                    FragmentHomeBinding homeBinding2 = homeFragment.getBinding();
                    Intrinsics.checkNotNull(homeBinding2);
                    homeBinding2.tvWaitingForConfig.setVisibility(View.VISIBLE);
                    AutoSetupState.start();
                    FragmentHomeBinding homeBinding3 = homeFragment.getBinding();
                    Intrinsics.checkNotNull(homeBinding3);
                    // Alpha goes from 1.0 to 0.2 and back; at 500 ms per leg with REVERSE, one
                    // full pulse takes 1000 ms and repeats forever until the animator stored on
                    // the fragment is stopped.
                    ObjectAnimator objectAnimatorOfFloat = ObjectAnimator.ofFloat(homeBinding3.tvWaitingForConfig, "alpha", new float[]{1.0f, 0.2f});
                    objectAnimatorOfFloat.setDuration(500L);
                    objectAnimatorOfFloat.setRepeatMode(ValueAnimator.REVERSE);
                    objectAnimatorOfFloat.setRepeatCount(ValueAnimator.INFINITE);
                    objectAnimatorOfFloat.start();
                    homeFragment.pulseAnimator = objectAnimatorOfFloat;
                    // Cancels any job already held in speedJob before replacing it, so the earlier
                    // job does not keep running alongside the new one.
                    Job coroutineJob = homeFragment.speedJob;
                    if (coroutineJob != null) {
                        coroutineJob.cancel(null);
                    }
                    LifecycleOwner viewLifecycleOwner = homeFragment.getViewLifecycleOwner();
                    Intrinsics.checkNotNullExpressionValue(viewLifecycleOwner, "getViewLifecycleOwner(...)");
                    // Launched in the view lifecycle scope, so it is cancelled when the fragment's
                    // view is destroyed; it receives the fragment and the subscription URL.
                    homeFragment.speedJob = BuildersKt.launch(androidx.lifecycle.LifecycleOwnerKt.getLifecycleScope(viewLifecycleOwner), kotlin.coroutines.EmptyCoroutineContext.INSTANCE, kotlinx.coroutines.CoroutineStart.DEFAULT, new FragmentCoroutine(null, homeFragment, str2));
                    homeFragment.authenticateBySubscriptionLink(str4);
                }
            } else if (i2 > 0) {
                Context contextRequireContext3 = homeFragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(contextRequireContext3, "requireContext(...)");
                String string3 = homeFragment.getString(R.string.subscription_added);
                Intrinsics.checkNotNullExpressionValue(string3, "getString(...)");
                ToastHelper.show(contextRequireContext3, string3);
                homeFragment.refreshSubscriptionStatus();
            } else {
                // Both counts are zero or below, so the invalid-format message is shown.
                Context contextRequireContext4 = homeFragment.requireContext();
                Intrinsics.checkNotNullExpressionValue(contextRequireContext4, "requireContext(...)");
                ToastHelper.showResId(contextRequireContext4, R.string.invalid_config_format);
            }
        }
        return Unit.INSTANCE;
    }
}
