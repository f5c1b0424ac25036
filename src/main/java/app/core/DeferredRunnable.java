/*
 * A Runnable that defers a call on a CallbackOwner: mode 0 runs update(false), and any other mode
 * runs finish().
 */
package app.core;

public final class DeferredRunnable implements Runnable {

    public final int mode;
    public final CallbackOwner owner;

    public DeferredRunnable(CallbackOwner owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                owner.update(false);
                return;
            default:
                owner.finish();
        }
    }
}
