/*
 * Draws a faint background ring and a progress arc driven by the shared RingAnimator. Each onDraw
 * advances the animator to the current time, reads the progress and calls onFrame. It then sizes
 * the stroke from the view size and the metal flag, and draws the arc clockwise from the top.
 * Redraws are requested every frame except in the EMPTY and FULL phases. setMetal and setArcColor
 * change their paint and invalidate only when the value actually changes.
 */
package com.dalrinia.vpn.ui.connect;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Intrinsics;
import app.core.RingAnimator;
import app.core.RingPhase;
import app.core.ShadowCircleDrawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

import com.dalrinia.vpn.site.R;

public final class ConnectRingView extends View {
    public static final int COLOR_METAL = Color.rgb(0xa9, 0xaf, 0xba);
    public boolean metal;
    public Function0 onFrame;
    /**
     * The default stroke is 4 dp, converted to pixels by the screen density.
     */
    public final float baseStrokeWidth = getResources().getDisplayMetrics().density * 4.0f;
    public final Paint ringPaint;
    public final int offColor;
    public final Paint arcPaint;
    public final RectF ringBounds;

    public ConnectRingView(Context context, AttributeSet attributeSet) {
        super(context, attributeSet, 0);
        Intrinsics.checkNotNullParameter(context, "context");
        this.ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.ringPaint.setStyle(Paint.Style.STROKE);
        this.ringPaint.setStrokeWidth(this.baseStrokeWidth);
        int color = context.getColor(R.color.connect_off_ring);
        // The off ring is drawn at alpha 89 of 255, about 35%; offColor keeps that value so
        // clearing metal can restore it.
        this.ringPaint.setColor(Color.argb(89, Color.red(color), Color.green(color), Color.blue(color)));
        this.offColor = this.ringPaint.getColor();
        this.arcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.arcPaint.setStyle(Paint.Style.STROKE);
        this.arcPaint.setStrokeWidth(this.baseStrokeWidth);
        this.arcPaint.setStrokeCap(Paint.Cap.ROUND);
        this.ringBounds = new RectF();
    }

    public final Function0 getOnFrame() {
        return this.onFrame;
    }

    public final boolean getMetal() {
        return this.metal;
    }

    public final void setOnFrame(Function0 function0) {
        this.onFrame = function0;
    }

    public final void setMetal(boolean z) {
        if (this.metal == z) {
            return;
        }
        this.metal = z;
        this.ringPaint.setColor(z ? COLOR_METAL : this.offColor);
        invalidate();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");

        super.onDraw(canvas);
        double t = SystemClock.elapsedRealtime() / 1000.0d;
        RingAnimator ringAnimator = RingAnimator.INSTANCE;
        // The animator advances before progressAt, so the phase and the progress refer to the same
        // instant.
        ringAnimator.advance(t);

        boolean z2 = ringAnimator.phase == RingPhase.EMPTY
                || ringAnimator.phase == RingPhase.FULL;

        double dProgressAt = ringAnimator.progressAt(t);
        Function0 frameCallback = this.onFrame;
        if (frameCallback != null) {
            // onFrame runs once per drawn frame, before the ring is painted.
            frameCallback.invoke();
        }
        int basedpi = ShadowCircleDrawable.BASE_COLOR;

        // Sizes scale with the view against a 154 px reference
        float ratio = Math.min(getWidth(), getHeight()) / 154f;
        boolean z3 = this.metal;
        // For example, a 308 px view gives a ratio of 2, so the metal stroke is 13 px with a
        // padding of 6.5 + 8 = 14.5 px; without metal the padding is half the stroke, which keeps
        // the stroke inside the view.
        float widthPx = z3 ? 6.5f * ratio : this.baseStrokeWidth;
        float pad = widthPx / 2 + (z3 ? 4.0f * ratio : 0.0f);

        this.ringPaint.setStrokeWidth(widthPx);
        this.arcPaint.setStrokeWidth(widthPx);
        float left = pad;
        float top = pad;
        float right = getWidth() - pad;
        float bottom = getHeight() - pad;

        RectF rect = this.ringBounds;
        rect.set(left, top, right, bottom);
        canvas.drawOval(rect, this.ringPaint);

        // Progress of 1 or more draws a closed oval; at 0.001 or less no arc is drawn. Otherwise
        // the sweep starts at -90°, so 0.25 reaches 3 o'clock.
        if (dProgressAt >= 1.0d) {
            canvas.drawOval(rect, this.arcPaint);
        } else if (dProgressAt > 0.001d) {
            canvas.drawArc(rect, -90.0f, (float) (dProgressAt * 360), false, this.arcPaint);
        }

        // Once the phase settles at EMPTY or FULL, frames stop until something calls invalidate
        // again.
        if (!z2) {
            postInvalidateOnAnimation();
        }
    }

    public final void setArcColor(int i) {
        Paint paint = this.arcPaint;
        if (paint.getColor() == i) {
            return;
        }
        paint.setColor(i);
        invalidate();
    }
}
