/*
 * Three short coroutine bodies tied to a speed-test service, chosen by kind. Kinds 0 and 2 clear
 * the static running flag, leave foreground state and stop the service. Kind 1 finishes a
 * completed test: it posts a summary notification that reopens the main activity, broadcasts the
 * results to this app only, logs an analytics event, and then clears the flag and stops the
 * service. No body suspends, so invoke runs each one to the end and returns Unit.
 */
package app.core;

import kotlin.coroutines.Continuation;
import kotlinx.coroutines.CoroutineScope;
import kotlin.coroutines.intrinsics.CoroutineSingletons;
import kotlin.jvm.functions.Function2;
import kotlin.Unit;
import kotlin.ResultKt;
import kotlin.coroutines.jvm.internal.SuspendLambda;
import kotlin.jvm.internal.Intrinsics;
import androidx.core.app.NotificationCompat;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;

import com.dalrinia.vpn.service.SpeedTestService;
import com.dalrinia.vpn.site.R;
import com.dalrinia.vpn.ui.SimpleConnectActivity;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.analytics.ktx.ParametersBuilder;

import java.util.Arrays;

public final class SpeedTestNotifier extends SuspendLambda implements Function2<Object, Object, Object> {
    public final int kind;
    public final SpeedTestService service;

    public SpeedTestNotifier(int i, Continuation continuation2, SpeedTestService speedTestService) {
        // Arity 2 matches the (scope, continuation) shape of invoke.
        super(2, continuation2);
        this.kind = i;
        this.service = speedTestService;
    }

    @Override // app.core.CoroutineLambda
    public final Continuation create(Object obj, Continuation continuation2) {
        switch (this.kind) {
            case 0:
                return new SpeedTestNotifier(0, continuation2, this.service);
            case 1:
                return new SpeedTestNotifier(1, continuation2, this.service);
            default:
                return new SpeedTestNotifier(2, continuation2, this.service);
        }
    }

    @Override // app.core.SuspendFunction2
    public final Object invoke(Object obj, Object obj2) {
        switch (this.kind) {
            case 0:
                // The value returned by invokeSuspend is ignored and Unit is always returned.
                SpeedTestNotifier speedTestNotifier = (SpeedTestNotifier) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit = Unit.INSTANCE;
                speedTestNotifier.invokeSuspend(unit);
                return unit;
            case 1:
                SpeedTestNotifier speedTestNotifier2 = (SpeedTestNotifier) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit2 = Unit.INSTANCE;
                speedTestNotifier2.invokeSuspend(unit2);
                return unit2;
            default:
                SpeedTestNotifier speedTestNotifier3 = (SpeedTestNotifier) create((CoroutineScope) obj, (Continuation) obj2);
                Unit unit3 = Unit.INSTANCE;
                speedTestNotifier3.invokeSuspend(unit3);
                return unit3;
        }
    }

    @Override // app.core.CoroutineLambda
    public final Object invokeSuspend(Object obj) {
        int i;
        switch (this.kind) {
            case 0:
                CoroutineSingletons coroutineSingletons = CoroutineSingletons.COROUTINE_SUSPENDED;
                // If the coroutine was resumed with a failure, it is rethrown before any work is
                // done.
                ResultKt.throwOnFailure(obj);
                SpeedTestService.running = false;
                SpeedTestService speedTestService = this.service;
                // Flag 1 is STOP_FOREGROUND_REMOVE, which also removes the foreground
                // notification.
                speedTestService.stopForeground(1);
                speedTestService.stopSelf();
                return Unit.INSTANCE;
            case 1:
                CoroutineSingletons coroutineSingletons2 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                // The speeds and latency are read once here for the notification; the broadcast
                // and the analytics event below read the same fields again.
                NotificationManager notificationManager = this.service.getSystemService(NotificationManager.class);
                SpeedTestService speedTestService2 = this.service;
                double d = speedTestService2.downloadSpeed;
                double d2 = speedTestService2.uploadSpeed;
                long j = speedTestService2.latency;
                Intent intent = new Intent(speedTestService2, SimpleConnectActivity.class);
                // With SINGLE_TOP, an activity already on top gets the extra through onNewIntent
                // instead of a new copy being started.
                intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                intent.putExtra("open_speed_test", true);
                // Request code 0 with UPDATE_CURRENT means each new posting replaces the extras of
                // an earlier matching PendingIntent.
                PendingIntent activity = PendingIntent.getActivity(speedTestService2, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Formatted in the default locale with one decimal: 12.345 becomes "12.3 Mbps",
                // and some locales use a comma.
                String downloadText = String.format("%.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(d)}, 1));
                String uploadText = String.format("%.1f Mbps", Arrays.copyOf(new Object[]{Double.valueOf(d2)}, 1));
                // Latency of 0 or less is shown as "---" instead of "0ms".
                String pingText = j > 0 ? j + "ms" : "---";
                StringBuilder sb2 = new StringBuilder("Download: ");
                sb2.append(downloadText);
                sb2.append(" | Upload: ");
                sb2.append(uploadText);
                sb2.append(" | Ping: ");
                sb2.append(pingText);
                String summary = sb2.toString();
                // Good when either direction reaches 4.0 Mbps; none when neither is above 0;
                // otherwise medium. The negated checks also put NaN speeds in none. Example: 3.2
                // down and 0.0 up give medium, while 0.0 and 0.0 give none.
                if (d >= 4.0d || d2 >= 4.0d) {
                    i = R.string.speed_good;
                } else if (!(d > 0.0d) && !(d2 > 0.0d)) {
                    i = R.string.speed_none;
                } else {
                    i = R.string.speed_medium;
                }
                String string2 = speedTestService2.getString(i);
                Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(speedTestService2, "speed_test_channel");
                notificationBuilder.setContentTitle(string2 + " - " + speedTestService2.protocol);
                notificationBuilder.setContentText(summary);
                NotificationCompat.BigTextStyle textStyle = new NotificationCompat.BigTextStyle();
                textStyle.bigText(summary);
                notificationBuilder.setStyle(textStyle);
                notificationBuilder.setSmallIcon(R.drawable.ic_speed);
                // Not ongoing and auto-cancel: the user can swipe it away, and tapping it opens
                // the activity and removes it.
                notificationBuilder.setOngoing(false);
                notificationBuilder.setAutoCancel(true);
                notificationBuilder.setContentIntent(activity);
                notificationBuilder.setPriority(0);
                Notification notification = notificationBuilder.build();
                Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
                // The fixed id 1003 makes a newer result replace the previous one instead of
                // stacking.
                notificationManager.notify(1003, notification);
                speedTestService2.stopForeground(1);
                Intent intent2 = new Intent("com.dalrinia.vpn.SPEED_TEST_COMPLETE");
                // setPackage limits delivery to receivers inside this app.
                intent2.setPackage(speedTestService2.getPackageName());
                intent2.putExtra("download_speed", speedTestService2.downloadSpeed);
                intent2.putExtra("upload_speed", speedTestService2.uploadSpeed);
                intent2.putExtra("latency", speedTestService2.latency);
                speedTestService2.sendBroadcast(intent2);
                SpeedTestService speedTestService3 = this.service;
                double d3 = speedTestService3.downloadSpeed;
                double d4 = speedTestService3.uploadSpeed;
                // Latency is cut to an int for the event parameter.
                int i2 = (int) speedTestService3.latency;
                String protocol = speedTestService3.protocol;
                // A null protocol fails here, before the event is logged.
                Intrinsics.checkNotNullParameter(protocol, "protocol");
                FirebaseAnalytics analytics = AnalyticsLogger.getAnalytics();
                ParametersBuilder parametersBuilder = new ParametersBuilder();
                parametersBuilder.param("download_mbps", d3);
                parametersBuilder.param("upload_mbps", d4);
                parametersBuilder.param("ping_ms", i2);
                parametersBuilder.param("protocol", protocol);
                analytics.logEvent("speed_test", parametersBuilder.getBundle());
                // The flag is cleared only after all reporting is done, right before the service
                // stops.
                SpeedTestService.running = false;
                this.service.stopSelf();
                return Unit.INSTANCE;
            default:
                CoroutineSingletons coroutineSingletons3 = CoroutineSingletons.COROUTINE_SUSPENDED;
                ResultKt.throwOnFailure(obj);
                SpeedTestService.running = false;
                SpeedTestService speedTestService4 = this.service;
                speedTestService4.stopForeground(1);
                speedTestService4.stopSelf();
                return Unit.INSTANCE;
        }
    }
}
