/*
 * A Timeout that ignores every setting: timeout and deadlineNanoTime return this unchanged, and
 * throwIfReached never throws.
 */
package app.core;

import java.util.concurrent.TimeUnit;

public final class NoopTimeout extends Timeout {
    @Override
    public Timeout timeout(long timeout, TimeUnit unit) {
        Intrinsics.checkNotNullParameter(unit, "unit");
        return this;
    }

    @Override
    public Timeout deadlineNanoTime(long deadlineNanoTime) {
        return this;
    }

    @Override
    public void throwIfReached() {
    }
}
