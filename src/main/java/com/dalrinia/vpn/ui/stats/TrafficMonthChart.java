/*
 * Draws a month of daily traffic as a row of bars in a fixed layout of 30 slots, with dashed grid
 * lines, date labels, a total in the bottom right and, when TrafficMonth reports the data as
 * empty, a centred title and message instead. Callers set the public fields days, selectedIndex,
 * totalText, emptyTitle and emptyMessage, and onDraw reads them on every pass. onTouchEvent turns
 * a tap into a bar index and stores it in selectedIndex; the redraw it triggers dims the other
 * bars and draws a tooltip for that bar. The paints, path and rect are shared between the drawing
 * steps, so each step sets the paint state it needs before drawing.
 */
package com.dalrinia.vpn.ui.stats;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewParent;

import com.dalrinia.vpn.handler.TrafficMonth;
import com.dalrinia.vpn.site.R;

import java.time.LocalDate;

import java.util.List;
import java.util.Locale;

public final class TrafficMonthChart extends View {
    /**
     * Entries are TrafficMonth.Day; bar i sits at x = i * (bar width + barSpacing), and the bar
     * width is sized for 30 slots whatever the list length. An empty list makes onDraw draw
     * nothing.
     */
    public List days;
    /**
     * -1 means no selection; any other value must be a valid index into days, because onDraw reads
     * days.get(selectedIndex) without a bounds check.
     */
    public int selectedIndex;
    public String totalText;
    public String emptyTitle;
    public String emptyMessage;

    /**
     * Height of a bar at full scale, which is two grid steps; the grid lines sit at half and full
     * height.
     */
    public final float barMaxHeight;
    public final float barSpacing;
    public final float density;
    /**
     * Font scale capped at 1.2, so text sizes and the height from onMeasure stop growing past that
     * point.
     */
    public final float fontScale;
    /**
     * barPaint also fills the baseline and the tooltip connector, and gridPaint also strokes the
     * tooltip outline.
     */
    public final Paint barPaint;
    public final Paint gridPaint;
    public final TextPaint textPaint;
    public final Paint tooltipPaint;
    /**
     * path and rect are reused for every bar and for the tooltip, and are reset or set before each
     * shape.
     */
    public final Path path;
    public final RectF rect;
    public final float topPadding;

    public TrafficMonthChart(Context context, AttributeSet attributeSet) {
        super(context, attributeSet);
        this.days = EmptyList.INSTANCE;
        this.selectedIndex = -1;
        this.totalText = "";
        this.emptyTitle = "";
        this.emptyMessage = "";
        this.density = getResources().getDisplayMetrics().density;
        float fontScale = getResources().getConfiguration().fontScale;
        this.fontScale = fontScale > 1.2f ? 1.2f : fontScale;
        this.barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setStyle(Paint.Style.STROKE);
        this.gridPaint = paint;
        this.textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        this.tooltipPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.path = new Path();
        this.rect = new RectF();
        this.topPadding = density * 24.0f;
        this.barMaxHeight = density * 120.0f;
        this.barSpacing = density * 3.0f;
        // Software rendering lets the shadow layer on tooltipPaint show on a rounded rect, which
        // hardware rendering has not always drawn.
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Resolved against the context's current theme on every draw, so the colours follow theme
     * changes.
     */
    public final int resolveColor(int resId) {
        return getContext().getColor(resId);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        int size = this.days.size();
        // With no days at all nothing is drawn, not even the baseline or the total.
        if (size != 0) {
            // The empty state skips the grid, draws the title and message over the bars and
            // returns before any selection or today label.
            boolean isEmpty = TrafficMonth.INSTANCE.isEmpty(this.days);
            // 30 bar widths plus 29 gaps fill the view: at 360 px wide and density 2, the gap is 6
            // px and each bar is (360 - 174) / 30 = 6.2 px.
            float width = (getWidth() - (this.barSpacing * 29)) / 30;
            float top = this.topPadding;
            float baseY = this.barMaxHeight + top;
            int fgColor = resolveColor(R.color.theme_fg);
            int secondaryColor = resolveColor(R.color.prot_t2);
            int tertiaryColor = resolveColor(R.color.prot_t3);
            int lineColor = resolveColor(R.color.prot_line);
            int accentColor = resolveColor(R.color.asmo_accent);
            int gridStepGb = TrafficMonth.INSTANCE.gridStepGb(this.days);
            // The top of the chart stands for two grid steps, in bytes
            double fullScaleBytes = 1.073741824E9d * (gridStepGb * 2.0d);

            if (!isEmpty) {
                this.gridPaint.setColor(lineColor);
                this.gridPaint.setStrokeWidth(1 * this.density);
                this.gridPaint.setPathEffect(new DashPathEffect(new float[]{4 * this.density, 3 * this.density}, 0.0f));
                this.textPaint.setTextSize(10 * this.density * this.fontScale);
                this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                this.textPaint.setColor(tertiaryColor);
                this.textPaint.setTextAlign(Paint.Align.LEFT);
                // Two dashed lines, at half and full bar height, labelled with one and two grid
                // steps; a step of 5 gives "5 GB" and "10 GB".
                for (int line = 1; line < 3; line++) {
                    float lineY = baseY - ((this.barMaxHeight * line) / 2.0f);
                    this.path.reset();
                    this.path.moveTo(0.0f, lineY);
                    this.path.lineTo(getWidth(), lineY);
                    canvas.drawPath(this.path, this.gridPaint);
                    canvas.drawText((gridStepGb * line) + " GB", 0.0f, lineY - (4 * this.density), this.textPaint);
                }
            }
            // The dash effect is cleared here so that the tooltip outline drawn later with
            // gridPaint is solid.
            this.gridPaint.setPathEffect(null);
            int index = 0;
            while (index < size) {
                long bytes = ((TrafficMonth.Day) this.days.get(index)).getBytes();
                float left = (index * (width + this.barSpacing));
                // Zero or negative bytes give a 2 dp stub. Otherwise the height is bytes /
                // fullScaleBytes * barMaxHeight, capped at barMaxHeight and at least 4 dp: with 10
                // GB full scale and 240 px, 2.5 GB gives 60 px.
                float minHeight = bytes <= 0 ? 2 * this.density : Math.max(4 * this.density, (float) ((this.barMaxHeight * (bytes / fullScaleBytes)) > this.barMaxHeight ? this.barMaxHeight : (bytes / fullScaleBytes) * this.barMaxHeight));
                // Zero-byte days use the tertiary colour at 16% alpha in night mode (uiMode bits
                // 48 equal to 32) and 18% otherwise. With a selection, the selected bar keeps the
                // accent alpha and the others drop to 35%. Without one, the last bar is full and
                // the others are at 75%.
                int argb = bytes <= 0 ? Color.argb((int) (255 * ((getResources().getConfiguration().uiMode & 48) == 32 ? 0.16f : 0.18f)), Color.red(tertiaryColor), Color.green(tertiaryColor), Color.blue(tertiaryColor)) : this.selectedIndex >= 0 ? Color.argb((int) (Color.alpha(accentColor) * (index == this.selectedIndex ? 1.0f : 0.35f)), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor)) : Color.argb((int) (Color.alpha(accentColor) * (index == size - 1 ? 1.0f : 0.75f)), Color.red(accentColor), Color.green(accentColor), Color.blue(accentColor));
                this.barPaint.setColor(argb);
                this.rect.set(left, baseY - minHeight, left + width, baseY);
                float maxTopRadius = 3 * this.density;
                float half = 2;
                // Both radii are limited to half the bar's width and height so the rounded corners
                // cannot overlap; a 4 px stub gets 2 px corners instead of 6 px.
                float cornerLimit = Math.min(width / half, minHeight / half);
                float maxBottomRadius = 1.5f * this.density;
                float topRadius = maxTopRadius > cornerLimit ? cornerLimit : maxTopRadius;
                float bottomLimit = Math.min(cornerLimit, minHeight / half);
                float bottomRadius = maxBottomRadius > bottomLimit ? bottomLimit : maxBottomRadius;
                this.path.reset();
                // The radii go in x,y pairs for top-left, top-right, bottom-right and bottom-left,
                // so the top corners are rounder than the bottom ones.
                this.path.addRoundRect(this.rect, new float[]{topRadius, topRadius, topRadius, topRadius, bottomRadius, bottomRadius, bottomRadius, bottomRadius}, Path.Direction.CW);
                canvas.drawPath(this.path, this.barPaint);
                index++;
            }
            this.barPaint.setColor(lineColor);
            // Solid baseline, 1 dp thick, just under the bars.
            canvas.drawRect(0.0f, baseY, getWidth(), baseY + (1 * this.density), this.barPaint);
            Locale locale = getResources().getConfiguration().getLocales().get(0);
            if (locale == null) {
                locale = Locale.getDefault();
            }
            // Label baseline: 6 dp below the chart plus one line of 11 dp text.
            float labelY = (6 * this.density) + baseY + (11 * this.density * this.fontScale);
            this.textPaint.setTextSize(11 * this.density * this.fontScale);
            this.textPaint.setTypeface(Typeface.DEFAULT);
            this.textPaint.setColor(tertiaryColor);
            this.textPaint.setTextAlign(Paint.Align.LEFT);
            // The total is measured in bold because it is drawn bold below; the date labels are
            // then measured in the regular face.
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float totalWidth = this.textPaint.measureText(this.totalText);
            this.textPaint.setTypeface(Typeface.DEFAULT);
            for (Number number : TrafficMonth.INSTANCE.getLABEL_INDICES()) {
                int labelIndex = number.intValue();
                // getOrNull skips label indices past the end of a shorter list.
                TrafficMonth.Day day = (TrafficMonth.Day) CollectionsKt.getOrNull(this.days, labelIndex);
                if (day != null) {
                    LocalDate date = day.getDate();
                    if (date != null) {
                        Intrinsics.checkNotNull(locale);
                        String shortDate = TrafficMonth.INSTANCE.shortDate(date, locale);
                        float dateWidth = this.textPaint.measureText(shortDate);
                        float divisor = 2;
                        // Centered under its bar, but kept clear of the total text on the right
                        float labelX = Math.min(Math.max(0.0f, ((width / divisor) + (labelIndex * (width + this.barSpacing))) - (dateWidth / divisor)), ((getWidth() - totalWidth) - dateWidth) - (8 * this.density));
                        // A negative position means the date cannot fit to the left of the total,
                        // so that label is left out.
                        if (!(labelX < 0.0f)) {
                            canvas.drawText(shortDate, labelX, labelY, this.textPaint);
                        }
                    }
                }
            }
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            this.textPaint.setColor(fgColor);
            this.textPaint.setTextAlign(Paint.Align.RIGHT);
            // Right-aligned, so the text ends at the view's right edge.
            canvas.drawText(this.totalText, getWidth(), labelY, this.textPaint);
            if (isEmpty) {
                // Text column 32 dp narrower than the view and at least 1 px wide, so the layouts
                // always get a positive width.
                int textWidth = (int) (getWidth() - (32 * this.density));
                if (textWidth < 1) {
                    textWidth = 1;
                }
                // Copies are used so that sizes set for the empty-state text do not change the
                // shared textPaint.
                TextPaint titlePaint = new TextPaint(this.textPaint);
                titlePaint.setTextSize(15 * this.density * this.fontScale);
                titlePaint.setTypeface(Typeface.DEFAULT_BOLD);
                titlePaint.setColor(fgColor);
                titlePaint.setTextAlign(Paint.Align.LEFT);
                TextPaint messagePaint = new TextPaint(this.textPaint);
                messagePaint.setTextSize(13 * this.density * this.fontScale);
                messagePaint.setTypeface(Typeface.DEFAULT);
                messagePaint.setColor(secondaryColor);
                messagePaint.setTextAlign(Paint.Align.LEFT);
                String title = this.emptyTitle;
                StaticLayout titleLayout = StaticLayout.Builder.obtain(title, 0, title.length(), titlePaint, textWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                Intrinsics.checkNotNullExpressionValue(titleLayout, "build(...)");
                String message = this.emptyMessage;
                StaticLayout messageLayout = StaticLayout.Builder.obtain(message, 0, message.length(), messagePaint, textWidth).setAlignment(Layout.Alignment.ALIGN_CENTER).build();
                Intrinsics.checkNotNullExpressionValue(messageLayout, "build(...)");
                // The title, a 4 dp gap and the message are centred in the bar area: 240 px minus
                // 108 px of text leaves 66 px above, plus top.
                float height = ((this.barMaxHeight - (titleLayout.getHeight() + (4 * this.density) + messageLayout.getHeight())) / 2) + top;
                // save and restore undo both translations before the method returns.
                canvas.save();
                canvas.translate((getWidth() - textWidth) / 2.0f, height);
                titleLayout.draw(canvas);
                canvas.translate(0.0f, (4 * this.density) + titleLayout.getHeight());
                messageLayout.draw(canvas);
                canvas.restore();
                return;
            }
            int selected = this.selectedIndex;
            if (selected < 0) {
                // Nothing selected: label today's bar with its usage
                long lastBytes = ((TrafficMonth.Day) this.days.get(size - 1)).getBytes();
                // Only drawn when the last day has traffic; the text ends at the right edge, 4 dp
                // above that bar's top.
                if (lastBytes > 0) {
                    float minBar = 4 * this.density;
                    // Same height rule as the bars, so the label follows the bar's top.
                    float lastHeight = (float) (lastBytes / fullScaleBytes * this.barMaxHeight);
                    float lastBarHeight = Math.max(minBar, !(lastHeight > this.barMaxHeight) ? lastHeight : this.barMaxHeight);
                    this.textPaint.setTextSize(11 * this.density * this.fontScale);
                    this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
                    this.textPaint.setColor(fgColor);
                    this.textPaint.setTextAlign(Paint.Align.RIGHT);
                    canvas.drawText(TrafficMonth.INSTANCE.todayGb(lastBytes), getWidth(), baseY - lastBarHeight - minBar, this.textPaint);
                }
                return;
            }
            Intrinsics.checkNotNull(locale);
            TrafficMonth.Day selectedDay = (TrafficMonth.Day) this.days.get(selected);
            String bytesText = TrafficMonth.INSTANCE.formatBytes(selectedDay.getBytes());
            LocalDate selectedDate = selectedDay.getDate();
            String dateText;
            // A day without a date gets an empty second line.
            if (selectedDate == null || (dateText = TrafficMonth.INSTANCE.shortDate(selectedDate, locale)) == null) {
                dateText = "";
            }
            this.textPaint.setTextAlign(Paint.Align.CENTER);
            float titleSize = 13 * this.density * this.fontScale;
            this.textPaint.setTextSize(titleSize);
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            float bytesWidth = this.textPaint.measureText(bytesText);
            float labelSize = 11 * this.density * this.fontScale;
            this.textPaint.setTextSize(labelSize);
            this.textPaint.setTypeface(Typeface.DEFAULT);
            // The tooltip is as wide as the wider of its two lines, each measured in its own size
            // and face, plus 9 dp on each side.
            float tooltipWidth = (18 * this.density) + Math.max(bytesWidth, this.textPaint.measureText(dateText));
            float cornerRadius = 10 * this.density;
            float smallGap = 2 * this.density;
            float minBar = 4 * this.density;
            float centerX = (width / 2) + ((width + this.barSpacing) * selected);
            float halfTooltip = tooltipWidth / 2;
            float maxLeft = getWidth() - tooltipWidth;
            // Height at density 2 and scale 1: 26 + 20 + 4 + 22 + 8 = 80 px, with the tooltip
            // anchored at y = 0.
            float tooltipHeight = titleSize + cornerRadius + smallGap + labelSize + minBar;
            // Centred over the bar but kept inside the view, so tooltips over bars near either
            // edge shift inwards.
            float tooltipLeft = kotlin.ranges.RangesKt.coerceIn(centerX - halfTooltip, 0.0f, maxLeft);
            float selectedHeight;
            if (selectedDay.getBytes() <= 0) {
                selectedHeight = smallGap;
            } else {
                float barHeight = (float) (selectedDay.getBytes() / fullScaleBytes * this.barMaxHeight);
                selectedHeight = Math.max(minBar, !(barHeight > this.barMaxHeight) ? barHeight : this.barMaxHeight);
            }
            this.barPaint.setColor(tertiaryColor);
            float barTop = baseY - selectedHeight;
            // The 1 dp connector is drawn only when the bar's top lies below the tooltip's bottom
            // edge.
            if (barTop > tooltipHeight) {
                // Thin connector from the tooltip down to the selected bar
                float halfLine = 0.5f * this.density;
                canvas.drawRect(centerX - halfLine, tooltipHeight, halfLine + centerX, barTop, this.barPaint);
            }
            this.rect.set(tooltipLeft, 0.0f, tooltipLeft + tooltipWidth, tooltipHeight);
            int tooltipColor = resolveColor(R.color.stats30_tooltip);
            this.tooltipPaint.setColor(tooltipColor);
            // Soft shadow: 6 dp blur, 2 dp down, black at alpha 60.
            this.tooltipPaint.setShadowLayer(6 * this.density, 0.0f, smallGap, Color.argb(60, 0, 0, 0));
            canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.tooltipPaint);
            this.gridPaint.setColor(lineColor);
            this.gridPaint.setStrokeWidth(1 * this.density);
            canvas.drawRoundRect(this.rect, cornerRadius, cornerRadius, this.gridPaint);
            float textX = tooltipLeft + halfTooltip;
            this.textPaint.setTextSize(titleSize);
            this.textPaint.setTypeface(Typeface.DEFAULT_BOLD);
            this.textPaint.setColor(fgColor);
            // The byte count sits 5 dp plus one title height from the top; the date line follows 2
            // dp below it.
            float bytesY = (5 * this.density) + titleSize;
            canvas.drawText(bytesText, textX, bytesY, this.textPaint);
            this.textPaint.setTextSize(labelSize);
            this.textPaint.setTypeface(Typeface.DEFAULT);
            this.textPaint.setColor(secondaryColor);
            canvas.drawText(dateText, textX, smallGap + bytesY + labelSize, this.textPaint);
            return;
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is topPadding + barMaxHeight + 26 dp of label row: 48 + 240 + 52 = 340 px at
        // density 2 and scale 1. The width is taken from the spec as given.
        int size = (int) ((26 * this.density * this.fontScale) + (this.topPadding + this.barMaxHeight));
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), size);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        Intrinsics.checkNotNullParameter(motionEvent, "e");
        // Returning false with no data lets the touch go to other views.
        if (this.days.isEmpty() || TrafficMonth.INSTANCE.isEmpty(this.days)) {
            return false;
        }
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN and 1 is ACTION_UP; every other action goes to View's default handling.
        if (actionMasked != 0) {
            if (actionMasked == 1) {
                float width = (getWidth() - (this.barSpacing * 29)) / 30;
                // The slot comes from x / (bar width + gap), clamped to the list: x = 100 with a
                // 12.2 px slot gives index 8.
                int touchedIndex = kotlin.ranges.RangesKt.coerceIn((int) (motionEvent.getX() / (this.barSpacing + width)), 0, this.days.size() - 1);
                // Tapping the selected bar again clears the selection.
                this.selectedIndex = this.selectedIndex == touchedIndex ? -1 : touchedIndex;
                invalidate();
                // performClick runs on each tap, so click listeners and accessibility see it as a
                // click.
                super.performClick();
                return true;
            }
            return super.onTouchEvent(motionEvent);
        }
        // Claiming ACTION_DOWN by returning true lets the later ACTION_UP arrive; passing false
        // still allows the parent to intercept, for example to scroll.
        ViewParent parent = getParent();
        if (parent != null) {
            parent.requestDisallowInterceptTouchEvent(false);
        }
        return true;
    }

}
