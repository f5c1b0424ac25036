/*
 * Holds a lazily created shared value: ServiceFactory(1) runs on the first access to lazyInstance,
 * and Kotlin's default lazy synchronizes that first creation.
 */
package app.core;

import kotlin.Lazy;
import kotlin.LazyKt;

public abstract class MirrorHttpClient {
    public static final Lazy lazyInstance = LazyKt.lazy(new ServiceFactory(1));
}
