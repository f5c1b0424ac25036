package app

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Small bar chart of one week: one bar per value in [weekValues] (scaled to the largest), the
 * matching label from [days] under each bar, and [caption] above the last (today's) bar, in [tint].
 */
class WeekChartView(context: Context) : View(context) {
    var weekValues: List<Long> = emptyList()
    var days: List<String> = emptyList()
    var caption: String = ""
    var tint: Int = 0xFF888888.toInt()

    private val density = resources.displayMetrics.density
    private val bar = Paint(Paint.ANTI_ALIAS_FLAG)
    private val text = Paint(Paint.ANTI_ALIAS_FLAG).apply { textAlign = Paint.Align.CENTER; textSize = 10 * density }
    private val rect = RectF()

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize((96 * density).toInt(), heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val n = weekValues.size
        if (n == 0) return
        val max = weekValues.maxOrNull()?.takeIf { it > 0 } ?: 1L
        val slot = width.toFloat() / n
        val labelH = 16 * density
        val top = 16 * density
        val chartH = height - labelH - top
        bar.color = tint
        text.color = tint
        for (i in 0 until n) {
            val h = maxOf(2 * density, chartH * weekValues[i] / max)
            val cx = slot * i + slot / 2
            rect.set(cx - slot / 4, top + chartH - h, cx + slot / 4, top + chartH)
            bar.alpha = if (i == n - 1) 255 else 110
            canvas.drawRoundRect(rect, 3 * density, 3 * density, bar)
            days.getOrNull(i)?.let { canvas.drawText(it, cx, height - 4 * density, text) }
            if (i == n - 1 && caption.isNotEmpty()) canvas.drawText(caption, cx, rect.top - 4 * density, text)
        }
    }
}
