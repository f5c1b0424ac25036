/*
 * Coroutine body that fetches the push reminder configuration. It GETs baseApiUrl plus
 * /config/push-reminder, adding a bearer token when the token provider has one, and parses a
 * successful body with Gson into a PushReminderConfig. A non-2xx status, a missing body or invalid
 * JSON is logged or skipped and yields null. Failures of the call itself propagate to the caller.
 * create builds a fresh instance for each start and invoke runs it, as SuspendLambda expects.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.ResultKt;
import kotlin.Unit;
import android.util.Log;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class FetchPushReminderConfig extends SuspendLambda implements Function2<Object, Object, Object> {
    public final PushReminderConfigRepository service;

    public FetchPushReminderConfig(PushReminderConfigRepository service, Continuation continuation) {
        super(2, continuation);
        this.service = service;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new FetchPushReminderConfig(this.service, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object obj2) {
        return ((FetchPushReminderConfig) create((CoroutineScope) obj, (Continuation) obj2)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            String string;
            PushReminderConfig pushReminderConfig = null;
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            // Rethrows if the coroutine was resumed with a failure.
            ResultKt.throwOnFailure(obj);
            PushReminderConfigRepository pushReminderConfigRepository = this.service;
            String url = LogHelper.concat(pushReminderConfigRepository.baseApiUrl, "/config/push-reminder");
            Request.Builder builder = new Request.Builder().url(url).get();
            // Without a token the request is sent with no Authorization header.
            String token = pushReminderConfigRepository.tokenProvider.token();
            if (token != null) {
                builder.header("Authorization", "Bearer ".concat(token));
            }

            // execute performs the call synchronously and blocks this thread until a response
            // arrives or an IOException is thrown.
            Response response = FirebasePerfOkHttpClient.execute(pushReminderConfigRepository.httpClient.newCall(builder.build()));

            try {
                if (response.isSuccessful()) {
                    ResponseBody body = response.body();
                    if (body != null && (string = body.string()) != null) {
                        try {
                            // A parse error is logged and leaves the result null; it does not fail
                            // the call.
                            pushReminderConfig = pushReminderConfigRepository.gson.fromJson(string, PushReminderConfig.class);
                        } catch (Throwable th) {
                            Log.w("PushReminderConfigSvc", "fetchPushReminderConfig json parse failed", th);
                        }
                    }
                } else {
                    Log.w("PushReminderConfigSvc", "fetchPushReminderConfig http=" + response.code());
                }
            } catch (Throwable th2) {
                // If reading throws, closeFinally closes the response, adding any close failure as
                // suppressed, and the original exception propagates.
                try {
                    throw th2;
                } finally {
                    CloseableKt.closeFinally(response, th2);
                }
            }
            // On the normal path the response is closed here, once reading has ended.
            response.close();
            return pushReminderConfig;
        } catch (Throwable th4) {
            // Rethrows the original throwable unwrapped, checked exceptions such as IOException
            // included.
            throw rethrowUnchecked(th4);
        }
    }

    /**
     * The unchecked cast lets a checked exception leave a method that declares none; the return
     * type exists only so callers can write throw.
     */
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
