/*
 * Groups the views of one layout as final fields set by the constructor: a ConstraintLayout root,
 * an ImageButton, three CardViews and a TextView label.
 */
package app.core;

import android.widget.ImageButton;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.constraintlayout.widget.ConstraintLayout;

public final class RowBinding {
    public final ConstraintLayout root;
    public final ImageButton button;
    public final CardView cardFirst;
    public final CardView cardSecond;
    public final CardView cardThird;
    public final TextView label;

    public RowBinding(ConstraintLayout root, ImageButton button, CardView cardFirst, CardView cardSecond, CardView cardThird, TextView label) {
        this.root = root;
        this.button = button;
        this.cardFirst = cardFirst;
        this.cardSecond = cardSecond;
        this.cardThird = cardThird;
        this.label = label;
    }
}
