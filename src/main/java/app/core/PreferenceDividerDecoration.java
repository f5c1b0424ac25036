/*
 * Draws a divider drawable below preference rows in a RecyclerView and reserves space for it. A
 * divider goes below a child only when that child allows one below and the next attached child
 * allows one above; the last attached child follows drawLast instead. getItemOffsets and onDraw
 * use the same shouldDrawDivider test, so space is reserved for the rows that get a divider.
 */
package app.core;

import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.preference.PreferenceFragmentCompat;
import androidx.recyclerview.widget.RecyclerView;

public final class PreferenceDividerDecoration extends ItemDecoration {
    public Drawable divider;
    public boolean drawLast = true;
    public int dividerHeight;
    public final PreferenceFragmentCompat fragment;

    public PreferenceDividerDecoration(PreferenceFragmentCompat preferenceFragmentCompat) {
        this.fragment = preferenceFragmentCompat;
    }

    public final boolean shouldDrawDivider(View view, RecyclerView recyclerView) {
        CardViewHolder childViewHolder = recyclerView.M(view);
        boolean z = false;
        if ((childViewHolder instanceof PreferenceItemHolder) && ((PreferenceItemHolder) childViewHolder).dividerAllowedBelow) {
            int indexOfChild = recyclerView.indexOfChild(view);
            int i = indexOfChild + 1;
            // indexOfChild counts attached views, not adapter positions, so the last attached row
            // uses drawLast even when more items exist beyond it.
            if (i >= recyclerView.getChildCount()) {
                z = this.drawLast;
            } else {
                CardViewHolder childViewHolder2 = recyclerView.M(recyclerView.getChildAt(i));
                z = (childViewHolder2 instanceof PreferenceItemHolder) && ((PreferenceItemHolder) childViewHolder2).dividerAllowedAbove;
            }
        }
        return z;
    }

    @Override // app.core.ItemDecoration
    public final void getItemOffsets(Rect rect, View view, RecyclerView recyclerView, RecyclerViewState recyclerViewState) {
        if (shouldDrawDivider(view, recyclerView)) {
            // Only the bottom inset is set, to dividerHeight, so the divider sits in the gap under
            // the row instead of over the next one.
            rect.bottom = this.dividerHeight;
        }
    }

    @Override // app.core.ItemDecoration
    public final void onDraw(Canvas canvas, RecyclerView recyclerView) {
        if (this.divider == null) {
            return;
        }
        int childCount = recyclerView.getChildCount();
        int width = recyclerView.getWidth();
        for (int i = 0; i < childCount; i++) {
            View childAt = recyclerView.getChildAt(i);
            if (shouldDrawDivider(childAt, recyclerView)) {
                // The divider spans the full list width from the row's bottom edge, getY plus
                // height, down dividerHeight pixels; getY includes any translation applied to the
                // row.
                int y = ((int) childAt.getY()) + childAt.getHeight();
                Drawable drawable = this.divider;
                if (drawable != null) {
                    drawable.setBounds(0, y, width, this.dividerHeight + y);
                }
                Drawable drawable2 = this.divider;
                if (drawable2 != null) {
                    drawable2.draw(canvas);
                }
            }
        }
    }
}
