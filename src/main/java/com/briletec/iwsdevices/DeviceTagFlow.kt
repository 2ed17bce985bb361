/*
 * Lays children out left to right in fixed-size cells and wraps to a new row when the next cell
 * would overflow the width. onMeasure forces every child to 30×44 dp and works out the rows.
 * onLayout repeats the same wrapping with each child's measured size, so it relies on onMeasure
 * having run first.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.view.View
import android.view.ViewGroup
import kotlin.math.max

internal class DeviceTagFlow(context: Context) : ViewGroup(context) {
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val availableWidth = View.MeasureSpec.getSize(widthMeasureSpec)
        val itemWidth = (30f * resources.displayMetrics.density).toInt()
        val itemHeight = (44f * resources.displayMetrics.density).toInt()
        var xPosition = 0
        var yPosition = 0
        var usedWidth = 0

        for (index in 0 until childCount) {
            getChildAt(index).measure(
                View.MeasureSpec.makeMeasureSpec(itemWidth, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(itemHeight, View.MeasureSpec.EXACTLY),
            )
            // The first cell in a row never wraps, so a width narrower than one cell still places
            // one child per row. Example: a 100 px width at density 1 fits three 30 px cells, and
            // the fourth starts row two at y = 44.
            if (xPosition > 0 && xPosition + itemWidth > availableWidth) {
                xPosition = 0
                yPosition += itemHeight
            }
            xPosition += itemWidth
            usedWidth = max(usedWidth, xPosition)
        }
        setMeasuredDimension(
            resolveSize(usedWidth, widthMeasureSpec),
            if (childCount == 0) 0 else yPosition + itemHeight,
        )
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        var xPosition = 0
        var yPosition = 0
        for (index in 0 until childCount) {
            val child = getChildAt(index)
            if (xPosition > 0 && xPosition + child.measuredWidth > width) {
                xPosition = 0
                yPosition += child.measuredHeight
            }
            child.layout(
                xPosition,
                yPosition,
                xPosition + child.measuredWidth,
                yPosition + child.measuredHeight,
            )
            xPosition += child.measuredWidth
        }
    }
}
