/*
 * Draws one of five illustrations chosen once by mode: a logo, an NFC card with pulsing rings, an
 * animated success check, an animated error mark, or a device placeholder. onMeasure takes the
 * full offered width and a height that depends on the mode. Attaching to a window starts an
 * animator that writes a 0..1 animationProgress and invalidates; detaching cancels it. NFC loops
 * forever, SUCCESS and ERROR play once and hold their last frame, and LOGO and DEVICE stay static.
 * Every draw method resets the one shared Paint first, because the previous pass leaves its style,
 * width and cap on it.
 */
package com.briletec.iwsdevices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.view.View
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin

internal class IWSDevicesGraphicView(
    context: Context,
    private val mode: GraphicMode
) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val green = context.getColor(R.color.green)
    private val greenSoft = context.getColor(R.color.green_soft)
    private val red = context.getColor(R.color.red)
    private val redSoft = context.getColor(R.color.red_soft)
    private val ink = context.getColor(R.color.text)
    private val surface = context.getColor(R.color.surface)
    private var animator: ValueAnimator? = null
    private var animationProgress = 0f
    private val devicePlaceholder by lazy {
        DevicePlaceholderDrawable(context, CatalogPlatform.ANDROID)
    }

    /**
     * The height is resolved against the spec, so an AT_MOST limit below the desired size caps it,
     * and an EXACTLY spec replaces it.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val desiredHeight = when (mode) {
            GraphicMode.LOGO -> dp(112)
            GraphicMode.NFC -> dp(276)
            GraphicMode.SUCCESS, GraphicMode.ERROR -> dp(250)
            GraphicMode.DEVICE -> dp(130)
        }
        setMeasuredDimension(
            MeasureSpec.getSize(widthMeasureSpec),
            resolveSize(desiredHeight, heightMeasureSpec)
        )
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // Re-attaching restarts the animation from its first frame, because startAnimation cancels
        // any earlier animator.
        startAnimation()
    }

    override fun onDetachedFromWindow() {
        // Cancelling stops update callbacks from invalidating a view that is no longer shown.
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private fun startAnimation() {
        animator?.cancel()
        // LOGO and DEVICE get no animator, so animationProgress stays 0 and they are drawn once
        // per invalidation.
        animator = when (mode) {
            GraphicMode.NFC -> ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 4_500
                repeatCount = ValueAnimator.INFINITE
                interpolator = LinearInterpolator()
            }

            GraphicMode.SUCCESS -> ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1_200
                interpolator = DecelerateInterpolator()
            }

            GraphicMode.ERROR -> ValueAnimator.ofFloat(0f, 1f).apply {
                duration = 1_650
                interpolator = LinearInterpolator()
            }
            else -> null
        }
        animator?.addUpdateListener {
            // The cast holds because every animator here is built with ofFloat.
            animationProgress = it.animatedValue as Float
            invalidate()
        }
        animator?.start()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        when (mode) {
            GraphicMode.LOGO -> drawLogo(canvas)
            GraphicMode.NFC -> drawNfc(canvas)
            GraphicMode.SUCCESS -> drawSuccess(canvas)
            GraphicMode.ERROR -> drawError(canvas)
            GraphicMode.DEVICE -> drawDevice(canvas)
        }
    }

    private fun drawLogo(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(12).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        paint.strokeJoin = Paint.Join.ROUND
        paint.color = green
        val shell = Path().apply {
            moveTo(cx - dp(34), cy - dp(34))
            lineTo(cx - dp(8), cy - dp(34))
            cubicTo(cx + dp(31), cy - dp(34), cx + dp(31), cy + dp(34), cx - dp(8), cy + dp(34))
            lineTo(cx - dp(34), cy + dp(34))
            close()
        }
        canvas.drawPath(shell, paint)
        canvas.drawLine(cx - dp(18), cy, cx + dp(7), cy, paint)
    }

    private fun drawNfc(canvas: Canvas) {
        val cx = width / 2f
        // The card is placed at a fixed offset from the top rather than at the vertical center,
        // with the antenna point 4dp above its top edge.
        val cardCenter = dp(164).toFloat()
        val cardTop = cardCenter - dp(50)
        val cardBottom = cardCenter + dp(50)
        val antennaY = cardTop - dp(4)
        val maxRadius = min(width * 0.46f, height * 0.50f)

        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(1).toFloat()
        repeat(5) { index ->
            val progress = (animationProgress + index * 0.20f) % 1f
            val radius = dp(8) + (maxRadius - dp(8)) * progress
            val alpha = (96f * (1f - progress).pow(1.45f)).toInt()
            paint.color = Color.argb(alpha, 0, 192, 224)
            canvas.drawCircle(cx, antennaY, radius, paint)
        }

        paint.color = ink
        paint.strokeWidth = dp(2).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        repeat(3) { index ->
            val radius = dp(9 + index * 8).toFloat()
            canvas.drawArc(
                RectF(cx - radius, antennaY - radius, cx + radius, antennaY + radius),
                205f, 130f, false, paint
            )
        }

        val card = RectF(cx - dp(29), cardTop, cx + dp(29), cardBottom)
        // The card is filled after the rings and arcs so it hides them, then outlined with the
        // same 2dp stroke.
        paint.style = Paint.Style.FILL
        paint.color = surface
        canvas.drawRoundRect(card, dp(7).toFloat(), dp(7).toFloat(), paint)
        paint.style = Paint.Style.STROKE
        paint.color = ink
        canvas.drawRoundRect(card, dp(7).toFloat(), dp(7).toFloat(), paint)
        canvas.drawLine(
            cx - dp(6), cardTop + dp(8),
            cx + dp(6), cardTop + dp(8),
            paint
        )
    }

    private fun drawSuccess(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f
        // Stages overlap: the circle grows over the first 34%, the check draws from 12% to 44%,
        // and the burst runs from 18% to the end. At progress 0.5 the circle and check are
        // complete and the burst is at 0.39.
        val scale = (animationProgress / 0.34f).coerceIn(0f, 1f)
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = greenSoft
        canvas.drawCircle(cx, cy, dp(58) * scale, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.color = green
        canvas.drawCircle(cx, cy, dp(58) * scale, paint)

        paint.strokeWidth = dp(8).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        val checkProgress = ((animationProgress - 0.12f) / 0.32f).coerceIn(0f, 1f)
        val path = Path().apply {
            // Every check point is scaled about the center, so at checkProgress 0 the path
            // collapses to one point.
            moveTo(cx - dp(23) * checkProgress, cy)
            lineTo(cx - dp(6) * checkProgress, cy + dp(17) * checkProgress)
            lineTo(cx + dp(29) * checkProgress, cy - dp(23) * checkProgress)
        }
        canvas.drawPath(path, paint)

        val burst = ((animationProgress - 0.18f) / 0.82f).coerceIn(0f, 1f)
        paint.style = Paint.Style.FILL
        repeat(14) { index ->
            val distance = dp(68) + dp(44) * burst
            val angle = (index * (2 * PI / 14) + 0.18).toFloat()
            val x = cx + cos(angle) * distance
            val y = cy + sin(angle) * distance
            val alpha = (230f * (1f - burst).pow(0.70f)).toInt()
            paint.color = Color.argb(alpha, 0, 192, 224)
            canvas.drawCircle(x, y, dp(if (index % 3 == 0) 3 else 2).toFloat(), paint)
        }
    }

    private fun drawError(canvas: Canvas) {
        val cx = width / 2f
        val cy = height / 2f - dp(2)
        // Stages: the circle appears over 0 to 28%, the mark over 8% to 32%, the dots spread out
        // until 46%, then they fall and fade until the end.
        val reveal = (animationProgress / 0.28f).coerceIn(0f, 1f)
        val shatter = ((animationProgress - 0.46f) / (1f - 0.46f)).coerceIn(0f, 1f)
        val wave = (animationProgress / 0.46f).coerceIn(0f, 1f)
        paint.reset()
        paint.isAntiAlias = true
        paint.style = Paint.Style.FILL
        paint.color = redSoft
        canvas.drawCircle(cx, cy, dp(58) * reveal, paint)
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = dp(2).toFloat()
        paint.color = red
        canvas.drawCircle(cx, cy, dp(58) * reveal, paint)

        paint.strokeWidth = dp(8).toFloat()
        paint.strokeCap = Paint.Cap.ROUND
        val mark = ((animationProgress - 0.08f) / 0.24f).coerceIn(0f, 1f)
        // The bar and dot keep the red paint from the outline and scale with mark from the center.
        canvas.drawLine(cx, cy - dp(24) * mark, cx, cy + dp(8) * mark, paint)
        paint.style = Paint.Style.FILL
        canvas.drawCircle(cx, cy + dp(26) * mark, dp(5) * mark, paint)

        repeat(12) { index ->
            val angle = (index * 0.525502771145929 - 2.8902652413026098).toFloat()
            val distance = dp(66) + dp(34) * wave
            // The fall grows with the square of shatter: at shatter 0.5 a dot has dropped 23dp,
            // and at 1 it has dropped 92dp.
            val fall = dp(92) * shatter.pow(2)
            val x = cx + cos(angle) * distance + cos(angle) * dp(13) * shatter
            val y = cy + sin(angle) * distance + fall
            // Alpha stays at 210 until shattering starts, then drops linearly to 0.
            val alpha = if (shatter == 0f) 210 else (210f * (1f - shatter)).toInt()
            paint.color = Color.argb(alpha, 240, 68, 56)
            canvas.drawCircle(x, y, dp(if (index % 4 == 0) 3 else 2).toFloat(), paint)
            // After shatter passes 0.08, every third dot also gets a short diagonal stroke, and
            // FILL is restored for the next dot.
            if (shatter > 0.08f && index % 3 == 0) {
                paint.style = Paint.Style.STROKE
                paint.strokeWidth = dp(1).toFloat()
                canvas.drawLine(x - dp(3), y - dp(2), x + dp(3), y + dp(3), paint)
                paint.style = Paint.Style.FILL
            }
        }
    }

    private fun drawDevice(canvas: Canvas) {
        // The placeholder is created on the first DEVICE draw and gets its bounds reset each pass,
        // so it follows size changes.
        devicePlaceholder.setBounds(0, 0, width, height)
        devicePlaceholder.draw(canvas)
    }

    /**
     * The product is truncated toward zero: at density 2.75, dp(9) is 24.75 and becomes 24.
     */
    private fun dp(value: Int): Int =
        (value * resources.displayMetrics.density).toInt()
}
