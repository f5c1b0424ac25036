/*
 * Sends a few named Firebase Analytics events and one user property through a single lazily
 * created FirebaseAnalytics instance. Each log method builds a fresh parameter bundle, adds its
 * values and logs it under a fixed event name. Flags are sent as the strings "true" and "false"
 * rather than as booleans.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;
import kotlin.Lazy;
import kotlin.LazyKt;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.AnalyticsKt;
import com.google.firebase.analytics.ktx.ParametersBuilder;
import com.google.firebase.Firebase;

public abstract class AnalyticsLogger {
    /**
     * Created on the first getAnalytics call, not at class load; Kotlin's default lazy is
     * synchronized, so concurrent first calls share one instance.
     */
    public static final Lazy analytics = LazyKt.lazy(() -> AnalyticsKt.getAnalytics(Firebase.INSTANCE));

    public static FirebaseAnalytics getAnalytics() {
        return (FirebaseAnalytics) analytics.getValue();
    }

    public static void logMemoryLimit(int heapUsedMb, int limitMb) {
        FirebaseAnalytics firebase = getAnalytics();
        ParametersBuilder builder = new ParametersBuilder();
        // Sizes are sent as integer parameters, for example used_mb 480 with limit_mb 512.
        builder.param("used_mb", heapUsedMb);
        builder.param("limit_mb", limitMb);
        firebase.logEvent("limit_reached", builder.getBundle());
    }

    public static void logPermissionGrant(String type, boolean granted) {
        FirebaseAnalytics firebase = getAnalytics();
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("type", type);
        builder.param("granted", granted ? "true" : "false");
        firebase.logEvent("permission_grant", builder.getBundle());
    }

    public static void logRepairConnection(String result, boolean wasConnected) {
        FirebaseAnalytics firebase = getAnalytics();
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("result", result);
        builder.param("was_connected", wasConnected ? "true" : "false");
        firebase.logEvent("repair_connection", builder.getBundle());
    }

    public static void logVpnFailover(int failureCount, String fromServer, String toServer) {
        // Null server names are rejected with an exception before anything is logged; the other
        // methods do no such check here.
        Intrinsics.checkNotNullParameter(fromServer, "fromServer");
        Intrinsics.checkNotNullParameter(toServer, "toServer");
        FirebaseAnalytics firebase = getAnalytics();
        ParametersBuilder builder = new ParametersBuilder();
        builder.param("from_server", fromServer);
        builder.param("to_server", toServer);
        builder.param("failure_count", failureCount);
        firebase.logEvent("vpn_failover", builder.getBundle());
    }

    public static void setRegionRestricted(boolean isRestricted) {
        // Stored as a user property, so it applies to later events instead of being logged as an
        // event itself.
        getAnalytics().setUserProperty("region_restricted", isRestricted ? "true" : "false");
    }
}
