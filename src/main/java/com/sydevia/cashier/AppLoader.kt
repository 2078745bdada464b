/*
 * Draws a spinning loader in four layers: a faint full circle as a track, a 280° arc, a
 * translucent disc inside it, and the app icon on top. The ring turns through an infinite
 * one-second animator. Each animator update stores the angle and calls invalidate, so onDraw
 * repaints the arc at its new start. The animator starts when the view is attached and is
 * cancelled when it is detached. The icon is rendered into a bitmap once at construction. If that
 * fails, only the ring and the disc are drawn.
 */
package com.sydevia.cashier

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.view.View
import android.view.animation.LinearInterpolator
import androidx.core.content.ContextCompat
import kotlin.math.min

/**
 * مؤشر تحميل: حلقة بتلف حوالين قرص فيه أيقونة التطبيق.
 */
class AppLoader(
    ctx: Context,
    sizeDp: Int = 64,
    // لون الحلقة الافتراضي (برتقالي التطبيق).
    private val ringColor: Int = 0xFFF97316.toInt(),
    private val trackColor: Int = 0x33FFFFFF,
) : View(ctx) {

    /**
     * Stroke width in pixels. It is also subtracted from the radius in onDraw so the thick stroke
     * stays inside the view bounds.
     */
    private val stroke = dp(3.5f)
    private val ring = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke.toFloat()
        strokeCap = Paint.Cap.ROUND; color = ringColor
    }
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = stroke.toFloat(); color = trackColor
    }
    private val disc = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
    private val iconPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply { isFilterBitmap = true }

    private var angle = 0f
    private val box = RectF()
    // أيقونة التطبيق مرسومة مرة واحدة على bitmap مربع
    private val iconBmp: Bitmap? = try {
        val src = ContextCompat.getDrawable(ctx, R.mipmap.ic_launcher)
            ?: ctx.packageManager.getApplicationIcon(ctx.packageName)
        // createBitmap rejects a zero size, so the size is floored at 1 pixel.
        val size = dp(48f).coerceAtLeast(1)
        Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888).also { b ->
            val c = Canvas(b)
            src.setBounds(0, 0, b.width, b.height)
            src.draw(c)
        }
    } catch (_: Throwable) { null }
    /**
     * Goes linearly from 0 to 360 in 1000 ms, so the ring makes one full turn per second at a
     * steady speed.
     */
    private val spin = ValueAnimator.ofFloat(0f, 360f).apply {
        duration = 1000L; repeatCount = ValueAnimator.INFINITE; interpolator = LinearInterpolator()
        addUpdateListener { angle = it.animatedValue as Float; invalidate() }
    }

    /**
     * Rounds dp to the nearest pixel. For example, 3.5 dp at density 2 gives 7.5, which truncates
     * to 7.
     */
    private fun dp(v: Float): Int = (v * resources.displayMetrics.density + 0.5f).toInt()

    /**
     * The isStarted check avoids starting an animator that is already running. After a detach
     * cancels it, a later attach starts it again.
     */
    override fun onAttachedToWindow() { super.onAttachedToWindow(); if (!spin.isStarted) spin.start() }
    override fun onDetachedFromWindow() { spin.cancel(); super.onDetachedFromWindow() }

    override fun onDraw(canvas: Canvas) {
        // Example: a 64 dp view at density 2 is 128 px wide and the stroke is 7 px, so r = 64 − 7
        // = 57.
        val r = min(width, height) / 2f - stroke
        val cx = width / 2f; val cy = height / 2f
        canvas.drawCircle(cx, cy, r, track)
        box.set(cx - r, cy - r, cx + r, cy + r)
        // The arc starts at the animated angle and spans 280°, leaving an 80° gap that shows the
        // turning.
        canvas.drawArc(box, angle, 280f, false, ring)                  // الحلقة اللفّافة
        val discR = r * 0.62f
        canvas.drawCircle(cx, cy, discR, disc)                         // قرص هادي تحت الأيقونة
        iconBmp?.let { bmp ->
            val s = (discR * 1.5f).toInt().coerceAtLeast(1)            // الأيقونة في منتصف القرص
            val dst = RectF(cx - s / 2f, cy - s / 2f, cx + s / 2f, cy + s / 2f)
            canvas.drawBitmap(bmp, null, dst, iconPaint)
        }
    }
}
