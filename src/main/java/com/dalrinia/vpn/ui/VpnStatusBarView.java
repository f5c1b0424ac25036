/*
 * Draws a thin connection-status strip: a faint track in the status color, a soft glowing dot, and
 * the status text centered. While status is CONNECTING, a translucent band sweeps from left to
 * right, positioned by shimmerPosition and paced by shimmerAnimator, which runs from -0.3 to 1
 * every two seconds. The color comes from colorOverride when it is set, and otherwise from status.
 * Within this class the animator starts only from onAttachedToWindow via updateAnimation. Code
 * that changes status must therefore call updateAnimation and invalidate to start or stop the
 * sweep and redraw.
 */
package com.dalrinia.vpn.ui;

import app.core.ConnectionState;
import kotlin.jvm.internal.Intrinsics;
import kotlin.NoWhenBranchMatchedException;
import app.core.ViewAnimationListener;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.LinearInterpolator;

import com.dalrinia.vpn.site.R;

public final class VpnStatusBarView extends View {
    public static final int STABLE;

    /**
     * Public, and read on every draw and in updateAnimation. It starts as DISCONNECTED, paired
     * with the matching text.
     */
    public ConnectionState status;
    public String statusText;

    public final float density;
    public final Paint trackPaint;
    public final Paint shimmerPaint;
    public final Paint dotPaint;
    public final Paint glowPaint;
    public final Paint textPaint;

    /**
     * Runs only while the view is attached and status is CONNECTING; linear interpolation keeps
     * the sweep speed constant.
     */
    public final ValueAnimator shimmerAnimator;

    public final Matrix shaderMatrix;

    /**
     * Fraction of (width + band width) that the band's right edge has travelled; -0.3 places the
     * band fully off the left side.
     */
    public float shimmerPosition;
    /**
     * Cached shader, rebuilt only when the band width or the status color changes. gradientWidth
     * and gradientColor record the values it was built for.
     */
    public LinearGradient sweepGradient;
    public float gradientWidth;
    public int gradientColor;
    /**
     * When non-null, replaces every status-based color.
     */
    public Integer colorOverride;

    static {
        STABLE = 0;
    }

    public VpnStatusBarView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        this.status = ConnectionState.DISCONNECTED;
        String string = context.getString(R.string.status_disconnected);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        this.statusText = string;
        this.density = getResources().getDisplayMetrics().density;
        this.trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.shimmerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.dotPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // A blur radius of 4 dp softens the glow circle drawn behind the dot.
        this.glowPaint.setMaskFilter(new BlurMaskFilter(this.density * 4.0f, BlurMaskFilter.Blur.NORMAL));
        this.textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Using scaledDensity makes the 11 size follow the user's font-size setting, unlike the dp
        // sizes, which use density.
        this.textPaint.setTextSize(getResources().getDisplayMetrics().scaledDensity * 11.0f);
        this.textPaint.setTypeface(Typeface.create(Typeface.DEFAULT, Typeface.BOLD));
        this.textPaint.setTextAlign(Paint.Align.CENTER);
        this.shimmerPosition = -0.3f;
        ValueAnimator duration = ValueAnimator.ofFloat(-0.3f, 1.0f).setDuration(2000L);
        duration.setRepeatCount(ValueAnimator.INFINITE);
        duration.setInterpolator(new LinearInterpolator());
        duration.addUpdateListener(new ViewAnimationListener(this, 6));
        this.shimmerAnimator = duration;
        this.shaderMatrix = new Matrix();
    }

    private final int getStatusColor() {
        Integer num = this.colorOverride;
        if (num != null) {
            return num.intValue();
        }
        // Ordinal 0 uses a fixed parsed color, and ordinals 1 to 3 use the switching, connected
        // and error color resources. Any other ordinal throws, so a new ConnectionState constant
        // needs a branch here.
        int ordinal = this.status.ordinal();
        if (ordinal == 0) {
            return Color.parseColor("#2196F3");
        }
        if (ordinal == 1) {
            return getContext().getColor(R.color.colorSwitching);
        }
        if (ordinal == 2) {
            return getContext().getColor(R.color.colorConnected);
        }
        if (ordinal == 3) {
            return getContext().getColor(R.color.colorError);
        }
        throw new NoWhenBranchMatchedException();
    }

    public final void updateColors() {
        int statusColor = getStatusColor();
        this.trackPaint.setColor(withAlpha(statusColor, 0.15f));
        this.dotPaint.setColor(statusColor);
        this.glowPaint.setColor(withAlpha(statusColor, 0.4f));
        this.textPaint.setColor(withAlpha(getContext().getColor(R.color.theme_fg), 0.9f));
    }

    public final void updateAnimation() {
        // Calling this repeatedly neither restarts a running animator nor cancels one that is
        // already stopped.
        if (!isAttachedToWindow() || this.status != ConnectionState.CONNECTING) {
            if (this.shimmerAnimator.isRunning()) {
                this.shimmerAnimator.cancel();
            }
        } else {
            if (this.shimmerAnimator.isRunning()) {
                return;
            }
            this.shimmerAnimator.start();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        updateAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // The animator is cancelled on every detach; onAttachedToWindow restarts it only if status
        // is still CONNECTING.
        this.shimmerAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        float width = getWidth();
        float height = getHeight();
        int statusColor = getStatusColor();
        this.trackPaint.setColor(withAlpha(statusColor, 0.15f));
        canvas.drawRect(0.0f, 0.0f, width, height, this.trackPaint);
        if (this.status == ConnectionState.CONNECTING) {
            // The band is 30% of the width. Its right edge sits at (width + band) ×
            // shimmerPosition, and its left edge one band-width earlier. With width 200 the band
            // is 60 wide: position -0.3 puts it at -138..-78, and 1.0 puts it at 200..260, just
            // past each end.
            float f = 0.3f * width;
            float f2 = (width + f) * this.shimmerPosition;
            float f3 = f2 - f;
            if (this.sweepGradient == null || this.gradientWidth != f || this.gradientColor != statusColor) {
                this.sweepGradient = new LinearGradient(0.0f, 0.0f, f, 0.0f, new int[]{0, withAlpha(statusColor, 0.4f), withAlpha(statusColor, 0.7f), withAlpha(statusColor, 0.4f), 0}, new float[]{0.0f, 0.2f, 0.5f, 0.8f, 1.0f}, Shader.TileMode.CLAMP);
                this.gradientWidth = f;
                this.gradientColor = statusColor;
            }
            // The gradient spans 0 to the band width, so translating its local matrix to the
            // band's left edge keeps the bright middle inside the drawn rectangle.
            this.shaderMatrix.setTranslate(f3, 0.0f);
            LinearGradient linearGradient = this.sweepGradient;
            Intrinsics.checkNotNull(linearGradient);
            linearGradient.setLocalMatrix(this.shaderMatrix);
            this.shimmerPaint.setShader(this.sweepGradient);
            canvas.drawRect(f3, 0.0f, f3 + f, height, this.shimmerPaint);
        }
        float f4 = height / 2.0f;
        float f5 = 3.0f * this.density;
        float f6 = width / 2.0f;
        // The dot sits 10 dp left of the text's left edge. For example, width 200, text 80 px wide
        // and density 2 give 100 − 40 − 20 = 40.
        float fMeasureText = (f6 - (this.textPaint.measureText(this.statusText) / 2.0f)) - (10.0f * this.density);
        int iWithAlpha2 = withAlpha(statusColor, 0.4f);
        // The glow radius is the 3 dp dot radius plus 2 dp.
        float f7 = (this.density * 2.0f) + f5;
        this.glowPaint.setColor(iWithAlpha2);
        canvas.drawCircle(fMeasureText, f4, f7, this.glowPaint);
        this.dotPaint.setColor(statusColor);
        canvas.drawCircle(fMeasureText, f4, f5, this.dotPaint);
        this.textPaint.setColor(withAlpha(getContext().getColor(R.color.theme_fg), 0.9f));
        float fDescent = this.textPaint.descent();
        // ascent is negative, so subtracting half of ascent + descent from the middle centers the
        // glyph box vertically.
        canvas.drawText(this.statusText, f6, f4 - ((this.textPaint.ascent() + fDescent) / 2.0f), this.textPaint);
    }

    /**
     * Scales the color's existing alpha rather than replacing it, and clamps the result to 0..255.
     * An opaque color at 0.15 gets 38, and a color with alpha 128 at 0.4 gets 51.
     */
    public static int withAlpha(int i, float f) {
        return Color.argb(kotlin.ranges.RangesKt.coerceIn((int) (Color.alpha(i) * f), 0, 255), Color.red(i), Color.green(i), Color.blue(i));
    }
}
