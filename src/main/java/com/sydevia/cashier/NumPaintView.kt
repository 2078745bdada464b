/*
 * Draws one fixed string with a set size, color and weight. onMeasure requests the full-size text
 * width plus padding, never less than minWidthPx, and the line height plus padding. onDraw then
 * resets the size on each draw and shrinks it to the width actually granted.
 */
package com.sydevia.cashier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Typeface
import android.view.View

// Draws a centered number, shrinking the text (down to 9sp) until it fits the view width.
class NumPaintView(
    ctx: Context,
    val value: String,
    private val sizePx: Float,
    private val inkColor: Int,
    private val bold: Boolean,
    private val minWidthPx: Int
) : View(ctx) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = inkColor
        textSize = sizePx
        textAlign = Paint.Align.CENTER
        typeface = Typeface.create(Typeface.DEFAULT, if (bold) Typeface.BOLD else Typeface.NORMAL)
    }

    private fun dpLocal(v: Float): Float = v * resources.displayMetrics.density

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = kotlin.math.max(minWidthPx, paint.measureText(value).toInt() + dpLocal(4f).toInt())
        val height = (paint.descent() - paint.ascent()).toInt() + dpLocal(6f).toInt()
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val minPx = resources.displayMetrics.scaledDensity * 9f
        val maxWidth = (width - dpLocal(2f)).coerceAtLeast(1f)
        paint.textSize = sizePx
        // Steps down 0.5px at a time, never below 9sp; e.g. 20px text too wide for the space tries
        // 19.5, 19 and so on until it fits, and text still too wide at 9sp is drawn at 9sp anyway.
        while (paint.measureText(value) > maxWidth && paint.textSize > minPx) paint.textSize = (paint.textSize - .5f).coerceAtLeast(minPx)
        // Ascent is negative, so subtracting half of descent plus ascent moves the baseline below
        // the midline and centers the glyphs vertically.
        val baseline = height / 2f - (paint.descent() + paint.ascent()) / 2f
        canvas.drawText(value, width / 2f, baseline, paint)
    }
}
