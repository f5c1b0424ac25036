/*
 * Hero view: a FrameLayout holding one centred ImageView that starts with a still drawable. On API
 * 28+, attaching starts a daemon thread that decodes an animated clip and posts it back to the UI
 * thread. applyDecodedHero accepts it only if its generation number is still current and the view
 * is attached. startPulseAnimation runs a 600 ms ValueAnimator, and dispatchDraw paints a glow and
 * twelve rays over the image while pulseProgress is 0 or above. Both the decode and the pulse are
 * skipped when the system animator duration scale is 0.
 */
package com.dalrinia.vpn.ui;

import app.core.AnimationStateListener;
import app.core.ClickDispatcher;
import app.core.DeferredCallback;
import app.core.LogHelper2;
import app.core.ViewAnimationListener;

import kotlin.jvm.functions.Function0;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ImageDecoder;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RadialGradient;
import android.graphics.Shader;
import android.graphics.drawable.AnimatedImageDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.provider.Settings;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.dalrinia.vpn.site.R;

/**
 * Leopard hero image.
 *
 * - Starts with the static leopard_light_still drawable
 * - On API 28+ the animated leopard_light clip is decoded on a background thread
 *   via ImageDecoder and swapped in once the decode finishes
 * - While a pulse runs, a glow and a ray burst are drawn over the image
 */
public final class LeopardHeroView extends FrameLayout {

    /**
     * Width-to-height ratio used in onMeasure. A height of 100 px gives an image width of (int)
     * 65.79 = 65 px.
     */
    public final float aspectRatio;
    /**
     * 0 means no fixed height, so onMeasure uses the parent's constraints.
     */
    public int heroHeightPx = 0;
    public final ImageView heroImage;
    public Function0 onTap;

    /** 0→1 over PULSE_DURATION; drives glow + ray expansion in dispatchDraw. */
    public float pulseProgress = -1f;  // -1 = inactive
    /**
     * The pulse animator in flight, if any. It is cancelled by a new pulse or by detaching.
     */
    public ValueAnimator animator = null;
    private static final long PULSE_DURATION = 600L;

    /** Index into RING_COLORS for the current burst. */
    public int colorIndex = 0;
    /**
     * Shared by the glow and ray drawing. SCREEN blending lightens the image under it.
     */
    public final Paint glowPaint;

    public Drawable heroDrawable = null;
    /**
     * Bumped by each decode start and by each detach. A result carrying an older number is
     * dropped.
     */
    public int decodeGeneration = 0;

    public LeopardHeroView(Context context, AttributeSet attrs) {
        // Passes 4, which leaves the 2 bit clear, so attrs is kept.
        this(context,attrs,4);
    }

    public LeopardHeroView(Context context, AttributeSet attrs, int mask) {
        // bit 2 of mask means attrs was not given
        super(context, (mask & 2) != 0 ? null : attrs,0);
        this.aspectRatio = 0.65789473f;
        this.pulseProgress = -1f;
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        p.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SCREEN));
        this.glowPaint = p;
        this.heroImage = new ImageView(context);
        heroImage.setImageResource(R.drawable.leopard_light_still);
        heroImage.setScaleType(ImageView.ScaleType.FIT_CENTER);

        // WRAP_CONTENT width with MATCH_PARENT height. onMeasure then measures the child exactly
        // from the chosen height.
        addView(heroImage, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, Gravity.CENTER));

        setFocusable(false);

        setOnClickListener(new ClickDispatcher(this, 10));

        // Draws into its own hardware layer, so the SCREEN blend combines with this view's
        // content.
        setLayerType(View.LAYER_TYPE_HARDWARE, null);
    }

    public final Function0 getOnTap() {
        return onTap;
    }

    public final void setOnTap(Function0 onTap) {
        this.onTap = onTap;
    }

    public final void setHeroHeightPx(int heightPx) {
        // Re-layout happens only on a real change.
        if (this.heroHeightPx != heightPx) {
            this.heroHeightPx = heightPx;
            requestLayout();
        }
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        startDecodeThread();
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (animator != null) animator.cancel();
        animator = null;
        // Any decode still running now carries an old generation, so applyDecodedHero ignores it.
        decodeGeneration++;
        if (Build.VERSION.SDK_INT >= 28) {
            AnimatedImageDrawable animDrawable = null;
            Drawable drawable = heroDrawable;
            if (drawable instanceof AnimatedImageDrawable) {
                animDrawable = (AnimatedImageDrawable) drawable;
            }
            // Stops the clip while detached. heroDrawable itself is kept.
            if (animDrawable != null) animDrawable.stop();
        }
    }

    public final void startDecodeThread() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                float scale = Settings.Global.getFloat(getContext().getContentResolver(),
                        Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
                // A scale of 0 means the user turned animations off, so the still image stays. If
                // the setting cannot be read, the decode goes ahead.
                if (scale == 0f) return;
            } catch (Exception ignored) {
            }
            // The number is taken on the UI thread before the thread starts, so it can be compared
            // later.
            final int generation = ++decodeGeneration;
            Thread t = new Thread(new DeferredCallback(this, getResources(),generation, 7));
            t.setName("leopard-decode");
            // As a daemon, the thread does not keep the process alive.
            t.setDaemon(true);
            t.start();
        }
    }

    public static void decodeHeroAnimation(LeopardHeroView view, Resources resources, int i) {
        Drawable drawableDecode = null;
        try {
            ImageDecoder.Source source = ImageDecoder.createSource(resources, R.raw.leopard_light);
            drawableDecode = ImageDecoder.decodeDrawable(source);
        } catch (Exception e) {
            // On failure only the still image remains shown.
            LogHelper2.logError("leopard clip failed, still only: ", e.getMessage(), "LeopardHero");
        }
        if (drawableDecode instanceof AnimatedImageDrawable) {
            // Only an animated result is posted to the view's UI thread together with its
            // generation.
            view.post(new DeferredCallback(i,view,drawableDecode));
        }
    }

    public static void applyDecodedHero(int i, LeopardHeroView view, Drawable drawableDecode) {
        // ignore results of decodes that were superseded or finished after detach
        if (i == view.decodeGeneration && view.isAttachedToWindow()) {
            Drawable oldDrawable = view.heroDrawable;
            AnimatedImageDrawable oldAnim = LogHelper2.isAnimated(oldDrawable);
            if (oldAnim != null) oldAnim.stop();
            AnimatedImageDrawable aid = (AnimatedImageDrawable) drawableDecode;
            // With a repeat count of 0 the clip plays once.
            aid.setRepeatCount(0);
            view.heroDrawable = drawableDecode;
            view.heroImage.setImageDrawable(aid);
            aid.start();
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Fixed-height path: the image is forced to heroHeightPx × ratio wide and heroHeightPx
        // high. The view takes the offered width and that height.
        if (heroHeightPx > 0) {
            heroImage.measure(
                MeasureSpec.makeMeasureSpec((int)(heroHeightPx * aspectRatio), MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(heroHeightPx, MeasureSpec.EXACTLY)
            );
            setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), heroHeightPx);
            return;
        }
        int hSize = MeasureSpec.getSize(heightMeasureSpec);
        int hMode = MeasureSpec.getMode(heightMeasureSpec);
        // First pass: lets the image size itself within the offered width and height.
        heroImage.measure(
            MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.AT_MOST),
            hMode == MeasureSpec.UNSPECIFIED
                ? MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                : MeasureSpec.makeMeasureSpec(hSize, MeasureSpec.AT_MOST)
        );
        // An EXACTLY height wins. Otherwise the image's own measured height is used.
        int h = hMode == MeasureSpec.EXACTLY ? hSize : heroImage.getMeasuredHeight();
        // Second pass: fixes the image to that height and its ratio width. For example, EXACTLY
        // 400 gives 263 × 400.
        heroImage.measure(
            MeasureSpec.makeMeasureSpec((int)(h * aspectRatio), MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY)
        );
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), h);
    }

    // colors defined as ARGB ints
    public static final int[] RING_COLORS = {
            0xFFFF3B3B,  // 0 — red
            0xFFFFD23B,  // 1 — yellow
            0xFF3BFF6E,  // 2 — green
            0xFF3BE1FF,  // 3 — cyan
            0xFFB23BFF,  // 4 — purple
            0xFFFF3BE1,  // 5 — pink
        0xFFFF8A3B,  // 6 — orange
        0xFF3B7BFF,  // 7 — blue
        0xFFFFFFFF,  // 8 — white
        0xFF39FFC2,  // 9 — mint
    };

    /**
     * Clamps alpha to 0..1 and replaces the top byte. For example, 0xFFFF3B3B with 0.5 gives a =
     * 127 and 0x7FFF3B3B.
     */
    public static int withAlpha(int color, float alpha) {
        int a = (int) (255f * Math.max(0f, Math.min(1f, alpha)));
        return (color & 0x00FFFFFF) | (a << 24);
    }

    /**
     * dispatchDraw runs after the children are drawn.
     * Only draws the expanding glow burst on top of the leopard image.
     */
    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);

        // -1 marks no pulse running, so only the image is drawn.
        float progress = pulseProgress;
        if (progress < 0f) {
            return;
        }

        // Sizes are relative to the fixed hero height if one is set.
        int h = heroHeightPx > 0 ? heroHeightPx : getHeight();
        if (h <= 0) {
            return;
        }

        float cx     = getWidth()  / 2f;
        float cy     = getHeight() / 2f;
        float inv    = 1f - progress;
        // colorIndex wraps over the ten RING_COLORS.
        int   color  = RING_COLORS[colorIndex % RING_COLORS.length];

        // ── central glow — reuses glowPaint, new shader each call ────────────
        float glowRadius = h * 0.30f * (0.2f + 1.5f * progress);
        RadialGradient gg = new RadialGradient(
                cx, cy, glowRadius,
                withAlpha(color, 0.9f * inv),
                withAlpha(color, 0f),
                Shader.TileMode.CLAMP
        );
        glowPaint.setShader(gg);
        glowPaint.setStyle(Paint.Style.FILL);
        canvas.drawCircle(cx, cy, glowRadius, glowPaint);

        // ── expanding ray burst — draw lines directly, no Path allocation ────
        float expansion = progress * (h * 0.62f * 1.15f);
        if (expansion <= 0f) {
            return;
        }

        glowPaint.setStyle(Paint.Style.STROKE);
        // The stroke is 3 dp converted to pixels.
        glowPaint.setStrokeWidth(3f * getResources().getDisplayMetrics().density);
        glowPaint.setStrokeCap(Paint.Cap.ROUND);

        for (int i = 0; i < 12; i++) {
            int segColor = RING_COLORS[(colorIndex + i) % RING_COLORS.length];
            // The rays are 30° apart, starting at -90°, which points straight up because screen y
            // grows downward.
            double angle = Math.toRadians(i * 360.0 / 12 - 90.0);
            float ex = cx + (float) (expansion * Math.cos(angle));
            float ey = cy + (float) (expansion * Math.sin(angle));

            // Each ray fades from the current pulse alpha at the centre to clear at its tip.
            LinearGradient lg = new LinearGradient(
                    cx, cy, ex, ey,
                    withAlpha(segColor, inv),
                    withAlpha(segColor, 0f),
                    Shader.TileMode.CLAMP
            );
            glowPaint.setShader(lg);
            canvas.drawLine(cx, cy, ex, ey, glowPaint);
        }

        // Clears the last ray shader so it is not reused on the next draw.
        glowPaint.setShader(null);
    }

    /**
     * Starts a burst pulse:
     * 1. Advance the color index
     * 2. Start the burst animation (interrupts any running burst)
     */
    public final void startPulseAnimation() {
        try {
            float scale = Settings.Global.getFloat(getContext().getContentResolver(),
                    Settings.Global.ANIMATOR_DURATION_SCALE, 1f);
            if (scale == 0f) return; // global animations disabled (animator duration scale 0)
        } catch (Exception ignored) {}
        // Each pulse moves to the next colour, so consecutive bursts differ.
        colorIndex += 1;
        // A new tap restarts the burst from 0 instead of stacking animations.
        if (animator != null) animator.cancel();
        ValueAnimator va = ValueAnimator.ofFloat(0f, 1f);
        va.setDuration(PULSE_DURATION);
        va.setInterpolator(new DecelerateInterpolator());
        va.addUpdateListener(new ViewAnimationListener(this, 2));
        va.addListener(new AnimationStateListener(this, 6));
        va.start();
        // Kept so the next pulse or a detach can cancel it.
        animator = va;
    }
}
