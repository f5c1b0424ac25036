/*
 * Coroutine body bound to a SpeedTestFragment whose behaviour is picked by mode. create copies the
 * mode and fragment onto a fresh instance for the new continuation, and invoke builds that
 * instance and runs invokeSuspend at once; neither branch suspends, so each call finishes before
 * returning Unit. In mode 1 the routing choice decides whether a request is made at all, and when
 * one is made the probe client's executor is shut down and its connection pool evicted afterwards,
 * whether the response succeeded, was unsuccessful or threw.
 */
package app.core;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jdk7.AutoCloseableKt;
import android.util.Log;

import com.dalrinia.vpn.handler.SpeedTestEngine;
import com.dalrinia.vpn.ui.SpeedTestFragment;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

// Mode 0 re-renders the server info and map. Mode 1 fires a one-off cdn-cgi/trace probe to identify the
// Cloudflare edge the probes are routing through and stores it in the fragment (cdnCode/cdnLocation/cdnCity).
public final class CloudflareTraceProbe extends SuspendLambda implements Function2<Object, Object, Object> {
    /**
     * Selects the branch in create, invoke and invokeSuspend.
     */
    public final int mode;
    /**
     * Read for its binding and view model, and written with the probe results.
     */
    public final SpeedTestFragment fragment;

    public CloudflareTraceProbe(SpeedTestFragment fragment, Continuation continuation2, int i) {
        super(2, continuation2);
        this.mode = i;
        this.fragment = fragment;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation2) {
        // Any mode other than 0 becomes mode 1.
        switch (this.mode) {
            case 0:
                return new CloudflareTraceProbe(this.fragment, continuation2, 0);
            default:
                return new CloudflareTraceProbe(this.fragment, continuation2, 1);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = this.mode;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation2 = (Continuation) obj2;
        switch (i) {
            case 0:
                // Returns invokeSuspend's own result, which is Unit in this branch.
                return ((CloudflareTraceProbe) create(coroutineScope, continuation2)).invokeSuspend(Unit.INSTANCE);
            default: {
                CloudflareTraceProbe probe = (CloudflareTraceProbe) create(coroutineScope, continuation2);
                Unit unit = Unit.INSTANCE;
                // The result is discarded and Unit is returned directly.
                probe.invokeSuspend(unit);
                return unit;
            }
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        int i = this.mode;
        Unit unit = Unit.INSTANCE;
        SpeedTestFragment fragment = this.fragment;
        switch (i) {
            case 0: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                // Rethrows if the coroutine was resumed with a failure result.
                ResultKt.throwOnFailure(obj);
                // Renders only while the fragment holds a binding; a null binding makes this
                // branch a no-op.
                if (fragment.binding != null) {
                    fragment.renderServerInfo();
                    fragment.updateMap();
                }
                return unit;
            }
            default: {
                CoroutineSingletons suspended = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                SpeedTestEngine speedTestEngine = SpeedTestEngine.INSTANCE;
                // The VPN counts as active only when its value is exactly TRUE; null or false are
                // both treated as inactive.
                SpeedTestEngine.Routing routing = speedTestEngine.resolveRouting(Intrinsics.areEqual(fragment.getViewModel().getVpnActive().getValue(), Boolean.TRUE));
                // With no route, no request is sent and the cdn fields keep their previous values.
                if (!(routing instanceof SpeedTestEngine.Routing.None)) {
                    OkHttpClient client = speedTestEngine.newProbeClient(routing);
                    Request request = new Request.Builder().url(ApiEndpoints.hostUrl("https://speed.cloudflare.com/cdn-cgi/trace")).header("User-Agent", "ExampleVpn-SpeedTest").build();
                    // An unsuccessful response is closed and then cleaned up without the guarded cleanup below.
                    boolean closedUnsuccessful = false;
                    try {
                        try {
                            // Runs synchronously on the calling thread through the
                            // performance-monitoring wrapper around the OkHttp call.
                            Response response = FirebasePerfOkHttpClient.execute(client.newCall(request));
                            boolean successful;
                            try {
                                successful = response.isSuccessful();
                                // The fragment fields are written only for a successful response;
                                // an unsuccessful one leaves all three as they were.
                                if (successful) {
                                    ResponseBody body = response.body();
                                    String text;
                                    if (body != null) {
                                        // A null body is handled like an empty trace text.
                                        text = body.string();
                                    } else {
                                        text = null;
                                    }
                                    String trace = text;
                                    if (trace == null) {
                                        trace = "";
                                    }
                                    String code = Datacenters.parseColo(trace);
                                    DatacenterInfo info;
                                    // An unrecognised trace falls back to Datacenters.FALLBACK,
                                    // while cdnCode below falls back to "".
                                    if (code != null) {
                                        info = Datacenters.lookup(code);
                                    } else {
                                        info = Datacenters.FALLBACK;
                                    }
                                    String cdnCode = Datacenters.parseColo(trace);
                                    fragment.cdnCode = cdnCode != null ? cdnCode : "";
                                    fragment.cdnLocation = info.location;
                                    // Joins city and country with a comma, e.g. city Lisbon and
                                    // country Portugal give "Lisbon, Portugal".
                                    fragment.cdnCity = info.city + ", " + info.country;
                                }
                            } catch (Throwable failure) {
                                // closeFinally closes the response and attaches any close error to
                                // the original throwable as suppressed, and then the original is
                                // rethrown.
                                CloseableKt.closeFinally(response, failure);
                                throw failure;
                            }
                            response.close();
                            // Set only after the response is closed, so the check below knows to
                            // take the unguarded cleanup path.
                            closedUnsuccessful = !successful;
                        } catch (Exception e) {
                            // Exceptions from the call, the body read or the parsing are logged,
                            // not rethrown, and fall through to the guarded cleanup.
                            Log.w("SpeedTest", "CF trace failed: " + e.getMessage());
                        }
                    } catch (Throwable failure) {
                        try {
                            // Shutting down the dispatcher's executor and evicting pooled
                            // connections releases the threads and sockets held by this one-off
                            // client.
                            client.dispatcher().executorService().shutdown();
                            client.connectionPool().evictAll();
                        } catch (Throwable cleanupFailure) {
                            // A cleanup failure is discarded so it cannot replace the throwable
                            // being rethrown.
                            ResultKt.createFailure(cleanupFailure);
                        }
                        throw failure;
                    }
                    if (closedUnsuccessful) {
                        client.dispatcher().executorService().shutdown();
                        client.connectionPool().evictAll();
                        return unit;
                    }
                    try {
                        client.dispatcher().executorService().shutdown();
                        client.connectionPool().evictAll();
                    } catch (Throwable cleanupFailure) {
                        // Cleanup errors after a successful probe or a logged failure are
                        // swallowed.
                        ResultKt.createFailure(cleanupFailure);
                    }
                }
                return unit;
            }
        }
    }
}
