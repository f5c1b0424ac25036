package app.core;

/**
 * Wraps a {@link Timeout} and reports {@link TimeoutResult#TIMED_OUT} once the elapsed time
 * reaches the timeout less the time the delegate's result reports as spent.
 */
public final class TimeoutDecorator implements Timeout {
    public final Timeout delegate;
    public final long timeoutMillis;

    public TimeoutDecorator(long timeoutMillis, Timeout delegate) {
        Checks.checkArgument(timeoutMillis >= 0, "Timeout must be non-negative.");
        this.timeoutMillis = timeoutMillis;
        this.delegate = delegate;
    }

    @Override
    public final long getTimeoutMillis() {
        return timeoutMillis;
    }

    @Override
    public final TimeoutResult intercept(KClasspathScanner scanner) {
        TimeoutResult result = this.delegate.intercept(scanner);
        long timeout = this.timeoutMillis;
        // Negative timeouts are rejected at construction, so only 0 disables the check. Example:
        // with timeout 1000 and spentMs 300, the result becomes TIMED_OUT once elapsedMs reaches
        // 700.
        return (timeout <= 0 || scanner.elapsedMs < timeout - result.spentMs) ? result : TimeoutResult.TIMED_OUT;
    }
}
