/*
 * Smooth scroller with two behaviors fixed by the constructor used. The carousel form (mode 0)
 * reports zero distance to make a view visible and returns no scroll vector, while keeping the
 * base speed. The slowed form (mode 1) keeps the base distances and vector but derives its speed
 * per pixel from screen density.
 */
package app.core;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.material.carousel.CarouselLayoutManager;

public final class CarouselSnapScroller extends BaseSmoothScroller {
    // 0: carousel scroller, 1: slowed-down scroller
    public final int mode;

    public CarouselSnapScroller(Context context) {
        super(context);
        this.mode = 1;
    }

    /**
     * The layout manager argument is not stored; only mode 0 is recorded.
     */
    public CarouselSnapScroller(CarouselLayoutManager manager, Context context) {
        super(context);
        this.mode = 0;
    }

    @Override
    public int dxToMakeVisible(View view, int i) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.dxToMakeVisible(view, i);
        }
    }

    @Override
    public int dyToMakeVisible(View view, int i) {
        switch (this.mode) {
            case 0:
                return 0;
            default:
                return super.dyToMakeVisible(view, i);
        }
    }

    @Override
    public float speedPerPixel(DisplayMetrics displayMetrics) {
        switch (this.mode) {
            case 1:
                // Example: at 400 dpi this yields 0.25 per pixel, so denser screens get a
                // proportionally smaller per-pixel value.
                return 100.0f / ((float) displayMetrics.densityDpi);
            default:
                return super.speedPerPixel(displayMetrics);
        }
    }

    @Override
    public PointF scrollVectorForPosition(int i) {
        switch (this.mode) {
            case 0:
                // Mode 0 supplies no direction vector; other modes defer to the base class.
                return null;
            default:
                return super.scrollVectorForPosition(i);
        }
    }
}
