package app.core

import android.app.Activity
import android.app.Application
import android.os.Bundle

import com.dalrinia.vpn.AngApplication
import com.dalrinia.vpn.handler.Asmo360AnalyticsApi
import com.dalrinia.vpn.handler.EntryPreProbe
import com.dalrinia.vpn.handler.PushAckQueue
import com.dalrinia.vpn.handler.TelemetryQueue
import com.dalrinia.vpn.handler.TrafficLedgerReporter
import com.dalrinia.vpn.handler.VpnNetLists
import com.dalrinia.vpn.subscription.SubscriptionManager

import java.lang.ref.WeakReference

import kotlinx.coroutines.launch

/**
 * Counts started activities to detect when the app moves between foreground and background.
 */
class ActivityTracker(val application: AngApplication) : Application.ActivityLifecycleCallbacks {
    var startedCount = 0

    override fun onActivityStarted(activity: Activity) {
        val ctx = application
        val scope = ctx.scope
        // Zero before the increment means nothing was visible, so this block runs once per return
        // to the foreground.
        if (startedCount == 0) {
            // App came to foreground.
            EntryPreProbe.schedule(ctx, "foreground")
            VpnNetLists.onForeground(ctx)

            // Launched on the application scope so they are not tied to this activity.
            for (variant in 0..5) scope.launch { AppStartupTasks(ctx, variant)(this) }
            scope.launch { ConfigRefreshJob(2)(this) }

            val api = Asmo360AnalyticsApi
            api.reportInteraction("app_opened")
            api.reportVpnPermissionState(ctx)
            // Report traffic for closed days.
            TrafficLedgerReporter.reportClosedDays()
            // Telemetry queue: pull events stranded in the daemon queue, then send the whole batch.
            TelemetryQueue.adoptOrphanedDaemonQueue()
            // Orphaned daemon events are adopted first so they go out in this same drain.
            TelemetryQueue.drainAsync()
            PushAckQueue.drainAsync()

            // Resume payment polling if a payment is pending; failures are ignored.
            try {
                // Throwable is caught so a failure here cannot break the activity start.
                SubscriptionManager.getInstance(ctx).resumePaymentPollingIfPending()
            } catch (e: Throwable) { }
        }
        startedCount++
    }

    override fun onActivityResumed(activity: Activity) {
        // Held weakly so the tracker does not keep a finished activity alive.
        AngApplication.instanceRef = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        // Forget the activity only if it is still the tracked one.
        if (AngApplication.instanceRef?.get() === activity) {
            AngApplication.instanceRef = null
        }
    }

    override fun onActivityStopped(activity: Activity) {
        // The guard keeps the count from going negative on a stop without a counted start.
        if (startedCount > 0) startedCount--
        if (startedCount == 0) {
            // Last started activity stopped: the session ends.
            Asmo360AnalyticsApi.reportInteractionWithNet(
                application.applicationContext, "session_end",
                detail = activity::class.java.simpleName
            )
        }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityDestroyed(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
}
