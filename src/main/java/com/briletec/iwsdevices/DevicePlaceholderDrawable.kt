/*
 * Draws a square device placeholder: a filled rounded tile, an outlined tall rounded rectangle,
 * and a small filled bar near that rectangle's top. Every shape is scaled to the shorter side of
 * the bounds and centred within them. The fill and outline colors are chosen once, at
 * construction, from the platform and from whether the context is in night mode, so a later theme
 * change needs a new instance. The color filter stays on the shared paint, and the stored alpha is
 * applied again on every draw.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.RectF
import android.graphics.drawable.Drawable
import kotlin.math.min

class DevicePlaceholderDrawable(
    context: Context,
    platform: CatalogPlatform
) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val dark = context.resources.configuration.uiMode and
        Configuration.UI_MODE_NIGHT_MASK == Configuration.UI_MODE_NIGHT_YES
    private val colors = when (platform) {
        CatalogPlatform.ANDROID -> if (dark) 0x203B36 to 0x97C8BA else 0xE3F1EC to 0x57877D
        CatalogPlatform.IOS -> if (dark) 0x24364F to 0xA2BFEA else 0xE5EDFA to 0x4C70A3
        CatalogPlatform.OTHER -> if (dark) 0x30363D to 0xB8C1CE else 0xEBEDF2 to 0x7A8493
    }
    private var drawableAlpha = 255

    override fun draw(canvas: Canvas) {
        // Drawing works in a size x size square, so bounds of 200x120 give size 120 and a square
        // that starts 40 px in from the left.
        val size = min(bounds.width(), bounds.height()).toFloat()
        if (size <= 0f) return
        val left = bounds.exactCenterX() - size / 2f
        val top = bounds.exactCenterY() - size / 2f
        val save = canvas.save()
        canvas.translate(left, top)
        paint.style = Paint.Style.FILL
        // Colors are kept as RGB without alpha, so the top byte is forced opaque first. Setting a
        // color also resets the paint's alpha, which is why the drawable alpha is applied again
        // after each color change.
        paint.color = colors.first or 0xFF000000.toInt()
        paint.alpha = drawableAlpha
        canvas.drawRoundRect(RectF(0f, 0f, size, size), size * 0.22f, size * 0.22f, paint)
        paint.color = colors.second or 0xFF000000.toInt()
        paint.alpha = drawableAlpha
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = size * 0.024f
        canvas.drawRoundRect(
            RectF(size * 0.30f, size * 0.15f, size * 0.70f, size * 0.85f),
            size * 0.065f,
            size * 0.065f,
            paint
        )
        paint.style = Paint.Style.FILL
        canvas.drawRoundRect(
            RectF(size * 0.44f, size * 0.1975f, size * 0.56f, size * 0.2225f),
            size * 0.0125f,
            size * 0.0125f,
            paint
        )
        canvas.restoreToCount(save)
    }

    override fun setAlpha(alpha: Int) {
        drawableAlpha = alpha
        invalidateSelf()
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
        invalidateSelf()
    }

    override fun getOpacity(): Int = PixelFormat.TRANSLUCENT
}
