/*
 * Memoizing provider that calls its delegate at most once and returns the cached result
 * afterwards. scoped wraps a delegate unless it is already a ScopedProvider. get uses
 * double-checked locking, with the UNINITIALIZED sentinel marking a value not yet computed.
 */
package app.core;

public final class ScopedProvider implements LazyProvider {
    /**
     * A sentinel distinct from every real value, so a delegate that returns null is still cached.
     */
    public static final Object UNINITIALIZED = new Object();
    public volatile Provider2 delegate;
    public volatile Object instance;

    public static LazyProvider scoped(Provider2 provider) {
        if ((Object) provider instanceof ScopedProvider) {
            return (LazyProvider) provider;
        }
        ScopedProvider scoped = new ScopedProvider();
        scoped.instance = UNINITIALIZED;
        scoped.delegate = provider;
        return scoped;
    }

    @Override
    public final Object get() {
        Object result = this.instance;
        Object result2 = UNINITIALIZED;
        if (result == result2) {
            synchronized (this) {
                result = this.instance;
                if (result == result2) {
                    result = this.delegate.get();
                    Object currentValue = this.instance;
                    // If the delegate re-entered get and stored a different value, the cycle is
                    // reported as an error instead of one value being kept silently.
                    if (currentValue != result2 && currentValue != result) {
                        String msg = "Scoped provider was invoked recursively returning different results: " + currentValue + " & " + result + ". This is likely due to a circular dependency.";
                        throw new IllegalStateException(msg);
                    }
                    this.instance = result;
                    // Dropping the delegate after caching lets it be garbage collected. Later
                    // calls never reach it.
                    this.delegate = null;
                }
            }
        }
        return result;
    }
}
