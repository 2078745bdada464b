/*
 * Paints three soft circles, each a radial gradient that fades from a tinted color at its center
 * to transparent at its rim. Positions and radii are fractions of the view's size, so the circles
 * scale with the view.
 */
package com.sydevia.cashier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.view.View

/** 3 radial-gradient accent orbs; alpha 0.38 dark / 0.26 light. */
class OrbView(c: Context, internal val night: Boolean) : View(c) {
    private val p = Paint(Paint.ANTI_ALIAS_FLAG)
    override fun onDraw(cv: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val a = if (night) 0.38f else 0.26f
        fun orb(cx: Float, cy: Float, r: Float, color: Int) {
            p.shader = RadialGradient(cx, cy, r, color, Color.TRANSPARENT, Shader.TileMode.CLAMP)
            cv.drawCircle(cx, cy, r, p)
        }
        // Replaces each color's alpha with 255 times a, giving 96 in night mode and 66 otherwise.
        fun withA(c: Int) = Color.argb((255 * a).toInt(), Color.red(c), Color.green(c), Color.blue(c))
        orb(w * 0.95f, h * 0.10f, w * 0.75f, withA(Color.parseColor(if (night) "#0A84FF" else "#5AC8FA")))
        orb(w * 0.00f, h * 0.45f, w * 0.70f, withA(Color.parseColor(if (night) "#5E5CE6" else "#AF52DE")))
        orb(w * 0.85f, h * 0.88f, w * 0.80f, withA(Color.parseColor(if (night) "#30D158" else "#34C759")))
    }
}
