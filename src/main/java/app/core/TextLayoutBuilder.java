/*
 * Collects text, paint, width and layout options, then build turns them into a StaticLayout
 * through the platform builder. Single-line text is ellipsized first, and right-to-left single
 * lines are aligned opposite. The fields are public and set before build, which itself writes back
 * text and end.
 */
package app.core;

import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextDirectionHeuristics;
import android.text.TextPaint;
import android.text.TextUtils;

import com.google.android.material.textfield.TextInputLayout;

public final class TextLayoutBuilder {
    public Layout.Alignment alignment;
    public int end;
    public TextUtils.TruncateAt ellipsize;
    public boolean includePad;
    public TextInputHolder inputHolder;
    public boolean isRtl;
    public int maxLines;
    public final TextPaint paint;
    public float spacingAdd;
    public float spacingMult;
    public CharSequence text;
    public final int width;
    /**
     * Passed to the platform only for layouts with more than one line.
     */
    public int hyphenationFrequency = 1;

    public TextLayoutBuilder(CharSequence charSequence, TextPaint textPaint, int i) {
        this.text = charSequence;
        this.paint = textPaint;
        this.width = i;
        this.end = charSequence.length();
        this.alignment = Layout.Alignment.ALIGN_NORMAL;
        this.maxLines = Integer.MAX_VALUE;
        this.spacingAdd = 0.0f;
        this.spacingMult = 1.0f;
        this.includePad = true;
        this.ellipsize = null;
    }

    public final StaticLayout build() {
        // A null text set after construction becomes empty so build still produces a layout.
        if (this.text == null) {
            this.text = "";
        }
        int i = this.width;
        // A negative width is clamped to 0.
        int iMax = Math.max(0, i);
        CharSequence charSequenceEllipsize = this.text;
        if (this.maxLines == 1) {
            // Ellipsizing can shorten the text, so end is clamped to the new length below; 40
            // characters ellipsized to 12 give end 12.
            charSequenceEllipsize = TextUtils.ellipsize(charSequenceEllipsize, this.paint, iMax, this.ellipsize);
        }
        int iMin = Math.min(charSequenceEllipsize.length(), this.end);
        this.end = iMin;
        if (this.isRtl && this.maxLines == 1) {
            this.alignment = Layout.Alignment.ALIGN_OPPOSITE;
        }
        StaticLayout.Builder builderObtain = StaticLayout.Builder.obtain(charSequenceEllipsize, 0, iMin, this.paint, iMax);
        builderObtain.setAlignment(this.alignment);
        builderObtain.setIncludePad(this.includePad);
        builderObtain.setTextDirection(this.isRtl ? TextDirectionHeuristics.RTL : TextDirectionHeuristics.LTR);
        TextUtils.TruncateAt truncateAt = this.ellipsize;
        if (truncateAt != null) {
            builderObtain.setEllipsize(truncateAt);
        }
        builderObtain.setMaxLines(this.maxLines);
        float f = this.spacingAdd;
        // Line spacing is set only when it differs from the defaults of 0 extra and multiplier 1.
        if (f != 0.0f || this.spacingMult != 1.0f) {
            builderObtain.setLineSpacing(f, this.spacingMult);
        }
        if (this.maxLines > 1) {
            builderObtain.setHyphenationFrequency(this.hyphenationFrequency);
        }
        if (this.inputHolder != null) {
            // The break strategy is copied from the edit text of the text input layout held in
            // inputHolder.
            builderObtain.setBreakStrategy(((TextInputLayout) this.inputHolder.layout).editText.getBreakStrategy());
        }
        return builderObtain.build();
    }
}
