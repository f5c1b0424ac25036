/*
 * Base for components attached to a service holder that are meant to be initialized once.
 * Construction increments the holder's active count. initialize calls the subclass hook, and only
 * when the hook returns false does it increment the holder's pending count and mark this instance
 * initialized, after which checkInitialized stops throwing.
 */
package app.core;

public abstract class InitializableComponent extends Target {
    public boolean initialized;

    public abstract boolean onInitialize();

    public InitializableComponent(ServiceHolder holder) {
        super(holder);
        ((ServiceHolder) this.target).activeCount++;
    }

    public final void checkInitialized() {
        if (!this.initialized) {
            throw new IllegalStateException("Not initialized");
        }
    }

    /**
     * A call after a successful one throws. If the hook returned true, the flag stays false and
     * initialize may be called again.
     */
    public final void initialize() {
        if (this.initialized) {
            throw new IllegalStateException("Can't initialize twice");
        }
        if (!onInitialize()) {
            ((ServiceHolder) this.target).pendingCount.incrementAndGet();
            this.initialized = true;
        }
    }
}
