/*
 * Holds button tint settings for a compound button or a tinted checked text view, reads the button
 * drawable and tint attributes from XML, and re-applies tint to the relevant drawable. Tint is
 * applied only when a tint list or mode is flagged. The drawable is mutated first so the change
 * stays with this view, synced to the view's drawable state, then set back on the view.
 */
package app.core;

import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.CompoundButton;
import android.widget.TextView;

public final class CompoundButtonHelper {
    public final TextView view;
    public ColorStateList buttonTintList = null;
    public PorterDuff.Mode buttonTintMode = null;
    /**
     * Each field is applied only when its flag is true, so with hasButtonTint set a null
     * buttonTintList is still passed to setTintList.
     */
    public boolean hasButtonTint = false;
    public boolean hasButtonTintMode = false;
    public boolean skipDraw;

    public CompoundButtonHelper(final TextView view) {
        this.view = view;
    }

    public void applyButtonTint() {
        final TextView textView = this.view;
        // The view must be a CompoundButton here or the cast throws; applyCheckMarkTint covers
        // TintedCheckedTextView.
        final Drawable buttonDrawable = ((CompoundButton) textView).getButtonDrawable();
        // With no drawable or neither flag set, the drawable is left untouched.
        if (buttonDrawable == null || (!this.hasButtonTint && !this.hasButtonTintMode)) {
            return;
        }
        final Drawable drawableMutate = buttonDrawable.mutate();
        if (this.hasButtonTint) {
            drawableMutate.setTintList(this.buttonTintList);
        }
        if (this.hasButtonTintMode) {
            drawableMutate.setTintMode(this.buttonTintMode);
        }
        // A stateful drawable gets the view's current state, so the tint for the present state,
        // such as checked, shows at once rather than after the next state change.
        if (drawableMutate.isStateful()) {
            drawableMutate.setState(((CompoundButton) textView).getDrawableState());
        }
        ((CompoundButton) textView).setButtonDrawable(drawableMutate);
    }

    public void applyCheckMarkTint() {
        final TextView textView = this.view;
        // Same steps as applyButtonTint, applied to the check mark drawable and sharing the same
        // tint fields.
        final Drawable checkMarkDrawable = ((TintedCheckedTextView) textView).getCheckMarkDrawable();
        if (checkMarkDrawable == null || (!this.hasButtonTint && !this.hasButtonTintMode)) {
            return;
        }
        final Drawable drawableMutate = checkMarkDrawable.mutate();
        if (this.hasButtonTint) {
            drawableMutate.setTintList(this.buttonTintList);
        }
        if (this.hasButtonTintMode) {
            drawableMutate.setTintMode(this.buttonTintMode);
        }
        if (drawableMutate.isStateful()) {
            drawableMutate.setState(((TintedCheckedTextView) textView).getDrawableState());
        }
        ((TintedCheckedTextView) textView).setCheckMarkDrawable(drawableMutate);
    }

    public void loadFromAttributes(final AttributeSet set, final int n) {
        final CompoundButton view = (CompoundButton) this.view;
        final StyledAttributes t = StyledAttributes.obtain(view.getContext(), set, Styleables.compoundButton, n);
        final TypedArray typedArray = (TypedArray) t.array;
        ViewStateMap.saveAttributeData(view, view.getContext(), Styleables.compoundButton, set, (TypedArray) t.array, n);
        try {
            // The attribute at index 0 is only used when index 1 did not yield a drawable.
            boolean buttonDrawableSet = false;
            if (typedArray.hasValue(1)) {
                final int resourceId = typedArray.getResourceId(1, 0);
                if (resourceId != 0) {
                    // A missing resource is swallowed, leaving buttonDrawableSet false so the
                    // index 0 attribute is tried next.
                    try {
                        view.setButtonDrawable(DrawableLoader.getDrawable(view.getContext(), resourceId));
                        buttonDrawableSet = true;
                    }
                    catch (final Resources.NotFoundException ex) {}
                }
            }
            if (!buttonDrawableSet && typedArray.hasValue(0)) {
                final int resourceId2 = typedArray.getResourceId(0, 0);
                if (resourceId2 != 0) {
                    // Unlike the index 1 load, a failure here is not caught and propagates once
                    // the finally block has run.
                    view.setButtonDrawable(DrawableLoader.getDrawable(view.getContext(), resourceId2));
                }
            }
            if (typedArray.hasValue(2)) {
                view.setButtonTintList(t.getColorStateList(2));
            }
            if (typedArray.hasValue(3)) {
                // The raw int is converted by TintModes.parseTintMode, with -1 as the fallback
                // read value and null as the default mode.
                view.setButtonTintMode(TintModes.parseTintMode(typedArray.getInt(3, -1), null));
            }
        }
        finally {
            // Runs even when a drawable load throws, so the styled attributes are released on
            // every path.
            t.recycle();
        }
    }
}
