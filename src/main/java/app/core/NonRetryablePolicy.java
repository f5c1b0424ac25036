/*
 * Retry policy that declines to retry for any thrown error.
 */
package app.core;

public final class NonRetryablePolicy extends RetryPolicy {
    @Override
    public final boolean shouldRetry(Throwable e) {
        return false;
    }
}
