/*
 * Posts one runnable, owned by this instance, to the main-thread handler after a delay, and
 * records when it was scheduled. All instances share one lazily created MainHandler through a
 * static field. schedule always cancels any pending post first, so a new call replaces the earlier
 * one. Subclasses supply the work in runTask.
 */
package app.core;

import android.os.Handler;

public abstract class DelayedHandlerTask {
    public static volatile MainHandler handler;
    public final AppMeasurementHost owner;
    public final DelayedRunnable scheduledRunnable;
    public volatile long lastScheduledTime;

    public DelayedHandlerTask(AppMeasurementHost appMeasurementHost) {
        DeviceIds.checkNotNull(appMeasurementHost);
        this.owner = appMeasurementHost;
        this.scheduledRunnable = new DelayedRunnable(10, this, appMeasurementHost, false);
    }

    public final Handler getHandler() {
        if (handler != null) {
            return handler;
        }
        MainHandler mainHandler;
        // Double-checked locking: the volatile field lets the first check skip the lock, and the
        // second check inside the lock keeps two threads from each creating a handler.
        synchronized (DelayedHandlerTask.class) {
            if (handler == null) {
                handler = new MainHandler(this.owner.getContext().getMainLooper(), 2);
            }
            mainHandler = handler;
        }

        return mainHandler;
    }

    public final void cancel() {
        this.lastScheduledTime = 0;
        getHandler().removeCallbacks(this.scheduledRunnable);
    }

    public final void schedule(long j) {
        cancel();
        // A negative delay only cancels and schedules nothing.
        if (j >= 0) {
            this.owner.getClock().getClass();
            this.lastScheduledTime = System.currentTimeMillis();
            // postDelayed returns false when the post was not queued; this is only logged, and
            // lastScheduledTime stays set.
            if (!getHandler().postDelayed(this.scheduledRunnable, j)) {
                this.owner.getLog().warning.log(Long.valueOf(j), "Failed to schedule delayed post. time");
            }
        }
    }

    public abstract void runTask();
}
