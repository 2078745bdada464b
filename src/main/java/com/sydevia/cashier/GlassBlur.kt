package com.sydevia.cashier

import android.app.Activity
import android.app.ActivityManager
import android.content.Context
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.graphics.drawable.Drawable
import android.os.Build
import android.view.View
import android.widget.ImageView

// Glass effect: draws the part of the background mesh's blurred bitmap that lies
// under the target view with rounded corners, lays a semi-transparent gradient
// tint over it, and strokes the edge last.
//
//  - With no mesh background or blurred bitmap (or zero sizes) only the tint is
//    drawn.
//  - supported() is true only on Android 12+ devices that are not low-RAM.
object GlassBlur {

    fun supported(act: Activity): Boolean {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S) return false
        // getSystemService may return null or an unexpected type, hence the safe cast.
        val manager = act.getSystemService(Context.ACTIVITY_SERVICE) as? ActivityManager
        return manager != null && !manager.isLowRamDevice
    }

    // mesh: a lambda giving the background ImageView. The drawable reads the
    // bitmap afresh at draw time, so it follows the mesh when it is rebuilt.
    fun drawable(
        act: Activity,
        target: View,
        mesh: () -> ImageView?,
        r: Float,
        top: Int,
        bot: Int,
        edge: Int,
        strokeW: Float,
    ): Drawable {
        return BlurDrawable(act, target, mesh, r, top, bot, edge, strokeW)
    }

    private class BlurDrawable(
        val act: Activity,
        val target: View,
        val mesh: () -> ImageView?,
        val r: Float,
        val top: Int,
        val bot: Int,
        val edge: Int,
        val sw: Float,
    ) : Drawable() {

        private val img = Paint(Paint.FILTER_BITMAP_FLAG or Paint.ANTI_ALIAS_FLAG)
        private val tint = Paint(Paint.ANTI_ALIAS_FLAG)
        private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
        private val path = Path()
        private val src = Rect()
        private val bgLoc = IntArray(2); private val targetLoc = IntArray(2)

        override fun draw(c: Canvas) {
            val b = bounds
            path.reset()
            path.addRoundRect(RectF(b), r, r, Path.Direction.CW)
            val bg = mesh()
            val blurred = MeshBg.blurred()
            if (bg != null && blurred != null && bg.width > 0 && bg.height > 0
                && target.width > 0 && target.height > 0) {
                // Bg position → dialog position = the crop window in the source.
                bg.getLocationOnScreen(bgLoc); target.getLocationOnScreen(targetLoc)
                // Scale from bg view pixels to blurred bitmap pixels, e.g. a 270 px bitmap over a
                // 1080 px view gives sx 0.25, so a 200 px offset maps to 50.
                val sx = blurred.width.toFloat() / bg.width
                val sy = blurred.height.toFloat() / bg.height
                // Clamping keeps the window inside the bitmap, but a target outside the bg can
                // still yield an empty or inverted rect.
                src.set(
                    ((targetLoc[0] - bgLoc[0]) * sx).toInt().coerceIn(0, blurred.width - 1),
                    ((targetLoc[1] - bgLoc[1]) * sy).toInt().coerceIn(0, blurred.height - 1),
                    ((targetLoc[0] - bgLoc[0] + target.width) * sx).toInt().coerceIn(1, blurred.width),
                    ((targetLoc[1] - bgLoc[1] + target.height) * sy).toInt().coerceIn(1, blurred.height))
                // Every branch calls save() so the restore() below stays paired, and clips to the
                // rounded path so the tint keeps the corners too.
                if (src.width() > 0 && src.height() > 0) {
                    c.save(); c.clipPath(path)
                    c.drawBitmap(blurred, src, RectF(b), img)
                } else { c.save(); c.clipPath(path) }
            } else {
                c.save(); c.clipPath(path)
            }
            // The shader is rebuilt on each draw so the vertical top→bot gradient follows the
            // current bounds.
            tint.shader = LinearGradient(
                0f, b.top.toFloat(), 0f, b.bottom.toFloat(),
                top, bot, Shader.TileMode.CLAMP)
            c.drawRect(b, tint)
            // Restore before stroking so the edge is not cut by the clip, which would hide the
            // half of the stroke outside the path.
            c.restore()
            stroke.strokeWidth = sw; stroke.color = edge
            c.drawPath(path, stroke)
        }

        /**
         * Only the image and tint follow alpha and the color filter. The stroke paint keeps its
         * own values.
         */
        override fun setAlpha(a: Int) { img.alpha = a; tint.alpha = a }
        override fun setColorFilter(cf: ColorFilter?) { img.colorFilter = cf; tint.colorFilter = cf }
        @Deprecated("Deprecated in Java")
        override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
    }
}
