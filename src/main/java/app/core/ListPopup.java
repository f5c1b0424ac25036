/*
 * Describes a popup list that a caller fills through an adapter, positions with offsets, styles
 * with a background and title, and queries for selection, size and visibility.
 */
package app.core;

import android.graphics.drawable.Drawable;
import android.widget.ListAdapter;

public interface ListPopup {
    void dismiss();

    Drawable getBackground();

    CharSequence getHint();

    int getListSize();

    int getSelectedItemPosition();

    boolean isShowing();

    void setAdapter(ListAdapter listAdapter);

    void setBackground(Drawable drawable);

    void setHorizontalOffset(int i);

    void setOffsets(int i, int i2);

    void setSelection(int i);

    void setTitle(CharSequence charSequence);

    void setVerticalOffset(int i);
}
