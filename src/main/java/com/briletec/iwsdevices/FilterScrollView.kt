/*
 * Scroll view for the filter panel whose height never grows past a fixed share of the display.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.view.View
import android.widget.ScrollView

internal class FilterScrollView(
    private val screen: DeviceCatalogScreen,
    activity: Activity,
) : ScrollView(activity) {
    // Caps the height at 60% of the screen
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // The parent's height spec is replaced with AT_MOST, so shorter content still wraps.
        super.onMeasure(
            widthMeasureSpec,
            View.MeasureSpec.makeMeasureSpec(
                (screen.activity.resources.displayMetrics.heightPixels * 0.6f).toInt(),
                View.MeasureSpec.AT_MOST,
            ),
        )
    }
}
