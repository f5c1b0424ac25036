/*
 * Pairs a RegionSource with a mutable Rect region that stays null until something assigns it.
 */
package app.core;

import android.graphics.PointF;
import android.graphics.Rect;

public final class ViewportRegion extends AbstractBase {
    static {
        PointF focus = new PointF(2.0f, 2.0f);
    }

    public final RegionSource source;
    public Rect region = null;

    public ViewportRegion(RegionSource source) {
        this.source = source;
    }
}
