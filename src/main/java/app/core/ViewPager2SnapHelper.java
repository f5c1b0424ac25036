/*
 * A snap helper that keeps the ViewPager2 it was built for. findSnapView returns whatever
 * SnapHelperBase chooses for the given layout manager, so snapping follows the base rules.
 */
package app.core;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public final class ViewPager2SnapHelper extends SnapHelperBase {
    public final ViewPager2 pager;

    public ViewPager2SnapHelper(ViewPager2 pager) {
        this.pager = pager;
    }

    @Override // app.core.SnapHelperBase
    public final View findSnapView(RecyclerView.LayoutManager layoutManager) {
        Object state = this.pager.k0.V;
        return super.findSnapView(layoutManager);
    }
}
