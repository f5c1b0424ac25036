/*
 * When stack traces are disabled, create returns one shared instance with an empty stack trace
 * instead of a new exception.
 */
package app.core;

public final class PreallocatedException extends CachedException {
    public static final PreallocatedException PREALLOCATED = new PreallocatedException();

    static {
        PREALLOCATED.setStackTrace(CachedException.EMPTY_STACK_TRACE);
    }

    public static PreallocatedException create() {
        return CachedException.STACK_TRACES_ENABLED ? new PreallocatedException() : PREALLOCATED;
    }
}
