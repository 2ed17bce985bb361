/*
 * Draws a clickable circular countdown for closing a hint: a faint full ring, a bright arc for the
 * remaining fraction, and either the seconds left or a pause icon. Callers push each tick through
 * update. It stores the state, changes the spoken description only when the seconds or the pause
 * state change, and requests a redraw. onDraw only reads the fields that update sets.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.view.View
import android.widget.Button
import kotlin.math.ceil

/** Кнопка закрытия подсказки с обратным отсчётом и индикатором паузы. */
class TagHintCountdown(context: Context, private val foreground: Int) : View(context) {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * The value 4 matches the initial contentDescription until the first update.
     */
    private var seconds = 4
    private var fraction = 1f
    private var paused = false

    init {
        isClickable = true
        isFocusable = true
        contentDescription = "Закрыть подсказку. Осталось 4 с"
    }

    fun update(
        left: Long,
        progress: Float,
        isPaused: Boolean,
    ) {
        // ceil rounds up, so 3001 ms shows 4, 1 ms shows 1 and 0 ms shows 0.
        val nextSeconds = ceil(left / 1000.0).toInt()
        // The description is rebuilt only on a visible change, not on every progress tick.
        if (seconds != nextSeconds || paused != isPaused) {
            seconds = nextSeconds
            paused = isPaused
            contentDescription =
                "Закрыть подсказку. Осталось $nextSeconds с" +
                    if (isPaused) ", таймер приостановлен" else ""
        }
        // Clamping keeps the arc sweep between 0 and 360 degrees.
        fraction = progress.coerceIn(0f, 1f)
        invalidate()
    }

    /**
     * Accessibility services announce this view as a button.
     */
    override fun getAccessibilityClassName(): CharSequence = Button::class.java.name

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val density = resources.displayMetrics.density
        val cx = width / 2f
        val cy = height / 2f
        val radius = 10.25f * density
        paint.color = foreground
        paint.strokeWidth = 1.5f * density
        paint.style = Paint.Style.STROKE
        // Alpha 64 of 255 dims the background ring, so it must be reset before the arc.
        paint.alpha = 64
        canvas.drawCircle(cx, cy, radius, paint)
        paint.alpha = 255
        // The arc starts at -90 degrees (the top) and sweeps clockwise, so a fraction of 0.5 draws
        // 180 degrees.
        canvas.drawArc(RectF(cx - radius, cy - radius, cx + radius, cy + radius), -90f, 360f * fraction, false, paint)
        paint.style = Paint.Style.FILL
        paint.typeface = Typeface.create("monospace", Typeface.BOLD)
        paint.textSize = 11f * resources.displayMetrics.scaledDensity
        paint.textAlign = Paint.Align.CENTER
        if (paused) {
            // Значок паузы: две скруглённые полоски вместо цифр.
            val halfHeight = 4f * density
            val barGap = 1.2f * density
            val top = cy - halfHeight
            val bottom = cy + halfHeight
            canvas.drawRoundRect(
                RectF(cx - 3.5f * density, top, cx - barGap, bottom),
                density / 2f,
                density / 2f,
                paint,
            )
            canvas.drawRoundRect(
                RectF(cx + barGap, top, cx + 3.5f * density, bottom),
                density / 2f,
                density / 2f,
                paint,
            )
        } else {
            // Ascent is negative, so this baseline centres the digits vertically on cy.
            val textY = cy - (paint.fontMetrics.ascent + paint.fontMetrics.descent) / 2f
            canvas.drawText(seconds.toString(), cx, textY, paint)
        }
    }
}
