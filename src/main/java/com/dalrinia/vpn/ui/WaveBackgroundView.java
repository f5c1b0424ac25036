/*
 * Paints an animated backdrop: a vertical gradient through four fixed colors, then three
 * translucent radial-gradient ovals that drift sideways and tilt as phase moves from 0 to 1. Each
 * attach cancels any old animator and creates a new four-second repeating one, which is cancelled
 * and dropped on detach. Each oval is drawn between save and restore so its rotation does not
 * carry over to the next, and the shader is cleared after each use.
 */
package com.dalrinia.vpn.ui;

import kotlin.jvm.internal.Intrinsics;
import app.core.ViewAnimationListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

public final class WaveBackgroundView extends View {
    public static final int STABLE;

    public final Paint paint;
    public ValueAnimator waveAnimator;
    /**
     * Animation progress in 0..1, from which onDraw computes every oval's position and angle.
     */
    public float phase;
    public final int[] gradientColors;

    static {
        STABLE = 0;
    }

    public WaveBackgroundView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.gradientColors = new int[]{Color.rgb(5, 15, 10), Color.rgb(3, 10, 8), Color.rgb(5, 8, 16), Color.rgb(3, 5, 10)};
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ValueAnimator valueAnimator = this.waveAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        ValueAnimator valueAnimatorOfFloat = ValueAnimator.ofFloat(0.0f, 1.0f);
        valueAnimatorOfFloat.setDuration(4000L);
        valueAnimatorOfFloat.setRepeatCount(ValueAnimator.INFINITE);
        valueAnimatorOfFloat.setRepeatMode(ValueAnimator.RESTART);
        valueAnimatorOfFloat.setInterpolator(new LinearInterpolator());
        valueAnimatorOfFloat.addUpdateListener(new ViewAnimationListener(this, 7));
        valueAnimatorOfFloat.start();
        this.waveAnimator = valueAnimatorOfFloat;
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        ValueAnimator valueAnimator = this.waveAnimator;
        if (valueAnimator != null) {
            valueAnimator.cancel();
        }
        this.waveAnimator = null;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        // The size is zero before layout, and returning early skips building gradients that have
        // no extent.
        if (width == 0.0f || height == 0.0f) {
            return;
        }
        // Passing null positions spreads the four colors evenly from top to bottom.
        LinearGradient linearGradient = new LinearGradient(0.0f, 0.0f, 0.0f, height, this.gradientColors, (float[]) null, Shader.TileMode.CLAMP);
        Paint paint = this.paint;
        paint.setShader(linearGradient);
        canvas.drawRect(0.0f, 0.0f, width, height, paint);
        paint.setShader(null);
        // First oval: its center x is 0.4 width plus a swing of ±0.15 width over one cycle, and
        // its y is fixed at 0.35 height. With width 1000 it moves between 250 and 550. It tilts
        // from -8° to 10° and spans 1.4 width by 0.25 height.
        float fSin = ((((float) Math.sin(this.phase * 6.2831855f)) * width * 0.15f) - (0.1f * width)) + (width / 2.0f);
        float fSin2 = (height / 2.0f) + ((-height) * 0.15f);
        paint.setShader(new RadialGradient(fSin, fSin2, width * 0.5f, new int[]{Color.argb(64, 33, 196, 94), Color.argb(20, 33, 196, 94), 0}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        // Rotating around the oval's own center tilts it in place, and restore undoes the rotation
        // before the next oval.
        canvas.save();
        canvas.rotate((this.phase * 18.0f) - 8.0f, fSin, fSin2);
        float f = (width * 1.4f) / 2.0f;
        float f2 = (0.25f * height) / 2.0f;
        canvas.drawOval(fSin - f, fSin2 - f2, fSin + f, fSin2 + f2, paint);
        canvas.restore();
        paint.setShader(null);
        float fCos = width * 0.05f;
        // Second oval: its center x is 0.55 width ± 0.12 width, so 670 at phase 0 with width 1000.
        // Its y is 0.58 height, and it tilts from 5° down to -9.4°, the opposite way from the
        // first.
        float fCos2 = fCos + (((float) Math.cos(this.phase * 6.2831855f)) * width * 0.12f) + (width / 2.0f);
        float fSin3 = (0.08f * height) + (height / 2.0f);
        paint.setShader(new RadialGradient(fCos2, fSin3, width * 0.45f, new int[]{Color.argb(51, 15, 184, 128), Color.argb(15, 15, 184, 128), 0}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.rotate((((-this.phase) * 14.4f) + 5.0f) - 0.0f, fCos2, fSin3);
        float f3 = (width * 1.5f) / 2.0f;
        float f4 = (0.2f * height) / 2.0f;
        canvas.drawOval(fCos2 - f3, fSin3 - f4, fCos2 + f3, fSin3 + f4, paint);
        canvas.restore();
        paint.setShader(null);
        // Third oval: the sine is offset by 1.5 rad so it moves out of step with the first. Its
        // center x is 0.5 width ± 0.1 width and its y is 0.78 height; it tilts from -3° to 7.8°
        // and spans 1.3 width by 0.18 height.
        float fSin4 = (((float) Math.sin((this.phase * 6.2831855f) + 1.5f)) * width * 0.1f) + (width / 2.0f);
        float fSin5 = (0.28f * height) + (height / 2.0f);
        paint.setShader(new RadialGradient(fSin4, fSin5, width * 0.4f, new int[]{Color.argb(46, 140, 92, 248), Color.argb(13, 140, 92, 248), 0}, new float[]{0.0f, 0.5f, 1.0f}, Shader.TileMode.CLAMP));
        canvas.save();
        canvas.rotate((this.phase * 10.8f) - 3.0f, fSin4, fSin5);
        float f6 = (width * 1.3f) / 2.0f;
        float f7 = (height * 0.18f) / 2.0f;
        canvas.drawOval(fSin4 - f6, fSin5 - f7, fSin4 + f6, fSin5 + f7, paint);
        canvas.restore();
        paint.setShader(null);
    }
}
