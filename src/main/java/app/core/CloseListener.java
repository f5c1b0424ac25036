/*
 * Runs one of two close-time reactions chosen by mode: mode 0 posts work to a weakly referenced
 * executor owner, and any other mode releases one reference on a RefCountedResource and forwards
 * the result to that resource's next callback.
 */
package app.core;

import java.lang.ref.WeakReference;

public final class CloseListener implements ExceptionalCallback {
    public final int mode;
    public final Object target;

    public CloseListener(Object obj, int i) {
        this.mode = i;
        this.target = obj;
    }

    /**
     * If the owner has been garbage collected the weak reference yields null and the close is
     * dropped; otherwise a DeclineRunnable is queued on the owner's executor rather than run on
     * the caller's thread.
     */
    private final void onClose() {
        OwnerReference ownerReference = (OwnerReference) this.target;
        ExecutorOwner executorOwner = (ExecutorOwner) ((WeakReference) ownerReference.ref).get();
        if (executorOwner != null) {
            executorOwner.executor.execute(new DeclineRunnable(executorOwner, 14));
        }
    }

    @Override // app.core.ExceptionalCallback
    public final void handle(ResultHolder resultHolder) throws Exception {
        switch (this.mode) {
            case 0:
                onClose();
                return;
            default:
                RefCountedResource resource = (RefCountedResource) this.target;
                ExceptionalCallback exceptionalCallback = null;
                // Decrement, close check and the read of next share one lock; the callback runs
                // after it is released. Example: count 1 with closing set drops to 0 and closes
                // the resource.
                synchronized (resource.lock) {
                    resource.count--;
                    if (resource.closing && resource.count == 0) {
                        resource.close();
                    }
                    ExceptionalCallback exceptionalCallback2 = (ExceptionalCallback) resource.next;
                    if (exceptionalCallback2 != null) {
                        exceptionalCallback = exceptionalCallback2;
                    }
                }
                if (exceptionalCallback != null) {
                    exceptionalCallback.handle(resultHolder);
                    return;
                }
                return;
        }
    }
}
