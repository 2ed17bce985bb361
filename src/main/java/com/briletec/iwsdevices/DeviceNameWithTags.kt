/*
 * Shows a bold device title with a row of round tag badges stacked underneath, laid out by a
 * custom ViewGroup. bind sets the title and rebuilds every badge from the tag list. Each badge
 * icon is loaded through the given CatalogArtwork, and tapping a badge opens DeviceTagHints.
 * onMeasure then sizes both children to the offered width, and onLayout places the tag flow
 * directly under the title at the left edge. The tag flow starts empty and stays so until bind
 * runs.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.view.isGone

class DeviceNameWithTags(
    context: Context,
    textSize: Float = 17f
) : ViewGroup(context) {

    private val name = TextView(context).apply {
        setTextSize(textSize)
        setTypeface(typeface, Typeface.BOLD)
        setTextColor(context.getColor(R.color.text))
    }
    private val tags = DeviceTagFlow(context)

    init {
        addView(name)
        addView(tags)
    }

    fun bind(title: String, values: List<DeviceTag>, artwork: CatalogArtwork) {
        name.text = title
        tags.removeAllViews()
        values.forEach { tag ->
            val icon = ImageView(context).apply {
                // Opacity is a 0..1 fraction scaled to 0..255 and truncated, so 0.5 gives 127.
                imageAlpha = (tag.iconOpacity * 255).toInt()
                importantForAccessibility = IMPORTANT_FOR_ACCESSIBILITY_NO
            }
            artwork.bind(icon, tag.iconUrl, R.drawable.ic_info, 0)
            val badge = FrameLayout(context).apply {
                addView(FrameLayout(context).apply {
                    background = GradientDrawable().apply {
                        shape = GradientDrawable.OVAL
                        // Keeps the RGB of the parsed color and replaces its alpha byte with the
                        // tag's opacity, so an opacity of 0.4 puts 102 (0x66) in the top byte.
                        setColor(Color.parseColor(tag.backgroundColor) and 0x00FFFFFF or
                            ((tag.backgroundOpacity * 255).toInt() shl 24))
                    }
                    addView(icon, FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
                }, FrameLayout.LayoutParams(dp(19), dp(19), Gravity.CENTER))
                contentDescription = tag.displayName
                isFocusable = false
                setOnClickListener { DeviceTagHints.show(this, tag, artwork) }
            }
            // Each badge is a 30x44 dp touch area with the 19 dp circle centred inside it.
            tags.addView(badge, ViewGroup.LayoutParams(dp(30), dp(44)))
        }
        tags.isGone = values.isEmpty()
        requestLayout()
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        val width = MeasureSpec.getSize(widthMeasureSpec)
        name.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        tags.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED))
        // A gone tag flow adds no height, so an empty tag list leaves only the title's height.
        val height = if (tags.isGone) name.measuredHeight else name.measuredHeight + tags.measuredHeight
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec))
    }

    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        name.layout(0, 0, name.measuredWidth, name.measuredHeight)
        tags.layout(0, name.measuredHeight, tags.measuredWidth, name.measuredHeight + tags.measuredHeight)
    }

    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()
}
