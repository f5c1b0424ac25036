/*
 * Singleton supplier that returns the value field of a double-checked lazy holder built over a
 * SuppliedValueImpl, cast to SuppliedValue.
 */
package app.core;

public final class LazyHolder implements ValueSupplier {
    public static final LazyHolder INSTANCE = new LazyHolder();
    public final DoubleCheckedHolder lazy = new DoubleCheckedHolder(new SuppliedValueImpl());

    public LazyHolder() {
    }

    @Override // app.core.ValueSupplier
    public final Object get() {
        return (SuppliedValue) this.lazy.value;
    }
}
