/*
 * Turns tag entries in a device JSON object into DeviceTag values, checking colours, opacities and
 * icon paths, and builds the round icon view for one tag. Small helpers classify history entries
 * and find the Activity behind a Context.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import android.graphics.Color
import android.graphics.drawable.GradientDrawable
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import org.json.JSONObject

fun parseDeviceTags(device: JSONObject, key: String = "tags"): List<DeviceTag> {
    // A missing or non-array key gives an empty list, and entries that are not objects or have a
    // blank id are dropped.
    val values = device.optJSONArray(key) ?: return emptyList()
    // When ids repeat, only the first occurrence is kept.
    return (0 until values.length()).mapNotNull { index ->
        values.optJSONObject(index)?.let(::deviceTag)
    }.distinctBy { it.id }
}

private fun deviceTag(item: JSONObject, id: String = item.optString("id"), resolveInverse: Boolean = true): DeviceTag? {
    if (id.isBlank()) return null
    // The inverse variant comes only from an inverseFilter object whose enabled flag is true. It
    // shares the parent's id and is parsed with resolveInverse off, so nesting stops at one level.
    val inverseTag = if (resolveInverse) {
        item.optJSONObject("inverseFilter")
            ?.takeIf { it.optBoolean("enabled") }
            ?.let { deviceTag(it, id, resolveInverse = false) }
    } else {
        null
    }
    // An icon path is kept only if it starts with the fixed prefix; any other value becomes null.
    val iconUrl = item.optString("iconUrl").takeIf { it.startsWith("/v1/device-tag-icons/") }
    return DeviceTag(
        id = id,
        name = item.optString("name"),
        hint = item.optString("hint"),
        iconUrl = iconUrl,
        backgroundColor = item.optHexColor("backgroundColor") ?: "#e9defd",
        backgroundOpacity = item.optOpacity("backgroundOpacity", .5),
        iconOpacity = item.optOpacity("iconOpacity", 1.0),
        hintBackgroundColor = item.optHexColor("hintBackgroundColor"),
        inverseTag = inverseTag,
    )
}

private fun JSONObject.optHexColor(name: String): String? {
    val value = optString(name)
    // Only "#" plus exactly six hex digits passes; "#fff" or an eight-digit value gives null.
    return value.takeIf { it.matches(Regex("#[0-9a-fA-F]{6}")) }
}

/**
 * Missing, NaN or infinite values use the fallback, and others are clamped, so 1.7 becomes 1.0.
 */
private fun JSONObject.optOpacity(name: String, fallback: Double): Double =
    optDouble(name, fallback).takeIf { it.isFinite() }?.coerceIn(0.0, 1.0) ?: fallback

fun isMobileHistory(category: String, type: String): Boolean =
    category == "movement" || type == "device_tag_assigned" || type == "device_tag_removed"

fun deviceTagIcon(context: Context, tag: DeviceTag, artwork: CatalogArtwork): FrameLayout {
    val container = FrameLayout(context).apply {
        background = GradientDrawable().apply {
            shape = GradientDrawable.OVAL
            // Color.parseColor throws on malformed text, but tags built by deviceTag always carry
            // a checked or default colour. An opacity of 0.5 gives alpha 127.
            setColor(Color.parseColor(tag.backgroundColor).withOpacity(tag.backgroundOpacity))
        }
    }
    val icon = ImageView(context).apply {
        imageAlpha = (tag.iconOpacity * 255).toInt()
        importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
    }
    artwork.bind(icon, tag.iconUrl, R.drawable.ic_info, 0)
    container.addView(icon, FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT,
        FrameLayout.LayoutParams.MATCH_PARENT,
    ))
    return container
}

// Replaces the alpha byte of the colour with the given opacity.
private fun Int.withOpacity(opacity: Double): Int =
    (this and 0xffffff) or ((opacity * 255.0).toInt() shl 24)

internal fun Context.findActivity(): Activity? {
    var current: Context = this
    while (true) {
        if (current is Activity) return current
        // Unwraps ContextWrapper layers until an Activity is found. A context that is not a
        // wrapper, or a wrapper whose base is itself, ends the search with null.
        val wrapper = current as? ContextWrapper ?: return null
        val next: Context = wrapper.baseContext
        if (next === current) return null
        current = next
    }
}
