/*
 * Text view that, whenever a text appearance is applied, also applies a line height from that
 * appearance, unless the theme turns this off.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalrinia.vpn.site.R;

public final class LineHeightTextView extends AppCompatTextView {
    public LineHeightTextView(Context context, AttributeSet attributeSet, int i) {
        super(context, attributeSet, i);
    }

    @Override
    public final void setTextAppearance(Context context, int i) {
        super.setTextAppearance(context, i);
        // The theme flag defaults to true, so when it is missing the line height is still applied.
        if (CoroutineDelay.resolveBoolean(context, R.attr.textAppearanceLineHeightEnabled, true)) {
            TypedArray obtainStyledAttributes = context.getTheme().obtainStyledAttributes(i, StyleableAttrs.textAppearance);
            int i2 = -1;
            int i3 = -1;
            // The first of the two line height attributes that is set wins.
            for (int i4 : new int[]{2, 4}) {
                if (i3 >= 0) {
                    break;
                }
                // An attribute that is not set yields -1, so the loop goes on to index 4; once a
                // value of 0 or more is read, the loop stops.
                i3 = LazyFactory.readDimensionPixelSize(getContext(), obtainStyledAttributes, i4, -1);
            }
            // The array is recycled right after the reads and before setLineHeight runs.
            obtainStyledAttributes.recycle();
            if (i3 >= 0) {
                i2 = i3;
            }
            // When neither attribute is set, the line height left by the parent call stays as it
            // is.
            if (i2 >= 0) {
                setLineHeight(i2);
            }
        }
    }
}
