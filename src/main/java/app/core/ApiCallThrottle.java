/*
 * Sends one telemetry record through an API client, and skips the send when the last recorded send
 * is less than thirty minutes old on the elapsed-realtime clock. report is synchronized and checks
 * the stored send time. It then enqueues a batch holding a single invocation record and hands the
 * resulting task to a completion adapter, which carries this throttle and the clock value read for
 * the attempt.
 */
package app.core;

import android.content.Context;
import android.os.SystemClock;

import java.time.Duration;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicLong;

public final class ApiCallThrottle {
    public static final Duration MIN_INTERVAL = Duration.ofMinutes(30);
    public static ApiCallThrottle instance;
    public final AtomicLong lastSentTime = new AtomicLong(-1);
    public final ServiceHolder config;
    public final ApiClient transport;

    public ApiCallThrottle(Context context, ServiceHolder config) {
        this.transport = new ApiClient(context, null, ApiClient.OPTIONS, new ApiOptions("measurement:api"), ClientSettings.EXECUTOR);
        this.config = config;
    }

    public final synchronized void report(int time, int siteId, long deviceId, long serviceType) {
        this.config.metrics.getClass();
        long currentTime = SystemClock.elapsedRealtime();

        // A stored value of -1 means no send has been recorded, so the first call always passes.
        // Otherwise a call within 1,800,000 ms of the stored time returns without sending: stored
        // 1,000,000 and now 2,500,000 differ by 1,500,000, so that call is skipped.
        if (this.lastSentTime.get() != -1 && currentTime - this.lastSentTime.get() <= MIN_INTERVAL.toMillis()) {
            return;
        }
        ApiTask task = this.transport.enqueue(new TelemetryBatch(0, Arrays.asList(new InvocationRecord(36301, time, 0, deviceId, serviceType, null, null, 0, siteId))));

        CallbackAdapter adapter = new CallbackAdapter(1);
        adapter.owner = this;
        // The adapter keeps the clock value read at the start of this call, not the time the task
        // finishes.
        adapter.timestamp = currentTime;

        task.getClass();
        task.addOnCompleteListener(CallbackExecutors.DEFAULT, adapter);
    }
}
