/*
 * Reduces a bitmap to at most five distinct, visible colors. The image is scaled to a 24x24
 * sample, pixels with enough alpha are grouped into coarse color buckets, and each bucket's
 * average is scored by pixel count weighted by saturation. Buckets matching a corner are dropped
 * as background unless nothing else remains. The best scores are then taken greedily while staying
 * far from colors already picked, dark picks are lightened, and a fixed palette stands in when no
 * pixel is opaque enough.
 */
package com.briletec.iwsdevices

import android.graphics.Bitmap
import android.graphics.Color
import androidx.annotation.ColorInt

internal object FireworkPaletteExtractor {
    @ColorInt
    fun extract(bitmap: Bitmap): IntArray {
        val sample = Bitmap.createScaledBitmap(bitmap, SAMPLE_SIZE, SAMPLE_SIZE, true)
        return try {
            val pixels = IntArray(SAMPLE_SIZE * SAMPLE_SIZE)
            sample.getPixels(pixels, 0, SAMPLE_SIZE, 0, 0, SAMPLE_SIZE, SAMPLE_SIZE)
            extract(pixels)
        } finally {
            // createScaledBitmap can return the source itself when it is already 24x24, so only a
            // separate copy is recycled and the caller's bitmap stays usable.
            if (sample != bitmap) sample.recycle()
        }
    }

    @ColorInt
    private fun extract(pixels: IntArray): IntArray {
        // Corner pixels are treated as background colors.
        val backgroundKeys = setOfNotNull(
            colorKey(pixels.first()),
            colorKey(pixels[SAMPLE_SIZE - 1]),
            colorKey(pixels[pixels.size - SAMPLE_SIZE]),
            colorKey(pixels.last())
        )
        val buckets = LinkedHashMap<Int, Bucket>()

        for (color in pixels) {
            if (Color.alpha(color) < MINIMUM_ALPHA) continue
            val red = Color.red(color)
            val green = Color.green(color)
            val blue = Color.blue(color)
            // LinkedHashMap keeps first-seen order, so buckets with equal scores stay in scan
            // order after the stable sort.
            val bucket = buckets.getOrPut(quantizedKey(red, green, blue)) { Bucket() }
            bucket.add(red, green, blue)
        }

        val candidates = buckets.map { (key, bucket) ->
            val red = (bucket.red / bucket.count).toInt()
            val green = (bucket.green / bucket.count).toInt()
            val blue = (bucket.blue / bucket.count).toInt()
            val maximum = maxOf(red, green, blue)
            val minimum = minOf(red, green, blue)
            val saturation = if (maximum == 0) 0f else (maximum - minimum).toFloat() / maximum.toFloat()
            // Vividness maps saturation from 0.16 to 1.0: ten gray pixels score 1.6 while ten
            // fully saturated ones score 10.
            val vividness = 0.16f + saturation * 0.84f
            Candidate(key, red, green, blue, bucket.count * vividness)
        }

        val withoutBackground = candidates.filter { it.key !in backgroundKeys }
        // When every bucket matches a corner color, the background buckets are ranked instead of
        // returning nothing.
        val rankedCandidates = (withoutBackground.ifEmpty { candidates })
            .sortedByDescending(Candidate::score)

        val selected = mutableListOf<Candidate>()
        for (candidate in rankedCandidates) {
            // All selected colors must be at least 52 apart in RGB distance: (200,0,0) against
            // (240,20,0) gives 1600+400=2704 and passes, and the first candidate always passes
            // against the empty list.
            val distinct = selected.all { selectedColor ->
                val red = candidate.red - selectedColor.red
                val green = candidate.green - selectedColor.green
                val blue = candidate.blue - selectedColor.blue
                (red * red + green * green + blue * blue) >= MINIMUM_COLOR_DISTANCE_SQUARED
            }
            if (distinct) selected += candidate
            if (selected.size == MAXIMUM_COLOR_COUNT) break
        }

        // Reached only when every sampled pixel has alpha below 64, since otherwise the top
        // candidate is always selected.
        if (selected.isEmpty()) return intArrayOf(
            0xffffff00.toInt(),
            0xffff9800.toInt(),
            0xffff4081.toInt(),
            0xff00bcd4.toInt(),
            Color.WHITE
        )
        return selected.take(MAXIMUM_COLOR_COUNT).map(Candidate::visibleColor).toIntArray()
    }

    private fun colorKey(color: Int): Int? {
        if (Color.alpha(color) < MINIMUM_ALPHA) return null
        return quantizedKey(Color.red(color), Color.green(color), Color.blue(color))
    }

    private fun quantizedKey(red: Int, green: Int, blue: Int): Int {
        // Each channel is cut to 3 bits and packed into a key from 0 to 511; RGB (200,100,40)
        // gives 6 shl 6, 3 shl 3 and 1, which is key 409.
        return ((red / 32) shl 6) or ((green / 32) shl 3) or (blue / 32)
    }

    private data class Candidate(
        val key: Int,
        val red: Int,
        val green: Int,
        val blue: Int,
        val score: Float
    ) {
        @get:ColorInt
        val visibleColor: Int
            get() {
                // A color whose luminance is below 48 moves 34% of the way to white, so black
                // becomes (86,86,86).
                val luminance = red * 0.2126 + green * 0.7152 + blue * 0.0722
                val lift = if (luminance < 48.0) 0.34 else 0.0
                return Color.rgb(
                    (red * (1 - lift) + 255 * lift).toInt(),
                    (green * (1 - lift) + 255 * lift).toInt(),
                    (blue * (1 - lift) + 255 * lift).toInt()
                )
            }
    }

    /**
     * A bucket is created only when a pixel is added to it, so count is at least 1 when the sums
     * are averaged.
     */
    private class Bucket {
        var count = 0
        var red = 0L
        var green = 0L
        var blue = 0L

        fun add(red: Int, green: Int, blue: Int) {
            count += 1
            this.red += red
            this.green += green
            this.blue += blue
        }
    }

    private const val SAMPLE_SIZE = 24
    private const val MINIMUM_ALPHA = 64
    private const val MAXIMUM_COLOR_COUNT = 5
    private const val MINIMUM_COLOR_DISTANCE_SQUARED = 52 * 52
}
