/*
 * Coroutine body that fetches a hosts document over HTTP with OkHttp and passes it to
 * ApiHostsDocument tagged as "mirror". A last-fetch time in epoch seconds, kept in the settings
 * store, throttles it. The result is false when throttled, on a non-2xx status, for an absent or
 * oversized body, or on any Exception, and otherwise is whatever acceptDocument returns. The body
 * never returns the suspended marker, so run() and invoke() both finish it synchronously.
 */
package app.core;

import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.coroutines.Continuation;
import kotlin.jvm.functions.Function2;
import kotlinx.coroutines.CoroutineScope;
import kotlin.Unit;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.ResultKt;
import kotlin.io.CloseableKt;
import kotlin.text.StringsKt;

import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class ApiHostsMirrorFetcher extends SuspendLambda implements Function2<Object, Object, Object> {

    public ApiHostsMirrorFetcher(int arity, Continuation continuation) {
        super(arity, continuation);
    }

    public ApiHostsMirrorFetcher(int arity) {
        this(arity, null);
    }

    /** Runs the fetch on the calling thread (BootstrapTask calls it on the IO dispatcher). */
    public final Object run() {
        return invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ApiHostsMirrorFetcher(2, continuation);
    }

    @Override
    public final Object invoke(Object coroutineScope, Object continuation) {
        // Builds a fresh instance bound to the given continuation and runs it at once; the scope
        // argument is only cast.
        return ((ApiHostsMirrorFetcher) create((CoroutineScope) coroutineScope, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
        ResultKt.throwOnFailure(obj);
        // Whole seconds, the same unit that is stored under the last-fetch key.
        long jCurrentTimeMillis = System.currentTimeMillis() / 1000;
        MmkvManager mmkvManager = MmkvManager.INSTANCE;
        String strDecodeSettingsString = mmkvManager.decodeSettingsString("api_hosts_mirror_last");
        Long lastFetch;
        long longValue;
        // A missing or non-numeric stored value counts as 0, so the elapsed time becomes the full
        // epoch time and the fetch goes ahead.
        if (strDecodeSettingsString != null && (lastFetch = StringsKt.toLongOrNull(strDecodeSettingsString)) != null) {
            longValue = lastFetch;
        } else {
            longValue = 0L;
        }
        long j = jCurrentTimeMillis - longValue;
        // Fetch at most once every six hours
        if (0L <= j && j < 21600L) {
            return Boolean.FALSE;
        }
        try {
            Request requestBuild = new Request.Builder().url("https://mirror.example/api-hosts.json").get().build();
            Response response = FirebasePerfOkHttpClient.execute(((OkHttpClient) MirrorHttpClient.lazyInstance.getValue()).newCall(requestBuild));
            Boolean result;
            try {
                if (!response.isSuccessful()) {
                    Log.w("ApiHostsMirror", "HTTP " + response.code());
                    result = Boolean.FALSE;
                } else {
                    // The timestamp is saved before the body checks, so a rejected body still
                    // holds off the next fetch for the full interval.
                    mmkvManager.encodeSettings("api_hosts_mirror_last", String.valueOf(jCurrentTimeMillis));
                    ResponseBody responseBodyBody = response.body();
                    // Documents larger than 64 KiB are rejected
                    if (responseBodyBody == null) {
                        result = Boolean.FALSE;
                    } else if (responseBodyBody.contentLength() > 65536L) {
                        result = Boolean.FALSE;
                    } else {
                        String string = responseBodyBody.string();
                        // Checked again after reading because contentLength is -1 when the length
                        // is unknown; this compares characters, not bytes.
                        if (string.length() > 65536L) {
                            result = Boolean.FALSE;
                        } else {
                            result = ApiHostsDocument.INSTANCE.acceptDocument(string, "mirror");
                        }
                    }
                }
            } catch (Throwable t) {
                CloseableKt.closeFinally(response, t);
                throw t;
            }
            response.close();
            return result;
        } catch (Exception e) {
            LogHelper.logError(e, "fetch failed: ", "ApiHostsMirror");
            return false;
        }
    }
}
