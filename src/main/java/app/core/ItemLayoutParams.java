/*
 * Holds per-item layout values (weight, type index, span count and ratio) and fills them from
 * styled XML attributes. readAttributes overwrites only the fields whose attribute is present and
 * passes each field's current value as the default.
 */
package app.core;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

public final class ItemLayoutParams {
    public float ratio;
    public int spanCount;
    public int typeIndex;
    public float weight;

    public final void readAttributes(Context context, AttributeSet attributeSet) {
        TypedArray typedArrayObtainStyledAttributes = context.obtainStyledAttributes(attributeSet, StyleableAttrs.itemLayout);
        int indexCount = typedArrayObtainStyledAttributes.getIndexCount();
        // Iterates only over the indices actually set in the XML. Index 2, and any index not
        // handled below, is ignored.
        for (int i = 0; i < indexCount; i++) {
            int index = typedArrayObtainStyledAttributes.getIndex(i);
            if (index == 1) {
                this.weight = typedArrayObtainStyledAttributes.getFloat(index, this.weight);
            } else if (index == 0) {
                this.typeIndex = typedArrayObtainStyledAttributes.getInt(index, this.typeIndex);
                // The raw int is mapped through ItemLayoutTypes.values, so it must lie within that
                // array or an ArrayIndexOutOfBoundsException follows.
                this.typeIndex = ItemLayoutTypes.values[this.typeIndex];
            } else if (index == 4) {
                this.spanCount = typedArrayObtainStyledAttributes.getInt(index, this.spanCount);
            } else if (index == 3) {
                this.ratio = typedArrayObtainStyledAttributes.getFloat(index, this.ratio);
            }
        }
        // Returns the TypedArray to the system pool, so it must not be read after this point.
        typedArrayObtainStyledAttributes.recycle();
    }
}
