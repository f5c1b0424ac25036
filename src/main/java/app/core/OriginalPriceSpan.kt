package app.core

import android.graphics.Canvas
import android.graphics.Paint
import android.text.style.ReplacementSpan
import kotlin.math.roundToInt

/** The old price before a discount: drawn in [color] and struck through by a line 1.5 dp thick. */
class OriginalPriceSpan(private val color: Int, private val density: Float) : ReplacementSpan() {
    override fun getSize(paint: Paint, text: CharSequence, start: Int, end: Int, fm: Paint.FontMetricsInt?): Int {
        fm?.let { paint.getFontMetricsInt(it) }
        return paint.measureText(text, start, end).roundToInt()
    }

    override fun draw(canvas: Canvas, text: CharSequence, start: Int, end: Int, x: Float, top: Int, y: Int, bottom: Int, paint: Paint) {
        val oldColor = paint.color
        val oldWidth = paint.strokeWidth
        paint.color = color
        canvas.drawText(text, start, end, x, y.toFloat(), paint)
        // The line runs through the middle of the lowercase letters.
        val lineY = y + (paint.ascent() + paint.descent()) / 2f * 0.8f
        paint.strokeWidth = 1.5f * density
        canvas.drawLine(x, lineY, x + paint.measureText(text, start, end), lineY, paint)
        paint.color = oldColor
        paint.strokeWidth = oldWidth
    }
}
