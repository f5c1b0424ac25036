/*
 * Stateless g21 whose invoke returns null every time; the shared INSTANCE can be reused.
 */
package app.core;

import app.core.g21;

public final class NullSupplier implements g21 {

    public static final NullSupplier INSTANCE = new NullSupplier();

    @Override
    public final Object invoke() {
        return null;
    }
}
