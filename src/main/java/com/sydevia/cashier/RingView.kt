/*
 * Draws a circular progress ring: a full track circle, then either a spinning 90° arc while
 * indeterminate or an arc from the top filled by fraction, labelled in percent unless compact.
 */
package com.sydevia.cashier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View

class RingView(ctx: Context, private val accent: Int, track: Int,
               private val compact: Boolean = false) : View(ctx) {
    /**
     * Values outside 0..1 are clamped, so 1.4 draws a full ring, and each set redraws.
     */
    var fraction = 0f; set(v) { field = v.coerceIn(0f, 1f); invalidate() }
    var indeterminate = true; set(v) { field = v; invalidate() }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = if (compact) 4.5f else 7f; color = track }
    private val fg = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = if (compact) 4.5f else 7f
        strokeCap = Paint.Cap.ROUND; color = accent }
    private val label = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = accent; textAlign = Paint.Align.CENTER; textSize = 30f
        typeface = Typeface.create("sans-serif-medium", Typeface.BOLD) }
    private val box = RectF()
    override fun onDraw(c: Canvas) {
        val pad = if (compact) 3f else 8f
        box.set(pad, pad, width - pad, height - pad)
        c.drawArc(box, 0f, 360f, false, track)
        if (indeterminate) {
            // The angle comes from the clock and advances one degree per 6 ms, so a full turn
            // takes 2.16 s.
            val rot = (System.currentTimeMillis() / 6 % 360).toFloat()
            c.drawArc(box, rot, 90f, false, fg)
        } else {
            c.drawArc(box, -90f, 360f * fraction, false, fg)
            if (!compact) c.drawText("${(fraction * 100).toInt()}%",
                width / 2f, height / 2f - (label.descent() + label.ascent()) / 2f, label)
        }
        // Schedules another frame in 30 ms so the spinner keeps moving, while determinate rings
        // redraw only when a property changes.
        if (indeterminate) postInvalidateDelayed(30)
    }
}
