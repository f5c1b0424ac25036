package com.dalrinia.vpn.handler;

import app.core.LogHelper2;
import kotlin.text.StringsKt;
import kotlin.Triple;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dalrinia.vpn.subscription.SubscriptionManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Arms a daily alarm for the configured limit-reset time (see
 * {@link MmkvManager#limitResetLocalTime()} and {@link MmkvManager#limitResetTimeZone()})
 * so the cached "limit exhausted" state is cleared when the period rolls over.
 *
 * <p>{@code setAndAllowWhileIdle} is used so the alarm can still fire while the device
 * is in Doze, possibly deferred to the next maintenance window.
 *
 * <p>The receiver delegates to {@link SubscriptionManager#notifyLimitResetFromPush()} when
 * a {@link SubscriptionManager} instance exists, or falls back to
 * {@link MmkvManager#clearLimitExhaustedCache()}. Either way it schedules the next day's alarm.
 */
public final class MidnightLimitResetScheduler {

    /** Public action so the manifest contract stays explicit. */
    public static final String ACTION = "com.dalrinia.vpn.action.MIDNIGHT_LIMIT_RESET";

    private static final String TAG = "MidnightLimitReset";
    /**
     * Must stay fixed: together with the Intent it identifies the PendingIntent, so changing it
     * would leave an earlier alarm armed beside the new one.
     */
    private static final int REQUEST_CODE = 42352;

    public static final MidnightLimitResetScheduler INSTANCE = new MidnightLimitResetScheduler();

    private MidnightLimitResetScheduler() {
    }

    /**
     * Schedule / re-schedule the next reset. The same PendingIntent matches across
     * calls (same Intent and request code), so a previous alarm is replaced.
     */
    public void schedule(Context context) {
        // When the service is missing or is not an AlarmManager, nothing is scheduled and no error
        // is reported.
        Object systemService = context.getSystemService(Context.ALARM_SERVICE);
        AlarmManager am = systemService instanceof AlarmManager ? (AlarmManager) systemService : null;
        if (am == null) return;

        Intent intent = new Intent(context, Receiver.class);
        intent.setAction(ACTION);
        // FLAG_IMMUTABLE is required on recent Android versions when creating a PendingIntent.
        // FLAG_UPDATE_CURRENT keeps the single matching PendingIntent and refreshes its extras.
        PendingIntent pi = PendingIntent.getBroadcast(
                context, REQUEST_CODE, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        long triggerAt = nextYerevanMidnightMillis();
        try {
            // The alarm is inexact, so the broadcast may arrive after triggerAt, especially under
            // Doze.
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, triggerAt, pi);
            new Date(triggerAt).toString();
        } catch (SecurityException se) {
                LogHelper2.logWarning("AlarmManager scheduling rejected: ", se.getMessage(), TAG);
        }
    }

    /**
     * Returns epoch millis of the next occurrence of {@link MmkvManager#limitResetLocalTime()}
     * (hour, minute, second) in the configured reset time zone.
     */
    private long nextYerevanMidnightMillis() {
        // The values are applied with Calendar.set, so an out-of-range value rolls into the
        // neighbouring unit instead of failing.
        Triple<Integer, Integer, Integer> hms = MmkvManager.INSTANCE.limitResetLocalTime();
        int hour   = hms.getFirst();
        int minute = hms.getSecond();
        int second = hms.getThird();
        TimeZone tz = resetTz();
        // The result is today's reset time in tz if still ahead, else tomorrow's. With a reset of 00:00:00,
        // it is 30 minutes ahead at 23:30 local time and about 23 h 50 min ahead at 00:10.
        Calendar cal = Calendar.getInstance(tz);
        long nowMillis = cal.getTimeInMillis();
        // Compute the next "limitResetLocalTime" in the configured TZ; the calendar
        // carries the TZ, so getTimeInMillis() yields the matching instant.
        cal.set(Calendar.HOUR_OF_DAY, hour);
        cal.set(Calendar.MINUTE, minute);
        cal.set(Calendar.SECOND, second);
        cal.set(Calendar.MILLISECOND, 0);
        if (cal.getTimeInMillis() <= nowMillis) cal.add(Calendar.DAY_OF_YEAR, 1);
        return cal.getTimeInMillis();
    }

    /**
     * Any exception is logged and swallowed, so app start never fails here.
     */
    public void checkRolloverOnAppStart() {
        try {
            if (MmkvManager.INSTANCE.isLimitExhaustedCached()) {
                return; // already cached
            }
            // Locale.US keeps the digits ASCII. The stored date is compared as a string, so it
            // must use this same yyyy-MM-dd form in the reset zone.
            SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd",
                    Locale.US);
            fmt.setTimeZone(resetTz());
            String today = fmt.format(new java.util.Date());
            String cachedDate = MmkvManager.INSTANCE.limitExhaustedDateOrNull();
            // A missing or blank stored date, or one equal to today, leaves the cache untouched.
            // Any other stored date triggers the reset.
            if (cachedDate == null || StringsKt.isBlank(cachedDate) || cachedDate.equals(today)) return;
            // This is the same reset path the Receiver takes.
            com.dalrinia.vpn.subscription.SubscriptionManager mgr = com.dalrinia.vpn.subscription.SubscriptionManager.Companion.getInstanceOrNull();
            if (mgr != null) {
                mgr.notifyLimitResetFromPush();
            } else {
                MmkvManager.INSTANCE.clearLimitExhaustedCache();
            }
        } catch (Exception e) {
            LogHelper2.logWarning("checkRolloverOnAppStart failed: ", e.getMessage(), TAG);
        }
    }

    private TimeZone resetTz() {
        return MmkvManager.INSTANCE.limitResetTimeZone();
    }

    /**
     * Receiver delegates to the canonical reset path. Without a
     * {@link SubscriptionManager} instance it clears the MMKV cache directly.
     * Exceptions from the reset are logged; re-scheduling is the last statement so
     * the next day's alarm is set even when the cleanup fails.
     */
    public static final class Receiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A null intent or one with another action is ignored and does not re-arm the alarm.
            if (intent == null || !ACTION.equals(intent.getAction())) return;
            try {
                com.dalrinia.vpn.subscription.SubscriptionManager mgr = com.dalrinia.vpn.subscription.SubscriptionManager.Companion.getInstanceOrNull();
                if (mgr != null) {
                    mgr.notifyLimitResetFromPush();
                } else {
                    MmkvManager.INSTANCE.clearLimitExhaustedCache();
                }
            } catch (Exception e) {
                Log.e(TAG, "Failed to process midnight reset", e);
            }
            // Re-arm for the next day.
            MidnightLimitResetScheduler.INSTANCE.schedule(context);
        }
    }
}
