/*
 * Runs several short background jobs as Kotlin suspend lambdas, chosen by kind, with the receiver
 * held in target. create copies kind and target onto a new continuation, and invoke builds that
 * copy and runs invokeSuspend with Unit. No body ever returns the suspended marker, so each job
 * finishes within one invokeSuspend call, and every body calls throwOnFailure before its work.
 * Kind 3 yields a decoded icon or null; the other kinds yield Unit or null.
 */
package app.core;

import kotlin.coroutines.jvm.internal.SuspendLambda;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Unit;
import android.content.Context;

import androidx.work.Logger;
import androidx.work.impl.model.WorkSpec;
import kotlin.io.FilesKt;
import kotlinx.coroutines.flow.StateFlow;

import com.adguard.trusttunnel.VpnClient;
import com.dalrinia.vpn.AngApplication;
import com.dalrinia.vpn.handler.AppExitReporter;
import com.dalrinia.vpn.handler.V2RayServiceManager;
import com.dalrinia.vpn.service.Asmo360FirebaseMessagingService;
import com.dalrinia.vpn.service.TrustTunnelVpnService;
import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.dalrinia.vpn.subscription.SubscriptionState;
import com.dalrinia.vpn.ui.VpnFragment;

import java.util.Objects;

import java.io.File;
import java.util.List;

/**
 * Six unrelated suspend bodies share this one class. kind picks the body, and target holds its
 * receiver: 0 AngApplication, 1 the messaging service, 2 WorkSpec, 3 File, 4
 * TrustTunnelVpnService, anything else VpnFragment.
 */
public final class VpnStateCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {

    public final int kind;
    public final Object target;

    public VpnStateCoroutine(Object target, Continuation continuation, int kind) {
        // Arity 2 matches the Function2 shape: an input value plus the completion continuation.
        super(2, continuation);
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Continuation create(Object value, Continuation continuation) {
        switch (kind) {
            case 0:
                return new VpnStateCoroutine((AngApplication) target, continuation, 0);
            case 1:
                return new VpnStateCoroutine((Asmo360FirebaseMessagingService) target, continuation, 1);
            case 2:
                return new VpnStateCoroutine((WorkSpec) target, continuation, 2);
            case 3:
                return new VpnStateCoroutine((File) target, continuation, 3);
            case 4:
                return new VpnStateCoroutine((TrustTunnelVpnService) target, continuation, 4);
            default:
                return new VpnStateCoroutine((VpnFragment) target, continuation, 5);
        }
    }

    @Override
    public final Object invoke(Object input, Object completion) {
        // The cast of input differs per kind and throws ClassCastException on a mismatched type,
        // even though create then drops the value.
        switch (kind) {
            case 0:
                return ((VpnStateCoroutine) create((CoroutineScope) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 1:
                return ((VpnStateCoroutine) create((CoroutineScope) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 2:
                return ((VpnStateCoroutine) create((TaskBase) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 3:
                return ((VpnStateCoroutine) create((CoroutineScope) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            case 4:
                return ((VpnStateCoroutine) create((CoroutineScope) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
            default:
                return ((VpnStateCoroutine) create((List) input, (Continuation) completion)).invokeSuspend(Unit.INSTANCE);
        }
    }

    @Override
    public final Object invokeSuspend(Object result) {
        Object receiver = target;
        SubscriptionState state = null;
        Object outcome = null;
        Unit unit = Unit.INSTANCE;
        switch (kind) {
            case 0:
                CoroutineSingletons suspendedReport = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows the exception held in a failed Result before any work runs.
                ResultKt.throwOnFailure(result);
                AppExitReporter.INSTANCE.reportPrevious((AngApplication) receiver);
                return unit;
            case 1:
                CoroutineSingletons suspendedCancel = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                V2RayServiceManager manager = V2RayServiceManager.INSTANCE;
                // The stop only happens while the service manager reports running, and it passes
                // "subscription_cancelled" as the reason string.
                if (manager.isRunning()) {
                    Context context = ((Asmo360FirebaseMessagingService) receiver).getApplicationContext();
                    Intrinsics.checkNotNullExpressionValue(context, "getApplicationContext(...)");
                    manager.stopVService(context, "subscription_cancelled");
                }
                return unit;
            case 2:
                CoroutineSingletons suspendedLog = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                String tag = Logger.tagWithPrefix("WorkConstraintsTracker");
                WorkSpec pendingRequest = (WorkSpec) receiver;
                Logger tracker = Logger.get();
                Objects.toString(pendingRequest);
                tracker.getClass();
                return unit;
            case 3:
                CoroutineSingletons suspendedIcon = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                File file = (File) receiver;
                // the cached file is only reused while it is younger than seven days
                if (file.exists() && System.currentTimeMillis() - file.lastModified() < 604800000L) {
                    // For example, a file modified eight days ago is 691200000 ms old, over the
                    // 604800000 ms limit, so null is returned without reading the file.
                    outcome = SiteIconCache.decodeSampled(FilesKt.readBytes(file));
                }
                return outcome;
            case 4:
                TrustTunnelVpnService service = (TrustTunnelVpnService) receiver;
                CoroutineSingletons suspendedStop = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                // Any exception from stop or close is swallowed, and the body still returns Unit.
                try {
                    VpnClient vpnClient = service.vpnClient;
                    if (vpnClient != null) {
                        vpnClient.stop();
                    }
                    VpnClient vpnClient2 = service.vpnClient;
                    // If the client field is null after stop, the body returns null instead of
                    // Unit and close is not called.
                    if (vpnClient2 == null) {
                        return null;
                    }
                    vpnClient2.close();
                } catch (Exception ignored) {
                }
                return unit;
            default:
                CoroutineSingletons suspendedRefresh = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(result);
                VpnFragment vpnFragment = (VpnFragment) receiver;
                // A missing manager or state flow leaves outcome null, so nothing is rendered.
                SubscriptionManager subscriptionManager = vpnFragment.getSubscriptionManager();
                if (subscriptionManager != null) {
                    StateFlow stateFlow = subscriptionManager.getSubscriptionState();
                    if (stateFlow != null) {
                        state = (SubscriptionState) stateFlow.getValue();
                        outcome = state;
                    }
                }
                // Only an Active state is rendered; any other state leaves the fragment unchanged.
                if (outcome instanceof SubscriptionState.Active) {
                    vpnFragment.renderSubscriptionState(state);
                }
                return unit;
        }
    }
}
