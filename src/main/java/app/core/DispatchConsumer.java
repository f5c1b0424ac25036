/*
 * One consumer class whose behaviour depends on kind; each kind casts the target and the accepted
 * value to different types. Kind 0 only checks that it runs on the main thread. Kind 1 turns a
 * reported rotation into a relative angle for each receiver and posts it to the main thread. Kind
 * 2 logs and calls an optional callback, kind 3 completes a result, and any other kind hands the
 * info to a consumer.
 */
package app.core;

import java.util.Map;
import java.util.Set;

public final class DispatchConsumer implements ValueConsumer {
    public final int kind;
    public final Object target;

    public DispatchConsumer(Object obj, int i) {
        this.kind = i;
        this.target = obj;
    }

    @Override // app.core.ValueConsumer
    public final void accept(Object obj) {
        switch (this.kind) {
            case 0:
                SurfaceRequestHandle request = (SurfaceRequestHandle) this.target;
                ProvideResult provideResult = (ProvideResult) obj;
                request.getClass();
                ConfigBase.assertMainThread();
                return;
            case 1:
                TransformInfo info = (TransformInfo) obj;
                for (Map.Entry entry : (Set<Map.Entry>) ((Map) this.target).entrySet()) {
                    // The relative angle is the reported rotation minus the entry's degrees,
                    // negated when mirrored, then normalized. Example: rotation 90, degrees 270,
                    // mirrored: 90 - 270 = -180, negated to 180.
                    int i = info.rotation - ((RotationSource) entry.getKey()).degrees;
                    if (((RotationSource) entry.getKey()).mirrored) {
                        i = -i;
                    }
                    int i2 = AngleUtils.normalize(i);
                    RotationReceiver receiver = (RotationReceiver) entry.getValue();
                    receiver.getClass();
                    // Each receiver's update is posted to the main thread instead of being
                    // delivered on the calling thread.
                    ConfigBase.runOnMainThread(new DeviceLimitDialogRunnable(receiver, i2, -1, 3));
                }
                return;
            case 2:
                DoneCallback callback = (DoneCallback) this.target;
                SurfaceOutcome outcome = (SurfaceOutcome) obj;
                ForegroundServiceHelper.log("SurfaceViewImpl");
                // A null callback is allowed; then only the log line runs.
                if (callback != null) {
                    callback.onDone();
                    return;
                }
                return;
            case 3:
                ((CompletableResult) this.target).complete((SurfaceOutcome) obj);
                return;
            default:
                InfoConsumer consumer = (FlowCollector2) this.target;
                StreamInfo streamInfo = (StreamInfo) obj;
                // A null info fails here, before it reaches the consumer.
                KotlinSupport.checkNotNullExpressionValue(streamInfo, "info");
                consumer.onInfo(streamInfo);
                return;
        }
    }
}
