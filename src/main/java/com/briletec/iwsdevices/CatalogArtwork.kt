/*
 * Tells callers whether animator-driven animations are currently enabled on the device.
 */
package com.briletec.iwsdevices

import android.animation.ValueAnimator
import android.app.Activity
import android.widget.ImageView
import android.content.Context
import android.os.Build
import android.provider.Settings

fun catalogAnimationsEnabled(context: Context): Boolean =
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        ValueAnimator.areAnimatorsEnabled()
    } else {
        // Before API 26, a zero animator duration scale means disabled; a missing setting counts
        // as 1, and any read failure counts as enabled.
        runCatching {
            Settings.Global.getFloat(
                context.contentResolver,
                Settings.Global.ANIMATOR_DURATION_SCALE,
                1f,
            ) > 0f
        }.getOrDefault(true)
    }

class CatalogArtwork(private val activity: Activity, private val resolveImageUrl: (String) -> String?) {
    fun bind(view: ImageView, path: String?, fallback: Int = 0, padding: Int = 0, kind: CatalogPlatform? = null): Unit = TODO()
    fun retryFailures(): Unit = TODO()
    fun close(): Unit = TODO()
}
