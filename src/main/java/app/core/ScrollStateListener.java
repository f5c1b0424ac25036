/*
 * Calls its callback once each time a scroll that actually moved the list comes to rest.
 */
package app.core;

import androidx.recyclerview.widget.RecyclerView;

public final class ScrollStateListener extends ScrollListener {
    public final ScrollIdleCallback callback;
    public boolean scrolling = false;

    public ScrollStateListener(ScrollIdleCallback scrollIdleCallback) {
        this.callback = scrollIdleCallback;
    }

    @Override // app.core.ScrollListener
    public final void onScrollStateChanged(int i) {
        // State 0 is idle; the flag makes an idle report with no movement before it do nothing.
        if (i == 0 && this.scrolling) {
            this.scrolling = false;
            this.callback.onScrollIdle();
        }
    }

    @Override // app.core.ScrollListener
    public final void onScrolled(RecyclerView recyclerView, int i, int i2) {
        // Zero deltas, such as those reported after a layout pass, do not count as movement.
        if (i == 0 && i2 == 0) {
            return;
        }
        this.scrolling = true;
    }
}
