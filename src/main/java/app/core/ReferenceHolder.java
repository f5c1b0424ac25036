/*
 * Provides one process-wide atomic reference slot, initially null, shared through a static field.
 */
package app.core;

import java.util.concurrent.atomic.AtomicReference;

public abstract class ReferenceHolder {
    public static final AtomicReference REFERENCE = new AtomicReference((Object) null);
}
