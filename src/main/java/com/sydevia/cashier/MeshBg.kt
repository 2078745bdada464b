package com.sydevia.cashier

import android.app.Activity
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader

/**
 * Mesh-gradient background. Blobs are drawn with RadialGradient at quarter
 * resolution, then blurred by scaling down and back up. Cached per
 * (size + theme + base colour) and rebuilt on change.
 */
object MeshBg {
    private var key = ""
    private var base: Bitmap? = null
    private var blur: Bitmap? = null

    private fun blob(c: Canvas, color: Int, alpha: Float, cx: Float, cy: Float, r: Float, night: Boolean) {
        // At night a blob keeps 55% of its alpha: 0.34 gives alpha 47 instead of 86.
        val blobAlpha = if (night) alpha * 0.55f else alpha
        val p = Paint(Paint.ANTI_ALIAS_FLAG)
        p.shader = RadialGradient(cx, cy, r,
            Color.argb((255 * blobAlpha).toInt(), Color.red(color), Color.green(color), Color.blue(color)),
            Color.TRANSPARENT, Shader.TileMode.CLAMP)
        c.drawCircle(cx, cy, r, p)
    }

    /**
     * Synchronized so two callers cannot rebuild the bitmaps at once.
     */
    @Synchronized private fun ensure(w: Int, h: Int, bgc: Int, night: Boolean,
                                     blue: Int, purple: Int, green: Int, orange: Int) {
        val k = "${w}x${h}:${night}:${bgc}"
        if (key == k && base != null && blur != null) return
        key = k
        // Quarter size with a floor: 1080x2400 gives 270x600, while 320x480 is raised to 96x160.
        val bw = (w / 4).coerceAtLeast(96); val bh = (h / 4).coerceAtLeast(160)
        val tiny = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_8888)
        val c = Canvas(tiny); c.drawColor(bgc)
        blob(c, blue, 0.34f, bw * 0.85f, bh * 0.10f, bw * 0.75f, night)
        blob(c, purple, 0.30f, bw * 0.08f, bh * 0.72f, bw * 0.85f, night)
        blob(c, green, 0.18f, bw * 0.80f, bh * 0.88f, bw * 0.60f, night)
        blob(c, orange, 0.14f, bw * 0.15f, bh * 0.30f, bw * 0.55f, night)
        base = tiny
        // Blur by shrinking to a sixth with filtering and scaling back up: 270x600 becomes 45x100,
        // then 270x600 again.
        val down = Bitmap.createScaledBitmap(tiny, (bw / 6).coerceAtLeast(16), (bh / 6).coerceAtLeast(24), true)
        blur = Bitmap.createScaledBitmap(down, bw, bh, true)
        // createScaledBitmap may return its source, and tiny is kept as base, so it must not be
        // recycled.
        if (down != tiny) down.recycle()
    }

    /** The raw (sharp) gradient base bitmap — quarter screen resolution */
    fun base(act: Activity, bgc: Int, night: Boolean, blue: Int, purple: Int, green: Int, orange: Int): Bitmap {
        val dm = act.resources.displayMetrics
        ensure(dm.widthPixels, dm.heightPixels, bgc, night, blue, purple, green, orange)
        // Non-null here, because ensure either returned with base set or just assigned it.
        return base!!
    }

    /** The blurred variant, or null before the first base() call */
    fun blurred(): Bitmap? = blur
}
