/*
 * Forwards camera availability events from the system CameraManager to a TaskExecutor so they are
 * handled off the callback thread, until close() is called. Each callback checks the closed flag
 * under the shared lock before queuing a task. As a result, no new task is queued once close()
 * returns, though tasks already queued still run.
 */
package app.core;

import android.hardware.camera2.CameraManager;

public final class CameraAvailabilityListener extends CameraManager.AvailabilityCallback
{
    public final CameraCallback callback;
    public boolean closed;
    public final TaskExecutor executor;
    public final Object lock;
    
    public CameraAvailabilityListener(final TaskExecutor executor, final CameraCallback callback) {
        this.lock = new Object();
        this.closed = false;
        this.executor = executor;
        this.callback = callback;
    }
    
    public void close() {
        synchronized (this.lock) {
            this.closed = true;
        }
    }
    
    @Override
    public void onCameraAccessPrioritiesChanged() {
        synchronized (this.lock) {
            if (!this.closed) {
                this.executor.execute(new ActionRunnable(this, 10));
            }
        }
    }
    
    @Override
    public void onCameraAvailable(final String cameraId) {
        synchronized (this.lock) {
            if (!this.closed) {
                // Mode 0 marks a camera becoming available; the unavailable callback passes 1 with
                // the same camera id.
                this.executor.execute(new CameraAvailabilityTask(this, cameraId, 0));
            }
        }
    }
    
    @Override
    public void onCameraUnavailable(final String cameraId) {
        synchronized (this.lock) {
            if (!this.closed) {
                this.executor.execute(new CameraAvailabilityTask(this, cameraId, 1));
            }
        }
    }
}
