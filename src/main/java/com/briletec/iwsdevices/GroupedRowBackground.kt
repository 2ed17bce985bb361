/*
 * Builds a filled rectangle for a row in a vertical group, rounding the top corners only on the
 * first row and the bottom corners only on the last row, so a lone row is rounded all round and
 * middle rows are square.
 */
package com.briletec.iwsdevices

import android.graphics.drawable.GradientDrawable
import androidx.annotation.ColorInt

internal fun groupedRowBackground(
    @ColorInt color: Int,
    radius: Float,
    first: Boolean,
    last: Boolean
): GradientDrawable {
    val top = if (first) radius else 0f
    val bottom = if (last) radius else 0f
    return GradientDrawable().apply {
        setColor(color)
        // GradientDrawable reads the radii as x,y pairs for top-left, top-right, bottom-right and
        // bottom-left.
        cornerRadii = floatArrayOf(
            top, top,
            top, top,
            bottom, bottom,
            bottom, bottom
        )
    }
}
