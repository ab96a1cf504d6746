/*
 * Draws a spinning vinyl record whose centre label shows album art or, when there is none, a
 * radial gradient. A repeating linear ValueAnimator moves rotationAngle from 0 to 360 degrees
 * every 4.5 seconds and invalidates the view on each frame. onDraw rotates the canvas by that
 * angle around the centre, then paints the base, grooves, sheen, label, border and spindle in that
 * order, all sized from the view's shorter half-side. startSpin, pauseSpin and stopSpin drive the
 * animator through the isSpinning flag, while setAlbumArt swaps the shader that onDraw positions
 * on each pass.
 */
package com.privavel.tiyo2mp3

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RadialGradient
import android.graphics.Shader
import android.graphics.SweepGradient
import android.util.AttributeSet
import android.view.View
import android.view.animation.LinearInterpolator
import kotlin.math.min

class VinylDiscView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {

    /**
     * Degrees applied to the canvas in onDraw; it is written only by the animator listener and
     * reset to 0 by stopSpin.
     */
    private var rotationAngle = 0f
    private var artBitmap: Bitmap? = null
    /**
     * Kept next to artBitmap so onDraw can update its local matrix; it is null whenever no bitmap
     * is set.
     */
    private var artShader: BitmapShader? = null
    private var animator: ValueAnimator? = null
    /**
     * Tracks whether the disc should be turning, so repeated startSpin or pauseSpin calls do
     * nothing.
     */
    private var isSpinning = false

    private val discPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#101014")
    }

    private val groovePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
    }

    private val sheenPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
    }

    private val labelBorderPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 3f
        color = Color.parseColor("#4DFFFFFF")
    }

    private val spindlePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL
        color = Color.parseColor("#0A0A0C")
    }

    private val spindleRingPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeWidth = 2.5f
        color = Color.parseColor("#B0B8C4")
    }

    private val artPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shaderMatrix = Matrix()

    init {
        setupAnimator()
    }

    private fun setupAnimator() {
        // The animator is created once per view and reused; after cancel it can be started again,
        // so startSpin works after stopSpin or detach.
        animator = ValueAnimator.ofFloat(0f, 360f).apply {
            duration = 4500
            repeatCount = ValueAnimator.INFINITE
            interpolator = LinearInterpolator()
            addUpdateListener {
                rotationAngle = it.animatedValue as Float
                invalidate()
            }
        }
    }

    fun startSpin() {
        if (!isSpinning) {
            isSpinning = true
            // Resuming a paused animator continues from the held angle; start is used only when
            // the animator is not running, such as after cancel.
            if (animator?.isPaused == true) {
                animator?.resume()
            } else if (animator?.isRunning == false) {
                animator?.start()
            }
        }
    }

    fun pauseSpin() {
        if (isSpinning) {
            isSpinning = false
            // pause keeps rotationAngle unchanged, so the disc stays drawn at its current angle.
            animator?.pause()
        }
    }

    fun stopSpin() {
        isSpinning = false
        animator?.cancel()
        // Resetting the angle and invalidating redraws the disc unrotated; cancel alone would
        // leave the last frame's angle on screen.
        rotationAngle = 0f
        invalidate()
    }

    fun setAlbumArt(bitmap: Bitmap?) {
        this.artBitmap = bitmap
        if (bitmap != null) {
            // CLAMP repeats edge pixels beyond the bitmap, but onDraw scales the art to cover the
            // label, so the circle samples only inside it.
            artShader = BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
            artPaint.shader = artShader
        } else {
            artShader = null
            artPaint.shader = null
        }
        invalidate()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // The cancelled disc counts as stopped, so a later startSpin() starts it again.
        isSpinning = false
        animator?.cancel()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val width = width.toFloat()
        val height = height.toFloat()
        val cx = width / 2f
        val cy = height / 2f
        // Two pixels are kept clear of the edge; for example, a 200x160 view gives cx 100, cy 80
        // and radius 78. A view that has not been laid out gives a radius of zero or less and
        // draws nothing.
        val radius = min(cx, cy) - 2f

        if (radius <= 0) return

        canvas.save()
        canvas.rotate(rotationAngle, cx, cy)

        // 1. Draw the dark vinyl base
        canvas.drawCircle(cx, cy, radius, discPaint)

        // 2. Draw concentric grooves
        val innerGrooveR = radius * 0.44f
        val outerGrooveR = radius * 0.96f
        val grooveSteps = 15
        // With radius 100, grooves run from 44 to 96 at 52 / 14 ≈ 3.71 apart, with the first and
        // last landing exactly on those bounds.
        val grooveSpacing = (outerGrooveR - innerGrooveR) / (grooveSteps - 1)

        for (i in 0 until grooveSteps) {
            val currentR = innerGrooveR + i * grooveSpacing
            // Every third groove is thicker and brighter
            groovePaint.strokeWidth = if (i % 3 == 0) 1.5f else 0.8f
            groovePaint.color = if (i % 3 == 0) Color.parseColor("#25FFFFFF") else Color.parseColor("#10FFFFFF")
            canvas.drawCircle(cx, cy, currentR, groovePaint)
        }

        // 3. Draw a highlight sheen (sweep gradient reflections)
        val sheenColors = intArrayOf(
            Color.TRANSPARENT,
            Color.parseColor("#35FFFFFF"),
            Color.TRANSPARENT,
            Color.TRANSPARENT,
            Color.parseColor("#35FFFFFF"),
            Color.TRANSPARENT,
            Color.TRANSPARENT
        )
        val sheenPositions = floatArrayOf(0f, 0.12f, 0.25f, 0.5f, 0.62f, 0.75f, 1f)
        // Two translucent bands sit half a turn apart; the gradient is rebuilt each frame and,
        // because it is drawn inside the rotated canvas, turns with the disc.
        val sweepGradient = SweepGradient(cx, cy, sheenColors, sheenPositions)
        sheenPaint.shader = sweepGradient
        canvas.drawCircle(cx, cy, outerGrooveR, sheenPaint)

        // 4. Draw the central label with cover art (or a fallback gradient)
        val labelRadius = radius * 0.40f
        if (artBitmap != null && artShader != null) {
            // Scaling the shorter bitmap side to the label diameter makes the art cover the circle
            // and crops the longer side; for example, labelRadius 40 and a 200x100 bitmap give
            // scale 0.8, a 160x80 image and offsets cx - 80, cy - 40.
            val scale = (labelRadius * 2f) / min(artBitmap!!.width, artBitmap!!.height)
            shaderMatrix.reset()
            shaderMatrix.setScale(scale, scale)
            // Center the scaled bitmap
            val dx = cx - (artBitmap!!.width * scale) / 2f
            val dy = cy - (artBitmap!!.height * scale) / 2f
            shaderMatrix.postTranslate(dx, dy)
            // The matrix is reapplied on every draw because the centre and label size follow the
            // current view size.
            artShader!!.setLocalMatrix(shaderMatrix)
            canvas.drawCircle(cx, cy, labelRadius, artPaint)
        } else {
            // Gradient fallback when no album art is set
            val fallbackGradient = RadialGradient(
                cx, cy, labelRadius,
                intArrayOf(
                    Color.parseColor("#FF2E93"),
                    Color.parseColor("#7928CA"),
                    Color.parseColor("#1E1B4B")
                ),
                floatArrayOf(0f, 0.7f, 1f),
                Shader.TileMode.CLAMP
            )
            // This overwrites artPaint's shader; setAlbumArt assigns its own shader again when a
            // bitmap arrives.
            artPaint.shader = fallbackGradient
            canvas.drawCircle(cx, cy, labelRadius, artPaint)
        }

        // 5. Draw a thin translucent border around the label
        canvas.drawCircle(cx, cy, labelRadius, labelBorderPaint)

        // 6. Draw center spindle hole
        val spindleRadius = labelRadius * 0.22f
        // Fill and ring share one radius, so the ring outlines the hole; for example, labelRadius
        // 40 gives a spindle radius of 8.8.
        canvas.drawCircle(cx, cy, spindleRadius, spindlePaint)
        canvas.drawCircle(cx, cy, spindleRadius, spindleRingPaint)

        // Restoring undoes the rotation so any later drawing on this canvas is not rotated.
        canvas.restore()
    }
}
