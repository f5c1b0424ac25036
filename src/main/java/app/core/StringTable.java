package app.core;

import kotlin.text.Charsets;
import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.text.StringsKt;
import android.util.Base64;

public abstract class StringTable {
    public static final String[] valueTableA = {"", "", "", ""};
    public static final String[] valueTableB = {"", "", ""};
    public static final String[] valueTableC = {"", ""};
    public static final Lazy valueD = LazyKt.lazy(new ServiceFactory(2));
    public static final Lazy valueE = LazyKt.lazy(new ServiceFactory(3));
    public static final Lazy valueF = LazyKt.lazy(new ServiceFactory(4));
    public static final Lazy valueG = LazyKt.lazy(new ServiceFactory(5));
    public static final Lazy valueH = LazyKt.lazy(new ServiceFactory(6));
    public static final Lazy valueI = LazyKt.lazy(new ServiceFactory(7));

    public static String decode(String encoded) {
        byte[] bytes = Base64.decode(encoded, 0);
        Intrinsics.checkNotNullExpressionValue(bytes, "");
        return StringsKt.trim((CharSequence) new String(bytes, Charsets.UTF_8)).toString();
    }

    public static String getValueG() {
        return (String) valueG.getValue();
    }

    /** A base URL the callers join paths to: the `api.base.url` setting (ApiEndpoints) when set. */
    public static String getValueE() {
        return ApiEndpoints.baseUrl().isEmpty() ? (String) valueE.getValue() : ApiEndpoints.baseUrl();
    }

    public static String getValueD() {
        return ApiEndpoints.baseUrl().isEmpty() ? (String) valueD.getValue() : ApiEndpoints.baseUrl();
    }

    public static String getValueI() {
        return (String) valueI.getValue();
    }

    public static String getValueF() {
        return (String) valueF.getValue();
    }
    /** API and web base URLs: the `api.base.url` setting (ApiEndpoints), blank when not set. */
    public static String apiBaseUrl() {
        return ApiEndpoints.baseUrl();
    }

    public static String getApiBaseUrl() {
        return ApiEndpoints.baseUrl();
    }

    public static String baseUrl() {
        return ApiEndpoints.baseUrl();
    }

    public static String getBaseUrl() {
        return ApiEndpoints.baseUrl();
    }

    public static String webBaseUrl() {
        return ApiEndpoints.webBaseUrl();
    }

    /** The web site's base URL and its host: the same setting as the API (ApiEndpoints). */
    public static String getSiteUrl() {
        return ApiEndpoints.webBaseUrl();
    }

    /** The API's primary host: the host of the `api.base.url` setting (ApiEndpoints). */
    public static String primaryHost() {
        return ApiEndpoints.defaultApiHost();
    }

    public static String getWebsiteDomain() {
        return ApiEndpoints.defaultApiHost();
    }
}
