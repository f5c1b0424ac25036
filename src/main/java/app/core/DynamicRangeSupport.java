/*
 * Dynamic-range resolver that reports the standard range as the only one: it has no camera
 * profiles, and every query returns the singleton standard set. INSTANCE exposes one wrapped
 * shared instance.
 */
package app.core;

import android.hardware.camera2.params.DynamicRangeProfiles;

import java.util.Collections;
import java.util.Set;

public final class DynamicRangeSupport implements DynamicRangeResolver {
    public static final DynamicRangeResolverWrapper INSTANCE = new DynamicRangeResolverWrapper(new DynamicRangeSupport());
    public static final Set SUPPORTED_RANGES = Collections.singleton(DynamicRangeSpec.STANDARD);

    @Override // app.core.DynamicRangeResolver
    public final DynamicRangeProfiles getProfiles() {
        return null;
    }

    @Override // app.core.DynamicRangeResolver
    public final Set getAllRanges() {
        return SUPPORTED_RANGES;
    }

    @Override // app.core.DynamicRangeResolver
    public final Set getCompatibleRanges(DynamicRangeSpec range) {
        // Any other range, or null, fails this check before the set is returned.
        Checks.checkArgument(DynamicRangeSpec.STANDARD.equals(range), "DynamicRange is not supported: " + range);
        return SUPPORTED_RANGES;
    }
}
