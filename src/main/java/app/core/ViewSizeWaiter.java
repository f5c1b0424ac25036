/*
 * Pre-draw listener that, in modes 0 and 1, waits until a target's view has a usable size, hands
 * it to every waiting callback and then unregisters itself. In mode 2 it tells a CoordinatorLayout
 * its children changed. Sizers are held weakly, so once collected the listener does nothing; every
 * call returns true, never cancelling the draw.
 */
package app.core;

import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public final class ViewSizeWaiter implements ViewTreeObserver.OnPreDrawListener {
    public final int mode;
    /**
     * A WeakReference to the sizer in modes 0 and 1; a strong CoordinatorLayout reference in mode
     * 2.
     */
    public final Object target;

    public ViewSizeWaiter(CustomTargetSizer sizer) {
        this.mode = 0;
        this.target = new WeakReference<>(sizer);
    }

    @Override
    public final boolean onPreDraw() {
        switch (this.mode) {
            case 0: {
                Log.isLoggable("CustomViewTarget", 2);
                CustomTargetSizer target = (CustomTargetSizer) ((WeakReference) this.target).get();
                if (target != null) {
                    ArrayList<SizeCallback> cbList = target.callbacks;
                    View view = target.view;
                    // With no waiting callbacks, no size is computed.
                    if (!cbList.isEmpty()) {
                        // Missing layout params count as 0; horizontal padding is passed in for
                        // targetDimension to account for.
                        int width = target.targetDimension(view.getWidth(), (view.getLayoutParams() != null ? view.getLayoutParams().width : 0), view.getPaddingLeft() + view.getPaddingRight());
                        int height = target.targetDimension(view.getHeight(), (view.getLayoutParams() != null ? view.getLayoutParams().height : 0), view.getPaddingBottom() + view.getPaddingTop());
                        // A dimension is accepted when positive or exactly Integer.MIN_VALUE; a
                        // width of 0, as before first layout, fails the check and the listener
                        // waits for a later pre-draw.
                        if ((width > 0 || width == Integer.MIN_VALUE) && (height > 0 || height == Integer.MIN_VALUE)) {
                            // Iterates a copy so callbacks that change the list cannot break the
                            // loop; each callback must be an ImageRequest or the cast throws.
                            for (SizeCallback cb : new ArrayList<>(cbList)) {
                                ((ImageRequest) cb).onSizeReady(width, height);
                            }
                            ViewTreeObserver vto = view.getViewTreeObserver();
                            // Removing from an observer that is no longer alive would throw, so
                            // removal happens only while it is alive.
                            if (vto.isAlive()) {
                                vto.removeOnPreDrawListener(target.layoutListener);
                            }
                            target.layoutListener = null;
                            cbList.clear();
                        }
                    }
                }
                return true;
            }
            case 1: {
                Log.isLoggable("ViewTarget", 2);
                // Same steps as mode 0, for a ViewTargetSizer.
                ViewTargetSizer target2 = (ViewTargetSizer) ((WeakReference) this.target).get();
                if (target2 != null) {
                    ArrayList<SizeCallback> cbList = target2.callbacks;
                    View view = target2.view;
                    if (!cbList.isEmpty()) {
                        int width = target2.targetDimension(view.getWidth(), (view.getLayoutParams() != null ? view.getLayoutParams().width : 0), view.getPaddingLeft() + view.getPaddingRight());
                        int height = target2.targetDimension(view.getHeight(), (view.getLayoutParams() != null ? view.getLayoutParams().height : 0), view.getPaddingBottom() + view.getPaddingTop());
                        if ((width > 0 || width == Integer.MIN_VALUE) && (height > 0 || height == Integer.MIN_VALUE)) {
                            for (SizeCallback cb : new ArrayList<>(cbList)) {
                                ((ImageRequest) cb).onSizeReady(width, height);
                            }
                            ViewTreeObserver vto = view.getViewTreeObserver();
                            if (vto.isAlive()) {
                                vto.removeOnPreDrawListener(target2.layoutListener);
                            }
                            target2.layoutListener = null;
                            cbList.clear();
                        }
                    }
                }
                return true;
            }
            // Mode 2 forwards every pre-draw to the layout with argument 0.
            default:
                ((CoordinatorLayout) this.target).onChildViewsChanged(0);
                return true;
        }
    }

    public ViewSizeWaiter(ViewTargetSizer sizer) {
        this.mode = 1;
        this.target = new WeakReference<>(sizer);
    }

    public ViewSizeWaiter(CoordinatorLayout layout) {
        this.mode = 2;
        this.target = layout;
    }
}
