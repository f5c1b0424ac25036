package com.dalrinia.vpn.subscription;

import app.core.ApiProxyRouteStats;
import app.core.LambdaDispatcher;

import android.util.Log;

import java.io.IOException;
import java.io.InterruptedIOException;

import okhttp3.ConnectionPool;
import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Retries a request once when its connection drops with an IOException.
 *
 * Only idempotent requests (GET/HEAD, or ones tagged with [IdempotentRequest]) are retried,
 * and never when the call was canceled, the body is one-shot, or the thread was interrupted.
 * Before the retry every idle pooled connection is evicted so the retry dials a new connection.
 */
public final class DroppedConnectionRetry implements Interceptor {

    private static final String TAG = "DroppedConnectionRetry";

    public static final Companion Companion = new Companion();

    private final ConnectionPool pool;

    public DroppedConnectionRetry(ConnectionPool pool) {
        this.pool = pool;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            // Only a failure of this first attempt is caught.
            return chain.proceed(request);
        } catch (IOException e) {
            RequestBody body = request.body();
            boolean idempotent = Companion.isIdempotent(
                    request.method(), request.tag(IdempotentRequest.class) != null);
            boolean canRetry = Companion.shouldRetry(
                    e, body != null && body.isOneShot(), chain.call().isCanceled(), idempotent);
            // The original exception is rethrown unchanged when a retry is not allowed.
            if (!canRetry) throw e;

            Log.w(TAG, request.url().encodedPath() + ": connection dropped (" +
                    e.getClass().getSimpleName() + ") — one retry, new CONNECT");
            // Drop every idle connection so the retry dials a fresh connection
            // rather than reusing another pooled socket.
            pool.evictAll();
            // The retry is recorded in the route stats before the second attempt.
            ApiProxyRouteStats.INSTANCE.record(new LambdaDispatcher(4));
            // This second attempt is not caught, so its failure propagates and there is never more
            // than one retry.
            return chain.proceed(request);
        }
    }

    public static final class Companion {
        private Companion() {}

        public final boolean isIdempotent(String method, boolean tagged) {
            // The method is compared case-insensitively. A tag allows any method, so a tagged POST
            // is retried.
            return tagged || method.equalsIgnoreCase("GET") || method.equalsIgnoreCase("HEAD");
        }

        public final boolean shouldRetry(IOException e, boolean oneShotBody, boolean canceled, boolean idempotent) {
            // SocketTimeoutException extends InterruptedIOException, so timeouts are never
            // retried, only other dropped connections.
            return idempotent && !canceled && !oneShotBody && !(e instanceof InterruptedIOException);
        }
    }
}
