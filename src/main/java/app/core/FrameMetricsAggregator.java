/*
 * Collects frame metrics for registered activities into nine SparseIntArray slots, fed by a
 * FrameMetricsRecorder listener that runs on a background handler thread. Activities are
 * registered with addActivity and unregistered with removeActivity, and are tracked through weak
 * references. takeMetrics hands out the collected arrays and swaps in a fresh set. The handler
 * thread and its Handler are static, so they are created once and shared by every instance in the
 * process.
 */
package app.core;

import android.app.Activity;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.SparseIntArray;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Iterator;

public final class FrameMetricsAggregator extends FrameMetricsBase {

    @Override
    public final void addActivity(Activity activity) {
        // Lazily starts the shared background thread on the first registration; later calls reuse
        // it and it is never stopped here.
        if (sHandlerThread == null) {
            HandlerThread handlerThread = new HandlerThread("FrameMetricsAggregator");
            sHandlerThread = handlerThread;
            handlerThread.start();
            sHandler = new Handler(sHandlerThread.getLooper());
        }
        // A slot is allocated only if it is still null and its bit is set in trackedMask. With
        // trackedMask 1, index 0 matches because 1 << 0 = 1, while index 3 does not because 1 << 3
        // = 8.
        for (int i = 0; i <= 8; i++) {
            SparseIntArray[] sparseIntArrayArr = this.metrics;
            if (sparseIntArrayArr[i] == null && (this.trackedMask & (1 << i)) != 0) {
                sparseIntArrayArr[i] = new SparseIntArray();
            }
        }
        // Frame callbacks are delivered on the background handler, not on the UI thread.
        activity.getWindow().addOnFrameMetricsAvailableListener(this.frameListener, sHandler);
        ArrayList arrayList = this.activities;
        arrayList.add(new WeakReference(activity));
    }

    @Override
    public final SparseIntArray[] getMetrics() {
        return this.metrics;
    }

    @Override
    public final SparseIntArray[] removeActivity(Activity activity) {
        ArrayList arrayList = this.activities;
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            WeakReference weakReference = (WeakReference) it.next();
            // Compares by identity and removes only the first match; entries whose referents have
            // been cleared stay in the list.
            if (weakReference.get() == activity) {
                arrayList.remove(weakReference);
                break;
            }
        }
        // The listener is removed even if the activity was not in the list, and the metrics are
        // returned without being reset.
        activity.getWindow().removeOnFrameMetricsAvailableListener(this.frameListener);
        return this.metrics;
    }

    @Override
    public final SparseIntArray[] takeMetrics() {
        SparseIntArray[] sparseIntArrayArr = this.metrics;
        // The new array starts with all nine slots null; only addActivity allocates slots, so they
        // stay null until the next registration.
        this.metrics = new SparseIntArray[9];
        return sparseIntArrayArr;
    }

    public FrameMetricsAggregator() {
        super(20);
        this.trackedMask = 1;
    }

    /**
     * Static, so shared by all instances; assigned once by the first addActivity call.
     */
    public static Handler sHandler = null;
    public static HandlerThread sHandlerThread = null;
    public final ArrayList activities = new ArrayList();
    public final FrameMetricsRecorder frameListener = new FrameMetricsRecorder(this);
    public SparseIntArray[] metrics = new SparseIntArray[9];
    public final int trackedMask;
}
