/*
 * Layout-change listener that posts a PostRunnable to its view only when the view's size changed,
 * not just its position. The kind value picks the holder type and the runnable's code, 10 or 11.
 */
package app.core;

import android.view.View;

public final class LayoutChangeHandler implements View.OnLayoutChangeListener {
    public final int kind;
    public final View view;
    public final CardViewHolder owner;

    public LayoutChangeHandler(View view, CardViewHolder cardViewHolder, int i) {
        this.kind = i;
        this.view = view;
        this.owner = cardViewHolder;
    }

    @Override
    public void onLayoutChange(View view, int i, int i2, int i3, int i4, int i5, int i6, int i7, int i8) {
        switch (this.kind) {
            case 0:
                GiftCardViewHolder holder = (GiftCardViewHolder) this.owner;
                // Compares the new width and height with the old ones. For example, left 0 and
                // right 100 against an old 0 to 80 gives 100 versus 80 and posts, while a pure
                // shift posts nothing.
                if (i3 - i != i7 - i5 || i4 - i2 != i8 - i6) {
                    this.view.post(new PostRunnable(holder, 10));
                    break;
                }
                break;
            default:
                GiftCardViewHolder2 holder2 = (GiftCardViewHolder2) this.owner;
                if (i3 - i != i7 - i5 || i4 - i2 != i8 - i6) {
                    this.view.post(new PostRunnable(holder2, 11));
                    break;
                }
                break;
        }
    }
}
