/*
 * Ties a screen receiver and a handler to one capture activity so that both can be torn down
 * together by release.
 */
package app.core;

import android.os.Handler;

import com.journeyapps.barcodescanner.CaptureActivity;

public final class CaptureReceiverController {
    public final CaptureActivity activity;
    public final Handler handler;
    public boolean paused;
    public boolean registered = false;
    public final ScreenReceiver receiver;
    public final ScanCallback callback;

    public CaptureReceiverController(CaptureActivity captureActivity, ScanCallback scanCallback) {
        this.activity = captureActivity;
        this.callback = scanCallback;
        this.receiver = new ScreenReceiver(this, 1);
        this.handler = new Handler();
    }

    public final void release() {
        // A null token removes every pending callback and message posted to this handler.
        this.handler.removeCallbacksAndMessages(null);
        if (this.registered) {
            this.activity.unregisterReceiver(this.receiver);
            // Clearing the flag makes a second release skip unregisterReceiver, which throws for a
            // receiver that is not registered.
            this.registered = false;
        }
    }
}
