/*
 * Tells callers whether animator-driven animations are currently enabled on the device, and loads
 * the catalog's pictures (device images and tag icons) for ImageViews: each path is fetched once on
 * a small background pool, decoded, cached, and shown only by the views that still ask for it.
 */
package com.briletec.iwsdevices

import android.animation.ValueAnimator
import android.app.Activity
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.widget.ImageView
import java.net.HttpURLConnection
import java.net.URL
import java.util.WeakHashMap
import java.util.concurrent.Executors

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

/**
 * Picture loader of one catalog screen. Results come back through a main-looper handler, so the
 * cache, the failure set and the views' requests are touched on the main thread only.
 */
class CatalogArtwork(private val activity: Activity, private val resolveImageUrl: (String) -> String?) {
    private class Request(val path: String?, val fallback: Int, val kind: CatalogPlatform?)

    private val handler = Handler(Looper.getMainLooper())
    private val executor = Executors.newFixedThreadPool(2) { task ->
        Thread(task, "catalog-artwork").apply { isDaemon = true }
    }
    private val cache = HashMap<String, Bitmap>()
    private val failed = HashSet<String>()
    private val loading = HashSet<String>()
    /**
     * The path each view asks for now; a recycled view asking for another path no longer takes the
     * old one's result. Weak keys let dropped rows go.
     */
    private val requests = WeakHashMap<ImageView, Request>()
    private var closed = false

    /**
     * Shows the picture at path in view. fallback is the drawable shown for a tag icon without a
     * picture (0 for none). The fourth Int, padding, is the inset in dp between the view's edges and
     * the picture, set on every bind because views are recycled: the tag icons pass 0 so the icon
     * fills its round badge, and device images keep the default 0 inside their 40×54 / 64×84 slot.
     * kind is given for device images, which show DevicePlaceholderDrawable of that platform while
     * there is no picture.
     */
    fun bind(view: ImageView, path: String?, fallback: Int = 0, padding: Int = 0, kind: CatalogPlatform? = null) {
        val inset = (padding * activity.resources.displayMetrics.density).toInt()
        view.setPadding(inset, inset, inset, inset)
        val request = Request(path, fallback, kind)
        requests[view] = request
        val bitmap = path?.let(cache::get)
        if (bitmap != null) {
            view.setImageBitmap(bitmap)
            return
        }
        // No path, a failed path, or one still on its way: the fallback stands until a result lands.
        showFallback(view, request)
        if (path != null && path !in failed) load(path)
    }

    /**
     * Forgets the failures and loads those paths again; the views asking for them update when the
     * new results land.
     */
    fun retryFailures() {
        val paths = failed.toList()
        failed.clear()
        paths.forEach(::load)
    }

    /**
     * Stops the loader; results still on their way are dropped.
     */
    fun close() {
        closed = true
        executor.shutdownNow()
        requests.clear()
    }

    private fun load(path: String) {
        if (closed || !loading.add(path)) return
        val url = resolveImageUrl(path)
        executor.execute {
            val bitmap = url?.let { runCatching { fetch(it) }.getOrNull() }
            handler.post {
                if (closed) return@post
                loading -= path
                if (bitmap != null) cache[path] = bitmap else failed += path
                for ((view, request) in requests.entries.toList()) {
                    if (request.path != path) continue
                    if (bitmap != null) view.setImageBitmap(bitmap) else showFallback(view, request)
                }
            }
        }
    }

    private fun showFallback(view: ImageView, request: Request) {
        when {
            request.kind != null -> view.setImageDrawable(DevicePlaceholderDrawable(activity, request.kind))
            request.fallback != 0 -> view.setImageResource(request.fallback)
            else -> view.setImageDrawable(null)
        }
    }

    /**
     * Only a 2xx answer that decodes as an image counts; anything else is a failure.
     */
    private fun fetch(url: String): Bitmap? {
        val connection = URL(url).openConnection() as HttpURLConnection
        return try {
            connection.connectTimeout = 10_000
            connection.readTimeout = 10_000
            if (connection.responseCode !in 200..299) null
            else connection.inputStream.use(BitmapFactory::decodeStream)
        } finally {
            connection.disconnect()
        }
    }
}
