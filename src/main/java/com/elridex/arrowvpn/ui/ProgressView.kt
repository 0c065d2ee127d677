/*
 * Draws a full track ring and then a bar arc on top of it. setProgress stores the fraction and
 * calls invalidate, so onDraw redraws with the new value.
 */
package com.elridex.arrowvpn.ui

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.AttributeSet
import android.view.View

/** A ring that fills clockwise from the top with the given fraction. */
class ProgressView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    private var progress = 0f
    private val track = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        // A 12 dp stroke converted to pixels, so it looks the same on every screen density.
        strokeWidth = 12 * resources.displayMetrics.density
        color = Color.rgb(60, 56, 96)
    }
    /**
     * Copies all of the track's stroke settings; only the colour differs.
     */
    private val bar = Paint(track).apply { color = Color.rgb(0x79, 0x72, 0xff) }

    fun setProgress(value: Float) {
        progress = value
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        // Each side is inset by the full stroke width, so the centred stroke stays inside the
        // view.
        val inset = track.strokeWidth
        canvas.drawArc(inset, inset, width - inset, height - inset, 0f, 360f, false, track)
        // A start of -90 degrees is the top. A progress of 0.25 sweeps 90 degrees and ends at the
        // right.
        canvas.drawArc(inset, inset, width - inset, height - inset, -90f, 360f * progress, false, bar)
    }
}
