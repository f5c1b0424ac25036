/*
 * Forwards each animation frame's float value, together with an offset fixed at construction, to
 * an indicator view.
 */
package app.core;

import android.animation.ValueAnimator;

public final class ProgressAnimatorUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    public final float offset;
    public final IndicatorView target;

    public ProgressAnimatorUpdateListener(IndicatorView indicatorView, float f) {
        this.target = indicatorView;
        this.offset = f;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator it) {
        // The animator must produce Float values; any other value type fails this cast.
        float fFloatValue = ((Float) it.getAnimatedValue()).floatValue();
        this.target.applyAnimatedValue(fFloatValue, this.offset);
    }
}
