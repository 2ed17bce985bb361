/*
 * Skeleton row of the catalog list, shown while the first load runs: a picture tile and three text
 * bars laid out like a compact device card, drawn as plain rounded shapes in the app's colours. While
 * the view is attached and animations are enabled, a light band sweeps across the shapes.
 */
package com.briletec.iwsdevices

import android.animation.ValueAnimator
import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.LinearGradient
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Shader
import android.view.View
import android.view.animation.LinearInterpolator

class CatalogShimmer(context: Context) : View(context) {
    private val density = resources.displayMetrics.density
    private val base = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = context.getColor(R.color.surface_container) }
    private val shine = Paint(Paint.ANTI_ALIAS_FLAG)
    private val shineMatrix = Matrix()
    private val shapes = List(4) { RectF() }
    /**
     * Position of the band across the width, 0..1; null while no shimmer runs.
     */
    private var phase: Float? = null
    private val animator = ValueAnimator.ofFloat(0f, 1f).apply {
        duration = 1_200L
        repeatCount = ValueAnimator.INFINITE
        interpolator = LinearInterpolator()
        addUpdateListener {
            phase = it.animatedValue as Float
            invalidate()
        }
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        if (catalogAnimationsEnabled(context)) animator.start()
    }

    override fun onDetachedFromWindow() {
        animator.cancel()
        phase = null
        super.onDetachedFromWindow()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        // The tile sits where a card's picture does (16 dp row inset + 16 dp card padding); the
        // bars start 10 dp after it and take shares of the rest.
        val left = 32 * density
        val top = (h - 54 * density) / 2f
        shapes[0].set(left, top, left + 40 * density, top + 54 * density)
        val barLeft = shapes[0].right + 10 * density
        val room = (w - 32 * density - barLeft).coerceAtLeast(0f)
        val middle = h / 2f
        shapes[1].set(barLeft, middle - 22 * density, barLeft + room * 0.6f, middle - 8 * density)
        shapes[2].set(barLeft, middle - 2 * density, barLeft + room * 0.4f, middle + 8 * density)
        shapes[3].set(barLeft, middle + 14 * density, barLeft + room * 0.5f, middle + 24 * density)
        val highlight = context.getColor(R.color.surface)
        shine.shader = LinearGradient(
            0f, 0f, w * 0.3f, 0f,
            intArrayOf(Color.TRANSPARENT, highlight and 0x00FFFFFF or (0x99 shl 24), Color.TRANSPARENT),
            null,
            Shader.TileMode.CLAMP,
        )
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        shapes.forEachIndexed { index, shape ->
            val radius = (if (index == 0) 10 else 5) * density
            canvas.drawRoundRect(shape, radius, radius, base)
        }
        val position = phase ?: return
        // The band enters from the left edge and leaves past the right one.
        shineMatrix.setTranslate(-width * 0.3f + width * 1.3f * position, 0f)
        shine.shader?.setLocalMatrix(shineMatrix)
        shapes.forEachIndexed { index, shape ->
            val radius = (if (index == 0) 10 else 5) * density
            canvas.drawRoundRect(shape, radius, radius, shine)
        }
    }
}
