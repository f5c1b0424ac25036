/*
 * Base behavior for CoordinatorLayout children whose hooks all default to doing nothing:
 * predicates return false, callbacks are empty, and saved state is the empty base state.
 * Subclasses override only the hooks they need. Under CoordinatorLayout's behavior convention,
 * false from the layout, measure and touch hooks means the default handling applies.
 */
package app.core;

import android.os.Parcelable;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

public abstract class CoordinatorBehavior {
    public boolean layoutDependsOn(final CoordinatorLayout coordinatorLayout, final View view, final View view2) {
        return false;
    }

    public boolean onInterceptTouchEvent(final CoordinatorLayout coordinatorLayout, final View view, final MotionEvent motionEvent) {
        return false;
    }

    public boolean onLayoutChild(final CoordinatorLayout coordinatorLayout, final View view, final int layoutDirection) {
        return false;
    }

    public boolean onMeasureChild(final CoordinatorLayout coordinatorLayout, final View view, final int widthSpec, final int widthUsed, final int heightSpec) {
        return false;
    }

    public boolean onTouchEvent(final View view, final MotionEvent motionEvent) {
        return false;
    }

    public void onWindowInsetsChanged(final BehaviorLayoutParams behaviorLayoutParams) {
    }

    public boolean onStartNestedScroll(final View target, final int axes, final int type) {
        return false;
    }

    public void onStopNestedScroll(final View view, final View target, final int type) {
    }

    public boolean blocksInteractionBelow(final View view) {
        return false;
    }

    public void onDependentViewRemoved(final View view) {
    }

    public void onDetachedFromLayoutParams() {
    }

    public boolean onNestedPreFling(final View view) {
        return false;
    }

    public void onNestedPreScroll(final CoordinatorLayout coordinatorLayout, final View view, final View target, final int dx, final int dy, final int[] consumed, final int type) {
    }

    /**
     * Unlike the other defaults, this marks all unconsumed scroll as consumed; consumed needs two
     * slots, x at index 0 and y at index 1. Example: dxUnconsumed 5 and dyUnconsumed -12 add 5 and
     * -12, leaving nothing for the caller to pass on.
     */
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final View view, final int dyConsumed, final int dxUnconsumed, final int dyUnconsumed, final int[] consumed) {
        consumed[0] += dxUnconsumed;
        consumed[1] += dyUnconsumed;
    }

    public void onNestedScrollAccepted(final CoordinatorLayout coordinatorLayout, final View view) {
    }

    public void onRestoreInstanceState(final View view, final Parcelable state) {
    }

    /**
     * No behavior state is saved, and onRestoreInstanceState ignores what it receives.
     */
    public Parcelable onSaveInstanceState(final View view) {
        return View.BaseSavedState.EMPTY_STATE;
    }
}
