package com.dalrinia.vpn.handler;

import kotlin.coroutines.intrinsics.IntrinsicsKt;
import kotlinx.coroutines.CancellableContinuationImpl;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function1;
import kotlin.Lazy;
import kotlin.LazyKt;
import app.core.LogHelper;
import app.core.StringTable;
import kotlin.Unit;

import com.dalrinia.vpn.subscription.ApiService;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Lightweight reachability probe deciding online vs offline.
 *
 * <p>The probe client is derived from [ApiService.getSharedClient] via
 * [OkHttpClient.newBuilder], so it inherits that client's configuration. It
 * overrides only {@code callTimeout} and sets {@code retryOnConnectionFailure=false}
 * so a failed connection is reported instead of silently retried.
 */
public final class NetProbe {

    public static final NetProbe INSTANCE;

    private static final String TAG = "NetProbe";

    /** Call timeout of the probe client, in seconds. */
    private static final long TIMEOUT_S = 2;

    /** Probe client, built lazily on first use. */
    private static final Lazy client$delegate;

    private NetProbe() {
    }

    /**
     * Derives the short-lived, no-retry probe client from the shared client.
     */
    public static okhttp3.OkHttpClient createProbeClient() {
        // This runs when the lazy client is first built, so the shared client must be obtainable
        // by then. Later changes to the shared client are not picked up.
        okhttp3.OkHttpClient sharedClient = ApiService.INSTANCE.getSharedClient();
        return sharedClient.newBuilder()
                .callTimeout(TIMEOUT_S, java.util.concurrent.TimeUnit.SECONDS)
                .retryOnConnectionFailure(false)
                .build();
    }

    private final okhttp3.OkHttpClient getClient() {
        return (okhttp3.OkHttpClient) client$delegate.getValue();
    }

    /**
     * GET against `/subscription/plans`. Resumes with true on any HTTP response,
     * false when the request cannot be built or the call fails.
     */
    public final Object reachable(Continuation continuation) {
        CancellableContinuationImpl cancellable = new CancellableContinuationImpl(IntrinsicsKt.intercepted(continuation), 1);
        cancellable.initCancellability();
        okhttp3.Call call = null;
        try {
            // A malformed base URL makes Request.Builder throw; that is reported as unreachable
            // instead of thrown.
            call = NetProbe.INSTANCE.getClient().newCall(new okhttp3.Request.Builder().url(StringTable.getValueD() + "/subscription/plans").build());
        } catch (Exception e) {
            LogHelper.logError(e, "no request: ", TAG);
            cancellable.resumeWith(Boolean.FALSE);
            return cancellable.getResult();
        }
        final okhttp3.Call finalCall = call;
        // Cancelling the coroutine cancels the HTTP call, and the resulting onFailure then sees an
        // inactive continuation.
        cancellable.invokeOnCancellation((Function1) (new Function1() {
            public Object invoke(Object obj) {
                invoke((Throwable) obj);
                return Unit.INSTANCE;
            }
            
            public final void invoke(Throwable it) {
                finalCall.cancel();
            }
        }));
        okhttp3.Call finalCall2 = finalCall;
        final CancellableContinuationImpl cont2 = cancellable;
        FirebasePerfOkHttpClient.enqueue(finalCall2, new okhttp3.Callback() {
            public void onFailure(okhttp3.Call call, java.io.IOException e) {
                // The isActive check prevents resuming after cancellation or resuming twice.
                if (cont2.isActive()) {
                    cont2.resumeWith(Boolean.FALSE);
                }
            }

            public void onResponse(okhttp3.Call call, okhttp3.Response response) {
                // Any status, including 4xx and 5xx, counts as reachable. The body is closed
                // unread to release the connection.
                response.close();
                if (cont2.isActive()) {
                    cont2.resumeWith(Boolean.TRUE);
                }
            }
        });
        return cancellable.getResult();
    }

    /**
     * Pure decision: false only when [exceptionless] is true and [hasNetwork] is false,
     * true otherwise.
     */
    public final boolean networkPresent$app_asmoSiteRelease(boolean exceptionless, boolean hasNetwork) {
        
        // Example: (true, false) gives false; (false, false) and (true, true) both give true.
        return !exceptionless || hasNetwork;
    }

    static {
        NetProbe _instance = new NetProbe();
        INSTANCE = _instance;
        // Deferred so ApiService is not touched until the first probe.
        client$delegate = LazyKt.lazy(NetProbe::createProbeClient);
    }
}
