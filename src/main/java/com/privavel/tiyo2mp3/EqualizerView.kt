/*
 * Draws five rounded bars filled with a vertical gradient, either bouncing with a sine wave or
 * standing at fixed resting heights. start() runs an endless ValueAnimator that sweeps phase from
 * 0 to 2π every 1200 ms and invalidates on each frame, and onDraw turns phase into bar heights.
 * stop() cancels the animator and redraws the resting pose. The shader is rebuilt in onSizeChanged
 * because its end points are pixel positions tied to the current height.
 */
package com.privavel.tiyo2mp3

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin

/**
 * Oddiy 5 barli animatsion equalizer (pushti/moviy gradient).
 * start() bosilganda jonli, stop() bosilganda statik holatda chiziladi.
 */
class EqualizerView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyle: Int = 0
) : View(context, attrs, defStyle) {

    private val barCount = 5
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    private val barRect = RectF()

    private var animator: ValueAnimator? = null
    private var phase = 0f
    /**
     * isAnimating chooses between wave heights and restingHeights in onDraw, and it makes a second
     * start() call do nothing.
     */
    private var isAnimating = false

    // Pause paytidagi doimiy holat
    private val restingHeights = floatArrayOf(0.20f, 0.30f, 0.25f, 0.35f, 0.20f)

    private val startColor = 0xFFFF2E93.toInt()
    private val endColor = 0xFF00F2FE.toInt()

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w > 0 && h > 0) {
            // The gradient runs from startColor at the bottom edge to endColor at the top.
            paint.shader = LinearGradient(
                0f, h.toFloat(), 0f, 0f,
                intArrayOf(startColor, endColor),
                null,
                Shader.TileMode.CLAMP
            )
        }
    }

    fun start() {
        if (isAnimating) return
        isAnimating = true
        animator?.cancel()
        animator = ValueAnimator.ofFloat(0f, (PI * 2).toFloat()).apply {
            duration = 1200
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                phase = it.animatedValue as Float
                invalidate()
            }
            start()
        }
    }

    fun stop() {
        isAnimating = false
        animator?.cancel()
        animator = null
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        val w = width.toFloat()
        val h = height.toFloat()
        if (w <= 0f || h <= 0f) return

        // Barlar orasidagi oraliq bar kengligiga teng
        val barWidth = (w / ((barCount * 2) - 1)).coerceAtLeast(4f)
        // With a width of 90, barWidth is 10 and the bars start at 0, 20, 40, 60 and 80.
        for (i in 0 until barCount) {
            val left = i * (barWidth * 2)
            val right = left + barWidth

            val normalized = if (isAnimating) {
                // Taking the absolute sine maps the wave into 0.25..1, so a bar never drops below
                // a quarter of the height. At phase 0, bar 0 sits at 0.25 and bar 1 at about 0.92.
                // The 1.1 offset staggers neighbouring bars.
                val waveValue = (abs(sin(phase + i * 1.1f)) * 0.75f) + 0.25f
                waveValue.coerceIn(0.15f, 1f)
            } else {
                restingHeights[i % restingHeights.size]
            }

            // Bars grow upward from the bottom; a normalized height of 0.25 on a 100-pixel view
            // gives a top of 75.
            val top = h - (normalized * h)
            barRect.set(left, top, right, h)
            val radius = barWidth / 2f
            canvas.drawRoundRect(barRect, radius, radius, paint)
        }
    }

    /**
     * Stopping on detach ends the infinite animator, so it no longer invalidates a view that is
     * off screen.
     */
    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        stop()
    }
}
