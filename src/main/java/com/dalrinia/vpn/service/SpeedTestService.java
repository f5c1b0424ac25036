/*
 * Runs a speed test as a foreground service. A START action posts a progress notification, sets
 * the static running flag and launches a coroutine on the IO dispatcher that receives this
 * service. A STOP action or destruction cancels that job and clears the flag. The public fields
 * for protocol, latency, speeds and datacenter are state that the coroutine and the static helpers
 * share. fetchCloudflareTrace fills the datacenter fields, saveResults writes the fields to MMKV
 * settings with a rolling history, and buildNotification renders progress from 0 to 100.
 */
package com.dalrinia.vpn.service;

import app.core.Datacenters;
import kotlin.io.CloseableKt;
import kotlinx.coroutines.BuildersKt;

import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlinx.coroutines.CoroutineScopeKt;
import app.core.DatacenterInfo;
import kotlinx.coroutines.CoroutineStart;
import kotlinx.coroutines.Dispatchers;
import kotlin.coroutines.Continuation;
import kotlin.coroutines.EmptyCoroutineContext;
import kotlinx.coroutines.Job;
import app.core.LogHelper;
import app.core.LogHelper2;
import androidx.core.app.NotificationCompat;
import app.core.SpeedTestCoroutine;
import app.core.SpeedTestCoroutineKt;
import app.core.StringFormatter;
import kotlin.Unit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.dalrinia.vpn.handler.MmkvManager;
import com.dalrinia.vpn.handler.SpeedTestEngine;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * SpeedTestService — Speed test runs as a Foreground Service with real-time notification.
 *
 * Centralizes:
 *   - Speed test execution (download, upload, latency) with coroutines
 *   - Protocol name display in notification
 *   - Speed history storage automatically
 *   - Server status (good/medium/none) updates
 */
public final class SpeedTestService extends Service {

    // ── Constants ──────────────────────────────────────────────────────────
    private static final String EXTRA_PROTOCOL = "protocol_name";
    /**
     * The same id is used when the channel is created in onCreate and when the builder is created
     * in buildNotification, so both places must agree.
     */
    private static final String CHANNEL_ID = "speed_test_channel";

    // ── State ──────────────────────────────────────────────────────────────
    public Job job;
    /**
     * This flag is static and volatile so every thread and every instance sees it. It blocks a
     * second START while a test runs, and both STOP and onDestroy reset it.
     */
    public static volatile boolean running = false;

    /**
     * Set from the START intent's extra. When the extra is absent or is not a String, it becomes
     * "".
     */
    public String protocol = "";
    public long latency;
    /**
     * saveResults treats any value of 0 or less as a failed measurement and compares the larger of
     * the two speeds against 4.0.
     */
    public double downloadSpeed, uploadSpeed;
    /**
     * These start empty, so saveResults stores "" when the trace fetch fails or never runs.
     */
    public String cfCode = "", cfLocation = "";

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification channels exist only from API 26. On older releases NotificationCompat
        // ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String channelName = getString(R.string.speed_test_title);
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID,
                    channelName,
                    NotificationManager.IMPORTANCE_LOW);
            channel.setDescription(getString(R.string.speed_test_notification_channel_desc));
            // Keeps the ongoing test from adding a badge to the launcher icon.
            channel.setShowBadge(false);

            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            notificationManager.createNotificationChannel(channel);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is refused, so the service is driven only through start intents.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent leaves action null and is ignored.
        String action = intent != null ? intent.getAction() : null;

        if (action != null) {
            if ("com.dalrinia.vpn.SPEED_TEST_STOP".equals(action)) {
                // Copies the job to a local before cancelling, so the field can be cleared right
                // after.
                Job currentJob = job;
                if (currentJob != null)
                    currentJob.cancel(null);
                job = null;
                running = false;
                // STOP_FOREGROUND_REMOVE also removes the progress notification.
                stopForeground(STOP_FOREGROUND_REMOVE);
                stopSelf();
            } else if ("com.dalrinia.vpn.SPEED_TEST_START".equals(action)) {
                // A duplicate START during a run is ignored, so the existing job and protocol are
                // kept.
                if (running)
                    return START_NOT_STICKY;

                protocol = safeString(intent.getStringExtra(EXTRA_PROTOCOL));
                // Promotes the service to foreground with notification id 1002 at 0% before the
                // work is launched.
                startForeground(1002, buildNotification(0));
                running = true;

                // Each START builds a fresh scope on the IO dispatcher. The job is kept so STOP or
                // onDestroy can cancel it, and the lambda hands this service and the continuation
                // to SpeedTestCoroutine.run.
                job = BuildersKt.launch(
                        CoroutineScopeKt.CoroutineScope(Dispatchers.getIO()),
                        EmptyCoroutineContext.INSTANCE, CoroutineStart.DEFAULT,
                        (scope, c) -> SpeedTestCoroutine.INSTANCE.run(this, c));
            }
        }
        // START_NOT_STICKY means the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels any running test when the service is torn down, whatever the reason.
        Job currentJob = job;
        if (currentJob != null)
            currentJob.cancel(null);
        running = false;
    }

    /**
     * Returns the value if it is a String, otherwise an empty string.
     */
    private static String safeString(CharSequence seq) {
        // Both null and any CharSequence that is not a String, such as a styled span, yield "".
        return (seq instanceof String) ? (String) seq : "";
    }

    // ── Helpers ─────────────────────────────────────────────────────────────

    /**
     * Fetches the Cloudflare trace through the given routing and records the
     * datacenter code and its location on the service.
     */
    public static final void fetchCloudflareTrace(SpeedTestService service, SpeedTestEngine.Routing routing) {
        // The client is built per call for the given routing, and the finally block shuts it down.
        OkHttpClient client = SpeedTestEngine.INSTANCE.newProbeClient(routing);
        try {
            Request req = new Request.Builder()
                    .url(app.core.ApiEndpoints.hostUrl("https://speed.cloudflare.com/cdn-cgi/trace"))
                    .header("User-Agent", "SampleVpn-SpeedTest")
                    .build();
            // The call is synchronous and blocks the calling thread until the response arrives.
            Response resp = FirebasePerfOkHttpClient.execute(client.newCall(req));
            try {
                // A non-2xx response leaves cfCode and cfLocation unchanged.
                if (resp.isSuccessful()) {
                    ResponseBody body = resp.body();
                    String response = body != null ? body.string() : null;
                    if (response == null)
                        response = "";
                    String colo = Datacenters.parseColo(response);
                    // When no datacenter code can be parsed, the location comes from
                    // Datacenters.FALLBACK.
                    DatacenterInfo info = colo != null ? Datacenters.lookup(colo) : Datacenters.FALLBACK;
                    String trace = Datacenters.parseColo(response);
                    // The code becomes "" when the trace has no parsable datacenter.
                    service.cfCode = trace != null ? trace : "";
                    service.cfLocation = info.city + ", " + info.country;
                }
            } catch (Throwable th) {
                CloseableKt.closeFinally(resp, th);
                throw th;
            }
            resp.close();
        } catch (Exception e) {
            // Failures are only logged, so the datacenter fields keep their previous values.
            Log.w("SpeedTestService", "CF trace fetch failed: " + e.getMessage());
        } finally {
            // Because the client is per call, its threads and pooled connections are released
            // here.
            client.dispatcher().executorService().shutdown();
            client.connectionPool().evictAll();
        }
    }

    /**
     * Shifts the stored history down by one slot, archives the previous result
     * as entry 1 and stores the current result and the server's speed status.
     */
    public static final void saveResults(SpeedTestService service) {
        long timestamp = System.currentTimeMillis();
        // If either speed is 0 or less, the method returns early and leaves the history and
        // current result untouched. For example, download 5.2 with upload 0 saves nothing.
        if (service.downloadSpeed <= 0 || service.uploadSpeed <= 0) {
            String failedServer = MmkvManager.INSTANCE.getSelectServer();
            // The server is marked "none" only when both speeds failed and a server is selected.
            if (service.downloadSpeed <= 0 && service.uploadSpeed <= 0 && failedServer != null && failedServer.length() != 0) {
                MmkvManager.INSTANCE.encodeSettings("speed_status_" + failedServer, "none");
                MmkvManager.INSTANCE.encodeSettings("speed_status_time_" + failedServer, String.valueOf(timestamp));
            }
            return;
        }

        // Each slot i from 49 down to 1 is copied to slot i+1, so history reaches slot 50 and the
        // old slot 50 is overwritten. Going downward means each slot is copied before the step
        // below overwrites it.
        for (int i = 49; i > 0; i--) {
            MmkvManager mmkv = MmkvManager.INSTANCE;
            String dl = StringFormatter.decodeIndexed("speed_test_history_", i, "_download", mmkv);
            String ul = StringFormatter.decodeIndexed("speed_test_history_", i, "_upload", mmkv);
            String lat = StringFormatter.decodeIndexed("speed_test_history_", i, "_latency", mmkv);
            String tm = StringFormatter.decodeIndexed("speed_test_history_", i, "_time", mmkv);
            String prot = StringFormatter.decodeIndexed("speed_test_history_", i, "_protocol", mmkv);
            String cdc = StringFormatter.decodeIndexed("speed_test_history_", i, "_cf_code", mmkv);
            String cl = StringFormatter.decodeIndexed("speed_test_history_", i, "_cf_city", mmkv);
            // A slot missing download, upload or time is skipped, so the slot above it keeps its
            // old content.
            if (dl == null || ul == null || tm == null)
                continue;
            int next = i + 1;
            mmkv.encodeSettings("speed_test_history_" + next + "_download", dl);
            mmkv.encodeSettings("speed_test_history_" + next + "_upload", ul);
            // A missing latency is stored as "0", and a missing protocol, code or city as "".
            mmkv.encodeSettings(LogHelper.joinIndexed(next, "speed_test_history_", "_latency"),
                    lat != null ? lat : "0");
            mmkv.encodeSettings("speed_test_history_" + next + "_time", tm);
            mmkv.encodeSettings(LogHelper2.appendIndexed(new StringBuilder("speed_test_history_"), next, "_protocol"),
                    prot != null ? prot : "");
            mmkv.encodeSettings("speed_test_history_" + next + "_cf_code", cdc != null ? cdc : "");
            mmkv.encodeSettings("speed_test_history_" + next + "_cf_city", cl != null ? cl : "");
        }

        // After the shift, slot 1's old content has been copied to slot 2, so slot 1 can take the
        // previous current result.
        MmkvManager mmkv = MmkvManager.INSTANCE;
        String dl = mmkv.decodeSettingsString("speed_test_download");
        String ul = mmkv.decodeSettingsString("speed_test_upload");
        String lat = mmkv.decodeSettingsString("speed_test_latency");
        String tm = mmkv.decodeSettingsString("speed_test_time");
        String prot = mmkv.decodeSettingsString("speed_test_protocol");
        String cdc = mmkv.decodeSettingsString("speed_test_cf_code");
        String cl = mmkv.decodeSettingsString("speed_test_cf_city");
        // The previous current result is archived only when its download, upload and time all
        // exist.
        if (dl != null && ul != null && tm != null) {
            mmkv.encodeSettings("speed_test_history_1_download", dl);
            mmkv.encodeSettings("speed_test_history_1_upload", ul);
            mmkv.encodeSettings("speed_test_history_1_latency", lat != null ? lat : "0");
            mmkv.encodeSettings("speed_test_history_1_time", tm);
            mmkv.encodeSettings("speed_test_history_1_protocol", prot != null ? prot : "");
            mmkv.encodeSettings("speed_test_history_1_cf_code", cdc != null ? cdc : "");
            mmkv.encodeSettings("speed_test_history_1_cf_city", cl != null ? cl : "");
        }

        // Speeds and latency are stored as strings from String.valueOf. The timestamp is the one
        // taken at entry, so it matches the status time.
        mmkv.encodeSettings("speed_test_download", String.valueOf(service.downloadSpeed));
        mmkv.encodeSettings("speed_test_upload", String.valueOf(service.uploadSpeed));
        mmkv.encodeSettings("speed_test_latency", String.valueOf(service.latency));
        mmkv.encodeSettings("speed_test_time", String.valueOf(timestamp));
        mmkv.encodeSettings("speed_test_protocol", service.protocol);
        mmkv.encodeSettings("speed_test_cf_code", service.cfCode);
        mmkv.encodeSettings("speed_test_cf_city", service.cfLocation);

        String raw = mmkv.getSelectServer();
        String selected = raw != null ? raw : "";
        // Status is written only when a server is selected, keyed by that server's name.
        if (selected.length() != 0) {
            String status = "medium";
            // The larger speed decides the status. Download 3.5 with upload 4.2 gives a max of
            // 4.2, which is "good". Download 3.9 with upload 2.0 gives a max of 3.9, which stays
            // "medium".
            if (service.downloadSpeed <= 0 && service.uploadSpeed <= 0)
                status = "none";
            else if (Math.max(service.downloadSpeed, service.uploadSpeed) >= 4.0)
                status = "good";
            mmkv.encodeSettings("speed_status_" + selected, status);
            mmkv.encodeSettings("speed_status_time_" + selected, String.valueOf(timestamp));
        }
    }

    /**
     * Reports the given progress by switching to the holder's dispatcher.
     */
    public static final Object postProgress(SpeedTestService service, int progress, Continuation<? super Unit> continuation) {
        // Returns COROUTINE_SUSPENDED unchanged so the caller suspends; any other result becomes
        // Unit.
        Object result = SpeedTestCoroutineKt.runSpeedTest(service, progress, continuation);
        if (result == CoroutineSingletons.COROUTINE_SUSPENDED)
            return result;
        return Unit.INSTANCE;
    }

    // ── Notification ────────────────────────────────────────────────────────

    public Notification buildNotification(int progress) {
        // Tapping the notification reopens SimpleConnectActivity. SINGLE_TOP reuses the instance
        // already on top, and the extra asks it to show the speed test.
        Intent intent = new Intent(this, SimpleConnectActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        intent.putExtra("open_speed_test", true);

        // FLAG_IMMUTABLE is required on API 31 and later. FLAG_UPDATE_CURRENT refreshes the extras
        // of an existing pending intent with request code 0.
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getString(R.string.speed_test_running));
        // The progress value is formatted into the testing_speed string.
        builder.setContentText(getString(R.string.testing_speed, progress));
        builder.setSmallIcon(R.drawable.ic_speed);
        builder.setOngoing(true);
        // Shows a determinate bar whose maximum is 100, so progress is a percentage.
        builder.setProgress(100, progress, false);
        builder.setContentIntent(pi);
        // -1 is PRIORITY_LOW, which matches the channel's low importance on releases before
        // channels existed.
        builder.setPriority(-1);

        Notification notif = builder.build();
        return notif;
    }
}
