/*
 * Relays bytes one way between a plain socket and a TLS socket held in an ErrorHolder, one
 * coroutine per direction, by handing a stream pair to SpeedTestProxy.pipe. The two constructors
 * differ only in argument order, and that order chooses kind: socket before holder gives kind 0,
 * and holder before socket gives kind 1. create and invoke rebuild through the same overload, so
 * the copy keeps its direction. Nothing suspends; the body runs pipe to completion on first
 * resume.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import javax.net.ssl.SSLSocket;

// kind 0 copies from the plain socket into the TLS socket, kind 1 copies the other way
public final class TunnelRelayCoroutine extends SuspendLambda implements Function2 {
    public final int kind;
    public final Socket socket;
    /**
     * value must hold an SSLSocket when the body runs, or the cast throws ClassCastException.
     */
    public final ErrorHolder tlsHolder;
    public final SpeedTestProxy service;

    /**
     * Holder-before-socket order selects kind 1.
     */
    public TunnelRelayCoroutine(SpeedTestProxy speedTestProxy, ErrorHolder errorHolder, Socket socket, Continuation continuation) {
        super(2, continuation);
        kind = 1;
        service = speedTestProxy;
        tlsHolder = errorHolder;
        this.socket = socket;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        switch (kind) {
            case 0:
                Socket socket = this.socket;
                return new TunnelRelayCoroutine(service, socket, tlsHolder, continuation);
            default:
                return new TunnelRelayCoroutine(service, tlsHolder, this.socket, continuation);
        }
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        int i = kind;
        CoroutineScope coroutineScope = (CoroutineScope) obj;
        Continuation continuation2 = (Continuation) obj2;
        switch (i) {
            case 0:
                // Builds the copy and runs its body directly, returning Unit rather than the
                // body's result.
                TunnelRelayCoroutine tunnelRelayCoroutine = new TunnelRelayCoroutine(service, socket, tlsHolder, continuation2);
                Unit unit = Unit.INSTANCE;
                tunnelRelayCoroutine.invokeSuspend(unit);
                return unit;
            default:
                TunnelRelayCoroutine tunnelRelayCoroutine2 = new TunnelRelayCoroutine(service, tlsHolder, socket, continuation2);
                Unit unit2 = Unit.INSTANCE;
                tunnelRelayCoroutine2.invokeSuspend(unit2);
                return unit2;
        }
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            int i = kind;
            Unit unit = Unit.INSTANCE;
            Socket socket = this.socket;
            ErrorHolder errorHolder = tlsHolder;
            SpeedTestProxy speedTestProxy = service;
            switch (i) {
                case 0:
                    CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                    // A failed resume value is rethrown before any stream is opened.
                    ResultKt.throwOnFailure(obj);
                    InputStream inputStream = socket.getInputStream();
                    // These checks throw at once if the platform returns a null stream, instead of
                    // failing later inside pipe.
                    Intrinsics.checkNotNullExpressionValue(inputStream, "getInputStream(...)");
                    OutputStream outputStream = ((SSLSocket) errorHolder.value).getOutputStream();
                    Intrinsics.checkNotNullExpressionValue(outputStream, "getOutputStream(...)");
                    // The streams are opened here but not closed in this body; returning Unit
                    // means pipe has already returned.
                    SpeedTestProxy.pipe(speedTestProxy, inputStream, outputStream);
                    return unit;
                default:
                    CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                    ResultKt.throwOnFailure(obj);
                    InputStream inputStream2 = ((SSLSocket) errorHolder.value).getInputStream();
                    Intrinsics.checkNotNullExpressionValue(inputStream2, "getInputStream(...)");
                    OutputStream outputStream2 = socket.getOutputStream();
                    Intrinsics.checkNotNullExpressionValue(outputStream2, "getOutputStream(...)");
                    SpeedTestProxy.pipe(speedTestProxy, inputStream2, outputStream2);
                    return unit;
            }
        } catch (Throwable thrown) {
            // Any exception, including checked ones such as IOException, passes through unchanged
            // and undeclared, so callers see socket errors exactly as they were thrown.
            throw rethrow(thrown);
        }
    }

    /**
     * Socket-before-holder order selects kind 0.
     */
    public TunnelRelayCoroutine(SpeedTestProxy speedTestProxy, Socket socket, ErrorHolder errorHolder, Continuation continuation) {
        super(2, continuation);
        kind = 0;
        service = speedTestProxy;
        this.socket = socket;
        tlsHolder = errorHolder;
    }

    // rethrows checked exceptions without declaring them
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
