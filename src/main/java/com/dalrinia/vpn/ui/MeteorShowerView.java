/*
 * Draws an endless shower of coloured meteors that fall from above the top edge and burst into
 * sparks when they reach the bottom. The view runs its own frame loop: onAttachedToWindow resets
 * the clocks and starts it, each onDraw advances the simulation by the real time since the
 * previous frame and re-posts itself while animating is set, and onDetachedFromWindow clears that
 * flag. Each frame spawns, moves, filters and then draws the two lists in that order, with one
 * Paint shared by meteor heads and sparks. Colours come from a hue that stays at 0 for two seconds
 * and then drifts around the colour wheel.
 */
package com.dalrinia.vpn.ui;

import app.core.Meteor;
import kotlin.jvm.internal.Intrinsics;
import kotlin.random.Random;
import kotlin.ranges.RangesKt;
import app.core.Spark;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;

import java.util.ArrayList;
import java.util.Iterator;

public final class MeteorShowerView extends View {

    public final Paint trailPaint;
    public final Paint headPaint;
    /**
     * Live meteors and sparks; only onDraw changes them, refilling each list from a filtered copy
     * every frame.
     */
    public final ArrayList meteors = new ArrayList();
    public final ArrayList sparks = new ArrayList();
    /**
     * Used as a spawn rate: spawnProgress grows by 7 per second, so about seven meteors appear
     * each second.
     */
    public final float meteorSpeed;
    /**
     * Used as downward acceleration for sparks, in pixels per second squared.
     */
    public final float sparkSpeed;
    /**
     * Seconds over which a spark's life drops by 1.0.
     */
    public final float sparkFadeSec;
    /**
     * Fraction of the next meteor built up so far; the remainder carries over between frames.
     */
    public float spawnProgress;
    public long lastFrameTime;
    public long startTime;
    /**
     * While true, every onDraw schedules the next frame.
     */
    public boolean animating;

    public MeteorShowerView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        meteorSpeed = 7.0f;
        sparkSpeed = 900.0f;
        sparkFadeSec = 0.85f;

        Paint trailPaint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        trailPaint1.setStrokeCap(Paint.Cap.ROUND);
        this.trailPaint = trailPaint1;
        this.headPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // Purely decorative: the view takes neither clicks nor focus.
        setClickable(false);
        setFocusable(false);
    }

    public static int hsvColor(float h, float s, int a) {
        // Wraps h into [0,1) even when it is negative before scaling to degrees: h = -0.25 gives
        // -0.25 % 1 = -0.25, plus 1 = 0.75, so 270°. Value is fixed at 1 and alpha is clamped to
        // 0..255.
        float[] hsv = {((h % 1f) + 1f) % 1f * 360f, s, 1f};
        return Color.HSVToColor(RangesKt.coerceIn(a, 0, 255), hsv);
    }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Resetting both times makes the first dt close to zero and restarts the two-second hue
        // delay on every attach.
        long now = System.nanoTime();
        startTime = now;
        lastFrameTime = now;
        animating = true;
        postInvalidateOnAnimation();
    }

    @Override
    public final void onDetachedFromWindow() {
        // onDraw checks this flag before re-posting, so the loop ends after at most one more
        // frame.
        animating = false;
        super.onDetachedFromWindow();
    }

    public static float randomBetween(float min, float max) {
        return (max - min) * Random.Default.nextFloat() + min;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        float w = getWidth();
        float h = getHeight();
        // Before layout the size is zero: the simulation is skipped, but the loop stays alive
        // until a real size arrives.
        if (w <= 0f || h <= 0f) {
            if (animating) postInvalidateOnAnimation();
            return;
        }
        long now = System.nanoTime();
        // dt is clamped to 50 ms, so a 2 s gap between frames moves everything as if only 0.05 s
        // had passed; spawnProgress then grows by at most 7 × 0.05 = 0.35 in one frame.
        float dt = RangesKt.coerceIn((float) ((now - lastFrameTime) / 1e9), 0f, 0.05f);
        lastFrameTime = now;
        float elapsed = (float) ((now - startTime) / 1e9);
        final float hueShiftPerSec = 0.05f;
        final float hueDelay = 2f;
        float baseHue = 0f;
        // Hue stays at 0 for the first two seconds, then moves 0.05 per second, a full cycle every
        // 20 s; at 12 s elapsed it is (12 - 2) × 0.05 = 0.5.
        if (elapsed >= hueDelay) {
            float shifted = (elapsed - hueDelay) * hueShiftPerSec;
            baseHue = ((shifted % 1f) + 1f) % 1f;
        }
        spawnProgress += meteorSpeed * dt;
        // One meteor per whole unit of progress; the fraction is kept for the next frame.
        while (spawnProgress >= 1f) {
            spawnProgress -= 1f;
            float speed = randomBetween(340f, 640f);
            // horiz is an angle in radians from straight down; with |horiz| ≤ 0.5, cos stays above
            // 0.87, so every meteor moves downward while sin tilts it sideways.
            float horiz = randomBetween(-0.5f, 0.5f);
            // Spawns up to 40 px beyond either side and up to 80 px above the top, so meteors
            // enter from off screen.
            final float spawnX = randomBetween(-40f, w + 40f);
            final float spawnY = -randomBetween(0f, 80f);
            meteors.add(new Meteor(
                    spawnX,
                    spawnY,
                    (float) Math.sin(horiz) * speed,
                    (float) Math.cos(horiz) * speed,
                    randomBetween(26f, 80f),
                    randomBetween(1f, 3f),
                    ((((baseHue + randomBetween(-0.04f, 0.04f)) % 1f) + 1f) % 1f)
            ));
        }
        Iterator meteorIt = meteors.iterator();
        Intrinsics.checkNotNullExpressionValue(meteorIt, "iterator(...)");
        while (meteorIt.hasNext()) {
            Object next = meteorIt.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Meteor m = (Meteor) next;
            m.x += m.vx * dt;
            m.y += m.vy * dt;
        }
        ArrayList sMeteors = new ArrayList(meteors.size());
        Iterator filterIt = meteors.iterator();
        Intrinsics.checkNotNullExpressionValue(filterIt, "iterator(...)");
        while (filterIt.hasNext()) {
            Object next = filterIt.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Meteor meteor = (Meteor) next;
            // A meteor at or past the bottom is dropped and replaced by 6 to 11 sparks on the last
            // pixel row (nextInt's upper bound is exclusive).
            if (meteor.y >= h) {
                // The meteor hit the bottom edge: burst into sparks flying upwards.
                float burstX = meteor.x;
                float hueAtHit = meteor.hue;
                int count = Random.Default.nextInt(6, 12);
                for (int i = 0; i < count; i++) {
                    // Angles in [-π, 0] give sin ≤ 0, and y grows downward, so every spark starts
                    // moving up or sideways.
                    float angle = randomBetween(-3.1415927f, 0f);
                    float speed = randomBetween(80f, 280f);
                    sparks.add(new Spark(
                            burstX,
                            h - 1f,
                            (float) Math.cos(angle) * speed,
                            (float) Math.sin(angle) * speed,
                            randomBetween(1.5f, 3.5f),
                            ((((hueAtHit + randomBetween(-0.12f, 0.12f)) % 1f) + 1f) % 1f)
                    ));
                }
                continue;
            }
            // Meteors more than 60 px past either side are dropped; new ones spawn within 40 px,
            // so they start inside this band.
            if (meteor.x > -60f && meteor.x < w + 60f) {
                sMeteors.add(meteor);
            }
        }
        // Refilling the same list object keeps the field's reference valid for the next frame.
        meteors.clear();
        meteors.addAll(sMeteors);
        ArrayList sSparks = new ArrayList(sparks.size());
        Iterator it = sparks.iterator();
        Intrinsics.checkNotNullExpressionValue(it, "iterator(...)");
        while (it.hasNext()) {
            Object next = it.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Spark s = (Spark) next;
            // Gravity is applied first, so this frame's movement already includes the added speed.
            s.vy += sparkSpeed * dt;
            s.x += s.vx * dt;
            s.y += s.vy * dt;
            // Life falls by dt/0.85 each frame, so it loses 0.5 over 0.425 s; sparks at or below
            // zero are dropped.
            s.life -= dt / sparkFadeSec;
            if (s.life > 0f) {
                sSparks.add(s);
            }
        }
        sparks.clear();
        sparks.addAll(sSparks);
        Iterator mIt = meteors.iterator();
        Intrinsics.checkNotNullExpressionValue(mIt, "iterator(...)");
        while (mIt.hasNext()) {
            Object next = mIt.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Meteor meteor = (Meteor) next;
            float thick = meteor.width;
            float vx = meteor.vx;
            float vy = meteor.vy;
            float hue = meteor.hue;
            // A floor of 1 avoids dividing by zero for a meteor with no speed.
            float speedLen = Math.max(1f, (float) Math.hypot(vx, vy));
            float tailLen = meteor.length;
            // The tail point lies tailLen pixels behind the head along the unit direction of
            // motion.
            float tailX = meteor.x - (vx / speedLen) * tailLen;
            float tailY = meteor.y - (vy / speedLen) * tailLen;
            int headColor = hsvColor(hue, 0.85f, 255);
            int tailColor = hsvColor(hue, 0.85f, 0);
            // The gradient runs from fully transparent at the tail to opaque at the head, so the
            // trail fades out behind the meteor; a new shader is built for each meteor every
            // frame.
            LinearGradient grad = new LinearGradient(
                    tailX, tailY, meteor.x, meteor.y,
                    tailColor, headColor,
                    Shader.TileMode.CLAMP
            );
            trailPaint.setShader(grad);
            trailPaint.setStrokeWidth(thick);
            canvas.drawLine(tailX, tailY, meteor.x, meteor.y, trailPaint);
            // The head is a circle with a radius equal to the trail width, at alpha 229.
            headPaint.setColor(hsvColor(hue, 0.85f, 229));
            canvas.drawCircle(meteor.x, meteor.y, thick, headPaint);
        }
        Iterator sIt = sparks.iterator();
        Intrinsics.checkNotNullExpressionValue(sIt, "iterator(...)");
        while (sIt.hasNext()) {
            Object next = sIt.next();
            Intrinsics.checkNotNullExpressionValue(next, "next(...)");
            Spark s = (Spark) next;
            // Alpha and radius both scale with life, so a spark at life 0.5 draws at alpha 127
            // with half its radius.
            float life = Math.max(0f, s.life);
            int c = hsvColor(s.hue, 0.8f, (int) (255 * life));
            headPaint.setColor(c);
            canvas.drawCircle(s.x, s.y, s.radius * life, headPaint);
        }
        // The next frame is scheduled only while the view is attached.
        if (animating) postInvalidateOnAnimation();
    }
}
