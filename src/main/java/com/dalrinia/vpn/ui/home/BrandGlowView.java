/*
 * Paints a soft, blurred diagonal band of one randomly picked palette color, only while the night
 * UI mode is on. The constructor sets up an anti-aliased paint with a 14 dp blur and picks the
 * color once per instance. onDraw renders the glow into an offscreen bitmap and keeps it with the
 * width, height and color it was made for, so later frames only copy it onto the screen. The
 * bitmap is rebuilt when any of those three changes and recycled on detach.
 */
package com.dalrinia.vpn.ui.home;

import androidx.core.graphics.ColorUtils;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

/**
 * Мягкое свечение случайного фирменного цвета — только в тёмной теме.
 * Рисуем через RadialGradient + BlurMaskFilter, заранее отрисовывая свечение в Bitmap,
 * который переиспользуется, пока не изменятся размер или цвет.
 */
public final class BrandGlowView extends View {
    /**
     * There are ten opaque colors, and the constructor picks one uniformly by array length, so
     * adding entries widens the choice with no other change.
     */
    public static final int[] glowColors = new int[] {
        Color.rgb(56, 250, 128),
        Color.rgb(41, 217, 89),
        Color.rgb(13, 242, 199),
        Color.rgb(140, 250, 77),
        Color.rgb(26, 191, 242),
        Color.rgb(204, 250, 51),
        Color.rgb(51, 153, 255),
        Color.rgb(128, 77, 255),
        Color.rgb(255, 115, 217),
        Color.rgb(255, 140, 26),
    };
    public final Paint glowPaint;
    /**
     * Holds a packed color taken from glowColors, not a position in it; onDraw compares it with
     * cachedColor to decide whether the cache is stale.
     */
    public int colorIndex;
    public Bitmap cachedBitmap;
    public int cachedWidth;
    public int cachedHeight;
    public int cachedColor;
    // Сдвиг свечения в dp при отрисовке.
    public float glowX;
    public float glowY;

    public BrandGlowView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        this.glowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // The blur scales with density, e.g. 14 × 2.0 = 28 px at density 2, so the softness stays
        // the same in dp.
        float blurPx = 14f * getResources().getDisplayMetrics().density;
        this.glowPaint.setMaskFilter(new BlurMaskFilter(blurPx, BlurMaskFilter.Blur.NORMAL));
        this.colorIndex = glowColors[0];
        setClickable(false);
        setFocusable(false);
        this.colorIndex = glowColors[Random.Default.nextInt(glowColors.length)];
        this.cachedBitmap = null;
        invalidate();
    }

    @Override
    public final void onDetachedFromWindow() {
        Bitmap bitmap = this.cachedBitmap;
        if (bitmap != null) {
            bitmap.recycle();
        }
        this.cachedBitmap = null;
        super.onDetachedFromWindow();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        int w = getWidth();
        int h = getHeight();
        // Mask 48 keeps the night-mode bits of uiMode and 32 means night is on, so in a light
        // theme or at zero size nothing is drawn and no bitmap is allocated.
        if (w <= 0 || h <= 0 || (getResources().getConfiguration().uiMode & 48) != 32) {
            return;
        }
        Bitmap bitmap = this.cachedBitmap;
        if (bitmap == null || this.cachedWidth != w || this.cachedHeight != h || this.cachedColor != this.colorIndex) {
            // The old bitmap is recycled before the new allocation. If createBitmap then fails,
            // cachedBitmap stays null and the next onDraw tries again.
            if (bitmap != null) {
                bitmap.recycle();
            }
            this.cachedBitmap = null;
            Bitmap newBitmap = null;
            try {
                newBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            } catch (OutOfMemoryError e) {
                // Не хватило памяти — в этот раз свечение не рисуем.
            }
            bitmap = newBitmap;
            if (newBitmap != null) {
                Intrinsics.checkNotNull(newBitmap);
                Canvas bitmapCanvas = new Canvas(newBitmap);
                // For a 1000×800 view the centre is (850, 176) and the radius is 560, so alpha
                // 242/140/51/0 sits 0, ~101, ~235 and 448 px out. CLAMP keeps it transparent
                // beyond that.
                float cx = ((float) w) * 0.85f;
                float cy = ((float) h) * 0.22f;
                float radius = ((float) h) * 0.7f;
                int baseColor = this.colorIndex;
                int[] underGlowColors = {ColorUtils.setAlphaComponent(baseColor, 242), ColorUtils.setAlphaComponent(baseColor, 140), ColorUtils.setAlphaComponent(baseColor, 51), ColorUtils.setAlphaComponent(baseColor, 0)};
                float[] underGlowStops = {0.0f, 0.18f, 0.42f, 0.8f};
                RadialGradient underGlowShader = new RadialGradient(cx, cy, radius, underGlowColors, underGlowStops, Shader.TileMode.CLAMP);
                this.glowPaint.setShader(underGlowShader);
                int saveCount = bitmapCanvas.save();
                // The rectangle is 550 px wide for w = 1000 and runs from −0.2h to 1.2h before the
                // 35° turn about the centre; restoreToCount drops the rotation.
                bitmapCanvas.rotate(35.0f, cx, cy);
                float lightLength = ((float) w) * 0.275f;
                bitmapCanvas.drawRect(cx - lightLength, -(((float) h) * 0.2f), cx + lightLength, ((float) h) * 1.2f, this.glowPaint);
                bitmapCanvas.restoreToCount(saveCount);
                this.glowPaint.setShader(null);
                this.cachedBitmap = newBitmap;
                this.cachedWidth = w;
                this.cachedHeight = h;
                this.cachedColor = this.colorIndex;
            }
        }
        // The dp offsets become pixels through the same density factor.
        if (bitmap != null) {
            float cssPx = getResources().getDisplayMetrics().density;
            canvas.drawBitmap(bitmap, this.glowX * cssPx, this.glowY * cssPx, null);
        }
    }
}
