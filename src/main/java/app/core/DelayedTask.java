/*
 * Runnable whose mode picks the work: mode 0 passes the argument to a TimedListener, and any other
 * mode records it on the owner's service tracker and clears the scheduled reference.
 */
package app.core;

public final class DelayedTask implements Runnable {
    public final int mode;
    public final long argument;
    public final Target target;

    /**
     * The target must be a TimedListener for mode 0 and a TimerOwner otherwise, or run throws
     * ClassCastException.
     */
    public DelayedTask(Target target, long j, int i) {
        this.mode = i;
        this.argument = j;
        this.target = target;
    }

    @Override // java.lang.Runnable
    public final void run() {
        switch (mode) {
            case 0:
                ((TimedListener) this.target).onDelayElapsed(this.argument);
                break;
            default:
                ((ServiceHolder) ((TimerOwner) this.target).service).getTracker().record(this.argument);
                ((TimerOwner) this.target).scheduled = null;
                break;
        }
    }
}
