/*
 * Shared predicate that tells whether a sidecar display feature has a usable bounding rectangle,
 * used through the single INSTANCE with arity 1.
 */
package app.core;

import androidx.window.sidecar.SidecarDisplayFeature;

public final class FeatureRectFilter extends ArgumentFunction implements Function1
{
    public static final FeatureRectFilter INSTANCE;
    
    static {
        INSTANCE = new FeatureRectFilter(1);
    }
    
    public FeatureRectFilter(final int arity) {
        super(arity);
    }
    
    @Override
    public final Object invoke(final Object o) {
        return invoke((SidecarDisplayFeature)o);
    }
    
    public final Boolean invoke(final SidecarDisplayFeature sidecarDisplayFeature) {
        Intrinsics.checkNotNullParameter((Object)sidecarDisplayFeature, "$this$require");
        boolean b = true;
        // Only a rectangle empty in both directions is rejected; a 0×100 rect still passes, as
        // does 100×0.
        if (sidecarDisplayFeature.getRect().width() == 0 && sidecarDisplayFeature.getRect().height() == 0) {
            b = false;
        }
        return b;
    }
}
