/*
 * Sends one AI chat message as a coroutine body and returns the parsed reply together with the
 * HTTP status code. invokeSuspend collects the session id, device language, a version string and
 * an optional display name from the fragment and SubscriptionManager. It serializes them into a
 * ChatRequest with Gson and posts that to the base URL's /ai-chat/chat path, adding a bearer token
 * when one is stored. The call runs synchronously through the fragment's OkHttp client. A missing
 * body or a failed status throws HttpException with the code, a null parse throws
 * JsonParseException, and every throwable reaches the caller unwrapped.
 */
package com.dalrinia.vpn.ui;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import com.dalrinia.vpn.subscription.HttpException;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Pair;
import app.core.ReservedNames;
import kotlin.ResultKt;
import app.core.StringTable;
import kotlin.text.StringsKt;
import kotlin.jvm.functions.Function2;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.Unit;

import android.content.Context;

import com.dalrinia.vpn.subscription.SubscriptionManager;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;
import com.google.gson.Gson;
import com.google.gson.JsonParseException;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Two-argument suspend lambda that captures the fragment and the message text; create copies both
 * into a fresh instance for each continuation, so no run shares state with another.
 */
public final class ChatRequestCoroutine extends SuspendLambda implements Function2<Object, Object, Object> {
    public final AIChatFragment fragment;
    public final String message;

    public ChatRequestCoroutine(AIChatFragment aIChatFragment, String str, Continuation continuation) {
        super(2, continuation);
        this.fragment = aIChatFragment;
        this.message = str;
    }

    @Override
    public final Continuation create(Object obj, Continuation continuation) {
        return new ChatRequestCoroutine(this.fragment, this.message, continuation);
    }

    @Override
    public final Object invoke(Object obj, Object continuation) {
        // The receiver is cast to CoroutineScope, and the new instance starts immediately with
        // Unit as its first result.
        return ((ChatRequestCoroutine) create((CoroutineScope) obj, (Continuation) continuation)).invokeSuspend(Unit.INSTANCE);
    }

    @Override
    public final Object invokeSuspend(Object obj) {
        try {
            CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
            // Rethrows if the coroutine was resumed with a failure result, before any request work
            // begins.
            ResultKt.throwOnFailure(obj);
            AIChatFragment aIChatFragment = this.fragment;
            Context applicationContext = aIChatFragment.requireContext().getApplicationContext();
            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
            SubscriptionManager subscriptionManager = SubscriptionManager.Companion.getInstance(applicationContext);
            RequestBody.Companion companion = RequestBody.Companion;
            Gson gson = aIChatFragment.getGson();
            String str = aIChatFragment.getSessionId();
            String deviceLanguage = aIChatFragment.getDeviceLanguage();
            // take caps the version at 20 characters; the literal here is shorter, so it passes
            // through unchanged.
            String appVersion = StringsKt.take("3.0.9", 20);
            List list = ReservedNames.reservedNames;
            String userName = subscriptionManager.getUserName();
            // A missing user name and an all-whitespace one both end up as the empty string.
            String raw = userName != null ? StringsKt.trim(userName).toString() : null;
            String str2 = raw != null ? raw : "";
            String displayName = null;
            // Empty names and names containing '@' are dropped, so an email-like user name is
            // never sent as the display name.
            boolean z = str2.length() == 0 || StringsKt.contains(str2, '@', false);
            if (!z) {
                boolean reserved = false;
                Iterable iterable = (Iterable) ReservedNames.reservedNames;
                // An empty collection skips the scan; otherwise any case-insensitive match with a
                // reserved name drops the display name.
                if (!(iterable instanceof Collection) || !((Collection) iterable).isEmpty()) {
                    Iterator it = iterable.iterator();
                    while (it.hasNext()) {
                        if (StringsKt.equals(str2, (String) it.next(), true)) {
                            reserved = true;
                            break;
                        }
                    }
                }
                if (!reserved) {
                    // Letters and digits are counted separately; for example "ab12c" has 3 letters
                    // and 2 digits and is kept, while "a123" has 1 letter and 3 digits and is
                    // dropped.
                    int i2 = 0;
                    for (int i3 = 0; i3 < str2.length(); i3++) {
                        if (Character.isLetter(str2.charAt(i3))) {
                            i2++;
                        }
                    }
                    int i4 = 0;
                    for (int i5 = 0; i5 < str2.length(); i5++) {
                        if (Character.isDigit(str2.charAt(i5))) {
                            i4++;
                        }
                    }
                    // Names must be mostly letters; long ones are cut to 60 chars without splitting a surrogate pair
                    if (i2 > i4) {
                        int length = str2.length();
                        int i6 = 60;
                        if (length > i6) {
                            // If index 59 holds a high surrogate, the cut moves to 59 so the pair
                            // is not split; the result is trimmed again and can end up shorter
                            // than 60.
                            int i7 = i6 - 1;
                            if (Character.isHighSurrogate(str2.charAt(i7))) {
                                i6 = i7;
                            }
                            String strSubstring = str2.substring(0, i6);
                            Intrinsics.checkNotNullExpressionValue(strSubstring, "substring(...)");
                            str2 = StringsKt.trim(strSubstring).toString();
                        }
                        displayName = str2;
                    }
                }
            }
            // displayName stays null whenever any of the checks above rejected the name.
            String json = gson.toJson(new AIChatFragment.ChatRequest(this.message, str, "examplevpn", deviceLanguage, "android-app", "android", appVersion, displayName));
            Intrinsics.checkNotNullExpressionValue(json, "toJson(...)");
            MediaType mediaType = aIChatFragment.getJsonMediaType();
            RequestBody bodyCreate = companion.create(json, mediaType);
            String str3 = StringTable.getBaseUrl() + "/ai-chat/chat";
            Request.Builder builderPost = new Request.Builder().url(str3).post(bodyCreate);
            builderPost.addHeader("Content-Type", "application/json");
            Intrinsics.checkNotNullParameter(builderPost, "builder");
            String authToken = subscriptionManager.getAuthToken();
            // The Authorization header is added only for a token that is non-empty after trimming;
            // header() replaces any earlier value rather than appending.
            String raw2 = authToken != null ? StringsKt.trim(authToken).toString() : null;
            if (raw2 == null) {
                raw2 = "";
            }
            if (raw2.length() != 0) {
                builderPost.header("Authorization", "Bearer ".concat(raw2));
            }
            // Blocks the current thread until the response arrives, so this coroutine must run off
            // the main thread.
            Response response = FirebasePerfOkHttpClient.execute(aIChatFragment.getHttpClient().newCall(builderPost.build()));
            int iCode = response.code();
            ResponseBody body = response.body();
            // string() reads the whole body into memory; the body check comes before the status
            // check, so a missing body fails the same way as a bad status.
            String string = body != null ? body.string() : null;
            if (string == null) {
                throw new HttpException(iCode, null, null);
            }
            if (!response.isSuccessful()) {
                throw new HttpException(iCode, null, null);
            }
            AIChatFragment.ChatResponse chatResponse = gson.fromJson(string, AIChatFragment.ChatResponse.class);
            if (chatResponse != null) {
                // The status code is returned alongside the reply so the caller can inspect it
                // even on success.
                return new Pair(chatResponse, new Integer(iCode));
            }
            throw new JsonParseException("empty body");
        } catch (Throwable throwable) {
            // Rethrows the original throwable, so callers catch HttpException or
            // JsonParseException directly rather than a wrapper.
            throw sneakyThrow(throwable);
        }
    }

    // Rethrows checked exceptions unchanged without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original object is thrown; the return type
        // only lets callers write "throw".
        throw (T) thrown;
    }
}
