/*
 * Records work progress off the calling thread: updateProgress hands an action carrying the work
 * id and the data to the background executor and returns a future for that action.
 */
package app.core;

import android.content.Context;

import androidx.work.impl.WorkDatabase;

import java.util.UUID;

public final class ProgressUpdater implements ProgressReporter {
    public static final String TAG = AnalyticsTracker.tagWithPrefix("WorkProgressUpdater");
    public final WorkDatabase workDatabase;
    public final TaskExecutor taskExecutor;

    public ProgressUpdater(WorkDatabase workDatabase, TaskExecutor taskExecutor) {
        this.workDatabase = workDatabase;
        this.taskExecutor = taskExecutor;
    }

    @Override
    public final ListenableFuture updateProgress(Context context, UUID uuid, DataConfig dataConfig) {
        // The executor is cast to TaskExecutorImpl to reach its background executor, so any other
        // TaskExecutor implementation fails here with ClassCastException.
        return FutureBuilder.launch(((TaskExecutorImpl) this.taskExecutor).backgroundExecutor, "updateProgress", new PurchaseProgressAction(this, uuid, dataConfig, 1));
    }
}
