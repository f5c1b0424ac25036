/*
 * Draws the text layer of an invite card in onDraw from five public fields: an accent dash, an
 * eyebrow, a headline, a caption, an optional progress bar and an optional tag with a dashed
 * outline. Every position and size is a fraction of the view's width or height, so the layout
 * scales with the view. The paints, the RectF and the typefaces are created once and reused on
 * every draw. textPaint is set up again before each text item, and ellipsizeToFit leaves it at the
 * fitted size, which drawFittedText and the tag code then read for centring and measuring.
 */
package com.dalrinia.vpn.ui.gift;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

/**
 * Лицо инвайт‑карточки поверх арта: тонкая акцентная полоса слева, заглавие,
 * заголовок, надпись, необязательная полоса прогресса и тег внизу.
 * Координаты и размеры — доли от ширины и высоты вида.
 */
public final class GiftInviteFaceView extends View {

    /**
     * Used by both the accent dash and the filled part of the progress bar.
     */
    public static final int ACCENT_COLOR = Color.rgb(0x4F, 0xE0, 0x8C);

    /**
     * These default to empty because drawFittedText calls length() on them and skips empty text.
     * Assigning a field does not redraw the view, so call invalidate() afterwards.
     */
    public String eyebrow = "";
    public String headline = "";
    public String caption = "";
    /** Доля заполнения полосы прогресса (0..1); null — полоса не рисуется. */
    public Float progress;
    /**
     * A null value hides the tag. An empty string still draws the pill, which is then only 2 *
     * tagPadH wide.
     */
    public String badge;

    /**
     * One paint serves all four texts, and onDraw sets typeface, letter spacing, colour and size
     * before each one, so the order of those calls matters.
     */
    public final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    public final Paint fillPaint;
    public final Paint strokePaint;
    public final RectF rect = new RectF();

    public final Typeface boldTypeface;
    public final Typeface mediumTypeface;
    public final Typeface monoTypeface;

    public GiftInviteFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        fillPaint.setStyle(Paint.Style.FILL);
        strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        strokePaint.setStyle(Paint.Style.STROKE);
        boldTypeface = Typeface.create("sans-serif", Typeface.BOLD);
        mediumTypeface = Typeface.create("sans-serif-medium", Typeface.NORMAL);
        monoTypeface = Typeface.create(Typeface.MONOSPACE, Typeface.BOLD);
    }

    /**
     * Measures the text at size. If it is too wide, the size is scaled by maxWidth / width, but
     * never below minScaleFraction, and whatever still overflows is cut with an end ellipsis.
     * Example: size 20, width 200, maxWidth 100 and min 0.7 give max(0.7, 0.5) = 0.7, so size 14;
     * the text is still about 140 wide and gets ellipsized to 100. The paint keeps the new size
     * when the method returns.
     */
    public final String ellipsizeToFit(String text, float size, float maxWidth, float minScaleFraction) {
        textPaint.setTextSize(size);
        float width = textPaint.measureText(text);
        if (width > maxWidth) {
            float scale = Math.max(minScaleFraction, maxWidth / width);
            textPaint.setTextSize(size * scale);
        }
        return TextUtils.ellipsize(text, textPaint, maxWidth, TextUtils.TruncateAt.END).toString();
    }

    public final void drawFittedText(Canvas canvas, String text, float x, float baselineCenter,
                                     float size, float maxWidth, float minScaleFraction) {
        // Empty text draws nothing.
        if (text.length() == 0) {
            return;
        }
        String fitted = ellipsizeToFit(text, size, maxWidth, minScaleFraction);
        // ascent is negative and descent is positive. Example: -15 + 5 = -10, so the baseline goes
        // 5 below the given y, which centres the glyph box on that y.
        float ascentDescent = textPaint.ascent() + textPaint.descent();
        canvas.drawText(fitted, x, baselineCenter - ascentDescent / 2f, textPaint);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float w = getWidth();
        float h = getHeight();
        // The view has no size before layout, so there is nothing to draw yet.
        if (w <= 0 || h <= 0) {
            return;
        }
        // A 6% side margin that anchors the dash, the caption, the progress bar and its fill.
        float pad = w * 0.06f;
        float density = getResources().getDisplayMetrics().density;

        // Тонкая акцент-линия слева.
        float lineWidth = Math.max(w * 0.003f, 1f);
        // The dash and the eyebrow are centred on this same y, so they line up.
        float lineTop = h * 0.534f;
        float lineHeight = w * 0.024f;
        fillPaint.setColor(ACCENT_COLOR);
        // Draws a horizontal dash of length w * 0.024 starting at pad, at least 1 px thick.
        canvas.drawRect(pad, lineTop - lineWidth / 2f, pad + lineHeight,
                lineTop + lineWidth / 2f, fillPaint);

        // Заглавие — мелкий текст с разрядкой.
        textPaint.setTypeface(mediumTypeface);
        textPaint.setLetterSpacing(0.16f);
        // The alpha is (int)(0.75 * 255) = 191.
        textPaint.setColor(Color.argb((int) (0.75f * 255), 255, 255, 255));
        drawFittedText(canvas, eyebrow, w * 0.098f, lineTop, w * 0.016f, w * 0.7f, 0.7f);

        // Заголовок — белый жирный крупно.
        textPaint.setTypeface(boldTypeface);
        textPaint.setLetterSpacing(0f);
        textPaint.setColor(Color.WHITE);
        drawFittedText(canvas, headline, w * 0.058f, h * 0.628f, w * 0.058f, w * 0.7f, 0.6f);

        // Надпись — слабый текст.
        textPaint.setTypeface(Typeface.DEFAULT);
        textPaint.setColor(Color.argb(217, 255, 255, 255));
        drawFittedText(canvas, caption, pad, h * 0.730f, w * 0.025f, w * 0.6f, 0.7f);

        // Полоса прогресса.
        Float fraction = progress;
        if (fraction != null) {
            float barCenter = h * 0.800f;
            float barHeight = w * 0.015f;
            float barWidth = w * 0.59f;
            fillPaint.setColor(Color.argb((int) (0.20f * 255), 255, 255, 255));
            rect.set(pad, barCenter - barHeight / 2f, pad + barWidth, barCenter + barHeight / 2f);
            canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, fillPaint);
            if (fraction > 0f) {
                fillPaint.setColor(ACCENT_COLOR);
                // The fill is never shorter than barHeight, so a small nonzero fraction still
                // shows as a round pill. With w = 1000, barWidth is 590 and barHeight is 15;
                // fraction 0.01 gives 5.9, which becomes 15. A zero fraction draws only the track.
                float fillWidth = Math.max(barWidth * fraction, barHeight);
                rect.set(pad, barCenter - barHeight / 2f, pad + fillWidth, barCenter + barHeight / 2f);
                canvas.drawRoundRect(rect, barHeight / 2f, barHeight / 2f, fillPaint);
            }
        }

        // Тег над нижней кромкой — тёмная пилюля с пунктирной обводкой.
        String tag = badge;
        if (tag != null) {
            float center = h * 0.920f;
            float tagHeight = w * 0.062f;
            float tagPadH = w * 0.02f;
            float radius = w * 0.012f;
            textPaint.setTypeface(monoTypeface);
            textPaint.setLetterSpacing(0.114f);
            textPaint.setColor(Color.WHITE);
            // The text limit is w * 0.7 minus both paddings, which keeps the pill within w * 0.7.
            // With w = 1000 the text gets 660 and the pill at most 700.
            String fitted = ellipsizeToFit(tag, w * 0.022f, w * 0.7f - tagPadH * 2f, 0.6f);
            // Measured at the size ellipsizeToFit left on the paint, so the pill hugs the fitted
            // text.
            float tagWidth = tagPadH * 2f + textPaint.measureText(fitted);
            rect.set(w * 0.058f, center - tagHeight / 2f,
                    w * 0.058f + tagWidth, center + tagHeight / 2f);
            fillPaint.setColor(Color.argb(97, 0, 0, 0));
            canvas.drawRoundRect(rect, radius, radius, fillPaint);
            int ring = Color.argb(77, 255, 255, 255);
            strokePaint.setColor(ring);
            strokePaint.setStrokeWidth(Math.max(w * 0.002f, 1f));
            // The dash lengths scale with density: 4 dp drawn, 3 dp gap.
            strokePaint.setPathEffect(new DashPathEffect(
                    new float[]{4f * density, 3f * density}, 0f));
            canvas.drawRoundRect(rect, radius, radius, strokePaint);
            // Uses the same ascent and descent centring as drawFittedText, applied to the pill's
            // centre line.
            float ascentDescent = textPaint.ascent() + textPaint.descent();
            canvas.drawText(fitted, w * 0.058f + tagPadH,
                    center - ascentDescent / 2f, textPaint);
        }
    }
}
