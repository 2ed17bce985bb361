/*
 * Spinner adapter for version labels that restyles the platform's stock dropdown item. The closed
 * spinner and the open list use the same text size and color. List rows get roomier padding and a
 * surface background.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.TextView

internal class VersionSpinnerAdapter(
    private val screen: DeviceCatalogScreen,
    activity: Activity,
    items: List<String>,
) : ArrayAdapter<String>(activity, android.R.layout.simple_spinner_dropdown_item, items) {
    override fun getView(position: Int, convertView: View?, parent: ViewGroup) =
        (super.getView(position, convertView, parent) as TextView).apply {
            textSize = 16f
            setTextColor(screen.color(R.color.text))
            setPadding(screen.dp(12), screen.dp(12), screen.dp(8), screen.dp(12))
        }

    override fun getDropDownView(position: Int, convertView: View?, parent: ViewGroup) =
        (super.getDropDownView(position, convertView, parent) as TextView).apply {
            textSize = 16f
            setTextColor(screen.color(R.color.text))
            setPadding(screen.dp(16), screen.dp(14), screen.dp(16), screen.dp(14))
            setBackgroundColor(screen.color(R.color.surface))
        }
}
