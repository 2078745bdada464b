/*
 * Each animation frame moves the arc's start angle by 6 degrees, so one turn takes 60 frames,
 * about a second at 60 frames per second. The two colour setters redraw at once, and onDraw
 * reapplies colours and stroke width from them on every frame.
 */
package com.sydevia.cashier

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.view.View

/**
 * Indeterminate ring spinner — a dim full-circle track with a 100° orange
 * arc chasing around it.
 *
 * Animation runs via the View's own onAttachedToWindow/onDetachedFromWindow
 * lifecycle — start/stop are automatic.
 */
class LogoSpinner(ctx: Context) : View(ctx) {
    var arcColor = Color.parseColor("#F97316"); set(v){field=v;invalidate()}
    var trackColor = Color.argb(40,120,120,128); set(v){field=v;invalidate()}

    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE;strokeCap=Paint.Cap.ROUND}
    private val sweep = Paint(Paint.ANTI_ALIAS_FLAG).apply{style=Paint.Style.STROKE;strokeCap=Paint.Cap.ROUND}
    private val oval  = RectF()
    private var turn  = 0f
    private var running = false
    /**
     * Posts itself again only while running. stop() clears the flag and drops any queued frame, so
     * the chain ends at once.
     */
    private val tick = object:Runnable{ override fun run(){ turn=(turn+6f)%360f; invalidate(); if(running) postOnAnimation(this) } }

    override fun onAttachedToWindow(){ super.onAttachedToWindow(); start() }
    override fun onDetachedFromWindow(){ stop(); super.onDetachedFromWindow() }

    fun start(){ if(running)return; running=true; postOnAnimation(tick) }
    fun stop(){ running=false; removeCallbacks(tick) }

    override fun onDraw(canvas: Canvas){
        super.onDraw(canvas)
        val strokeW = dp(3.5f)
        track.strokeWidth = strokeW; sweep.strokeWidth = strokeW
        track.color = trackColor
        sweep.color = arcColor
        // Half the stroke plus 1 dp keeps the round stroke inside the view. Example: density 2
        // gives a 7 px stroke and a 5.5 px inset.
        val inset = strokeW/2f + dp(1f)
        oval.set(inset, inset, width-inset, height-inset)
        canvas.drawOval(oval, track)
        canvas.drawArc(oval, turn, 100f, false, sweep)
    }

    private fun dp(v:Float)=v*resources.displayMetrics.density
}
