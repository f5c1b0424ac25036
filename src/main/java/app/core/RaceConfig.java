package app.core;

import android.util.Log;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.functions.Function2;

/** Settings and hooks of one API host race in ApiHostFailoverInterceptor. */
public final class RaceConfig {
    /** Time the first host runs alone before the others start. */
    public final long raceDelayMs = 1500L;
    /** Call timeout of the hosts started after the first. */
    public final long callTimeoutMs = 10000L;
    public final Function1<String, PinningTag> pinningTag = ApiHostFailoverInterceptor::hostOverrideFor;
    public final Function1<String, Boolean> useLegacyTls = ApiHostFailoverInterceptor::needsLegacyTls;
    public final Function1<String, Unit> onWinner = host -> {
        ApiHostFailoverInterceptor.rememberHost(ApiHostFailoverInterceptor.INSTANCE, host);
        return Unit.INSTANCE;
    };
    public final Function2<String, String, Unit> onOutcome = (host, outcome) -> {
        ApiHostFailoverInterceptor.reportHost(ApiHostFailoverInterceptor.INSTANCE, host, outcome);
        return Unit.INSTANCE;
    };
    public final Function1<String, Unit> onLog = message -> {
        Log.w("ApiHostFailover", message);
        return Unit.INSTANCE;
    };
}
