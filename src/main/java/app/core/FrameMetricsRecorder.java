/*
 * Feeds per-frame timings into a FrameMetricsAggregator histogram. Each callback reads metric
 * index 8 of the frame, rounds it from nanoseconds to milliseconds and increments that millisecond
 * bucket in metrics[0]. Recording happens only when bit 1 of trackedMask is set and that first
 * SparseIntArray exists.
 */
package app.core;

import android.util.SparseIntArray;
import android.view.FrameMetrics;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

@RequiresApi(24)
public final class FrameMetricsRecorder implements Window.OnFrameMetricsAvailableListener {
   public final FrameMetricsAggregator holder;

   public FrameMetricsRecorder(FrameMetricsAggregator holder) {
      this.holder = holder;
   }

   @RequiresApi(24)
   @Override
   public final void onFrameMetricsAvailable(@NonNull Window window, @NonNull FrameMetrics frameMetrics, int droppedFrames) {
      FrameMetricsAggregator aggregator = this.holder;
      if ((aggregator.trackedMask & 1) != 0) {
         SparseIntArray counts = aggregator.metrics[0];
         long durationNanos = frameMetrics.getMetric(8);
         if (counts != null) {
            // round nanoseconds to the nearest millisecond
            int bucket = (int)((500000L + durationNanos) / 1000000L);
            // Negative durations are skipped, so they never add to any bucket.
            if (durationNanos >= 0L) {
               counts.put(bucket, counts.get(bucket) + 1);
            }
         }
      }

   }
}
