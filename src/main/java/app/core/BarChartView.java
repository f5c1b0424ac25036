/*
 * Draws a compact bar chart inside a View. onMeasure takes the offered width and fixes the height
 * at 82 dp, and onDraw splits that width into equal bars with 8 dp gaps between them. Callers set
 * values, labels, topLabel and barColor directly on the public fields, which are read only while
 * drawing. Each bar's height is scaled against the largest value, and a single Paint, Path and
 * RectF are reused for every bar instead of being allocated per draw.
 */
package app.core;

import kotlin.collections.CollectionsKt;
import kotlin.collections.EmptyList;
import kotlin.jvm.internal.Intrinsics;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.View;

import com.dalrinia.vpn.site.R;

import java.util.List;

/**
 * Bar chart drawing rounded bars with labels below. The last bar is drawn
 * opaque with a bold label, and an optional value label sits above it.
 */
public final class BarChartView extends View {

    public int barColor;
    public List<Number> values;
    public List<String> labels;
    public String topLabel;
    public final float density;

    public final Paint barPaint;
    public final Paint labelPaint;
    public final Path barPath;
    public final RectF barRect;

    public BarChartView(Context context) {
        super(context, null);
        this.values = EmptyList.INSTANCE;
        this.labels = EmptyList.INSTANCE;
        this.topLabel = "";
        this.density = getResources().getDisplayMetrics().density;

        Paint paintBar = new Paint(Paint.ANTI_ALIAS_FLAG);
        this.barPaint = paintBar;

        Paint paintLabel = new Paint(Paint.ANTI_ALIAS_FLAG);
        paintLabel.setTextAlign(Paint.Align.CENTER);
        this.labelPaint = paintLabel;

        this.barPath = new Path();
        this.barRect = new RectF();
    }

    @Override
    public final void onDraw(Canvas canvas) {
        Intrinsics.checkNotNullParameter(canvas, "canvas");
        super.onDraw(canvas);
        int size = this.values.size();
        if (size == 0) {
            return;
        }

        float f8 = this.density;
        float f9 = size;
        float width = getWidth();
        float f10 = 8 * f8;
        // Bar width is the view width minus (n-1) gaps, divided by n. For example, a 300 px width
        // at density 2 with 5 bars has 16 px gaps and gives (300-64)/5 = 47.2 px per bar.
        float f11 = (width - ((f9 - 1) * f10)) / f9;

        // Entries must be Long for this max lookup. The scale is 1.15 times the largest value and
        // at least 1, so the tallest bar reaches about 52/1.15 ≈ 45 dp and an all-zero list never
        // divides by zero.
        Long number = (Long) CollectionsKt.maxOrNull((Iterable<Long>) (List) this.values);
        double d8 = Math.max(1.0, 1.15d * (number != null ? number.longValue() : 0L));

        Context context = getContext();
        int theme_fg = context.getColor(R.color.theme_fg);
        int prot_t3 = context.getColor(R.color.prot_t3);
        int prot_line = context.getColor(R.color.prot_line);
        // The bar baseline sits 15 dp above the bottom, which leaves room for the labels, plus a
        // further 2 dp gap.
        float height = getHeight() - (15 * f8);
        float f12 = 2 * f8;
        float f13 = height - f12;
        float f14 = getResources().getConfiguration().fontScale;
        float f15 = 11 * f8;
        // Capping the font scale at 1.2 keeps the 11 dp labels at no more than 13.2 dp, so they
        // still fit the fixed 82 dp height.
        if (f14 > 1.2f) {
            f14 = 1.2f;
        }
        float f16 = f15 * f14;
        Paint paint = this.labelPaint;
        paint.setTextSize(f16);
        Typeface defaultTypeface = Typeface.DEFAULT;
        Typeface boldTypeface = Typeface.DEFAULT_BOLD;

        for (int i8 = 0; i8 < size; i8++) {
            boolean isLast = i8 == size - 1;
            float f17 = (i8 * (f10 + f11)) + 0.0f;
            float f18 = 4 * f8;
            float f19 = (float) (((values.get(i8).doubleValue() / d8) * 52) * f8);
            // Height is value/scale times 52 dp, with a 4 dp floor so zero or tiny values still
            // show a stub.
            float f20 = Math.max(f18, f19);
            Paint bar = this.barPaint;
            bar.setColor(this.barColor);
            bar.setAlpha(isLast ? 255 : 191);
            float top = f13 - f20;
            RectF rect = this.barRect;
            rect.set(f17, top, f17 + f11, f13);
            float f21 = f11 / 2;
            float f22 = f20 / 2;
            // Top corners get up to 6 dp and bottom corners up to 3 dp, each capped at half the
            // bar's width and height so the arcs cannot overrun a short or narrow bar.
            float f23 = Math.min(Math.min(f21, f22), 6 * f8);
            float f24 = Math.min(Math.min(f21, f22), 3 * f8);
            Path path = this.barPath;
            path.reset();
            path.addRoundRect(rect, new float[]{f23, f23, f23, f23, f24, f24, f24, f24}, Path.Direction.CW);
            canvas.drawPath(path, bar);
            paint.setTypeface(isLast ? boldTypeface : defaultTypeface);
            paint.setColor(isLast ? theme_fg : prot_t3);
            float f25 = f17 + f21;
            // The value label is drawn 4 dp above the last bar, and only when topLabel is
            // non-empty.
            if (isLast && this.topLabel.length() > 0) {
                canvas.drawText(this.topLabel, f25, top - (f8 * 4), paint);
            }
            // getOrNull allows fewer labels than values; a bar with no label simply gets no text.
            String str = (String) CollectionsKt.getOrNull(this.labels, i8);
            if (str != null) {
                canvas.drawText(str, f25, getHeight() - (3 * f8), paint);
            }
        }
    }

    @Override
    public final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = MeasureSpec.getSize(widthMeasureSpec);
        // The height spec is ignored, so the view is always 82 dp tall.
        setMeasuredDimension(size, (int) (82 * this.density));
    }
}
