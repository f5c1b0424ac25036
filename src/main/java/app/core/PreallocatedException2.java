package app.core;

public final class PreallocatedException2 extends CachedException {
    public static final PreallocatedException2 INSTANCE;

    static {
        // The shared instance carries an empty stack trace, so throwing it costs no trace capture.
        PreallocatedException2 prealloc = new PreallocatedException2();
        INSTANCE = prealloc;
        prealloc.setStackTrace(CachedException.EMPTY_TRACE);
    }

    public PreallocatedException2() {
    }

    /**
     * Returns a new exception when stack traces are captured, otherwise the shared instance.
     */
    public static PreallocatedException2 getInstance() {
        return CachedException.captureStackTrace ? new PreallocatedException2() : INSTANCE;
    }
}
