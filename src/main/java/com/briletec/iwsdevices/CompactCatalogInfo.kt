/*
 * Text block of a compact catalog card: the device name, its OS label and its place, one line each.
 * The tag icons live in the separate tags row, which the card adds beside this block; bind rebuilds
 * it with one round tag icon per tag, and tapping an icon opens that tag's hint.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.graphics.Typeface
import android.text.TextUtils
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.view.isGone

class CompactCatalogInfo(context: Context) : LinearLayout(context) {
    private val name = line(16f, R.color.text).apply { setTypeface(typeface, Typeface.BOLD) }
    private val os = line(13f, R.color.muted)
    private val place = line(13f, R.color.muted)
    val tags = LinearLayout(context).apply {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER_VERTICAL
    }

    init {
        orientation = VERTICAL
        addView(name)
        addView(os)
        addView(place)
    }

    fun bind(device: CatalogDevice, artwork: CatalogArtwork) {
        name.text = device.name
        os.text = device.osLabel
        // An empty OS label hides its line rather than leaving a gap.
        os.isGone = device.osLabel.isEmpty()
        place.text = device.placeName
        tags.removeAllViews()
        device.tags.forEach { tag ->
            tags.addView(
                deviceTagIcon(context, tag, artwork).apply {
                    contentDescription = tag.displayName
                    isFocusable = false
                    setOnClickListener { DeviceTagHints.show(this, tag, artwork) }
                },
                LayoutParams(dp(19), dp(19)).apply {
                    marginStart = dp(3)
                    marginEnd = dp(3)
                },
            )
        }
        tags.isGone = device.tags.isEmpty()
    }

    private fun line(size: Float, color: Int) = TextView(context).apply {
        textSize = size
        setTextColor(context.getColor(color))
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
