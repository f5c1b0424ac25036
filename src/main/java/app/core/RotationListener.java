/*
 * Watches device orientation and, when the display rotation actually changes, schedules a delayed
 * callback on the barcode view's handler. The tracker owns the window manager, the callback and
 * the last rotation this listener compares against.
 */
package app.core;

import android.content.Context;
import android.view.OrientationEventListener;
import android.view.WindowManager;

import com.journeyapps.barcodescanner.BarcodeView;

public final class RotationListener extends OrientationEventListener {
    public final RotationTracker owner;

    public RotationListener(RotationTracker owner, Context context) {
        super(context, 3);
        this.owner = owner;
    }

    @Override
    public final void onOrientationChanged(int orientation) {
        RotationTracker tracker = this.owner;
        WindowManager windowManager = (WindowManager) tracker.windowManager;
        ImagePlane plane = (ImagePlane) tracker.callback;
        // Both references must be set; until the tracker has them, orientation events are ignored.
        if (windowManager != null && plane != null) {
            int rotation = windowManager.getDefaultDisplay().getRotation();
            // Orientation events arrive often, so only a new rotation value updates lastRotation
            // and posts the callback, 250 ms later.
            if (rotation != tracker.lastRotation) {
                tracker.lastRotation = rotation;
                ((BarcodeView) plane.source).stateHandler.postDelayed(new DelayedCallback(plane, 11), 250L);
            }
        }
    }
}
