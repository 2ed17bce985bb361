/*
 * Snapshots the source view into a bitmap and animates that copy in a full-size view on the root's
 * overlay while the real view is hidden. With dust on and animations enabled, the snapshot peels
 * off left to right over 3 s into drifting, spinning, shrinking fragments; otherwise it fades in
 * 180 ms, sliding sideways unless motion is reduced. The first overlay draw starts the sequence,
 * and the animator's end removes the overlay and calls finished unless the run was cancelled;
 * cancel gives a hidden source its alpha back.
 */
package com.briletec.iwsdevices

import android.animation.Animator
import android.animation.AnimatorListenerAdapter
import android.animation.ValueAnimator
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.os.Build
import android.provider.Settings
import android.view.View
import android.view.ViewGroup
import android.view.animation.DecelerateInterpolator
import android.view.animation.LinearInterpolator
import kotlin.math.PI
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.sin
import kotlin.math.sqrt

internal class TagHintExit(
    private val source: View,
    private val finished: () -> Unit
) {
    private var overlay: View? = null
    private var animator: ValueAnimator? = null
    /**
     * Checked by the posted start steps and the end listener, so a cancelled run neither hides the
     * source nor calls finished.
     */
    private var cancelled = false
    /** The source's alpha from before the hide, set once the posted step has hidden it. */
    private var hiddenAlpha: Float? = null

    fun cancel() {
        cancelled = true
        animator?.cancel()
        animator = null
        hiddenAlpha?.let { source.alpha = it }
        val layer = overlay ?: return
        (source.rootView as? ViewGroup)?.overlay?.remove(layer)
        overlay = null
    }

    fun start(dust: Boolean, direction: Float = 1f) {
        val root = source.rootView as? ViewGroup
        // A detached or unmeasured view has nothing to snapshot, so the exit completes at once.
        if (root == null || source.width <= 0 || source.height <= 0) {
            finished()
            return
        }
        // Motion counts as reduced when animators are disabled on API 26+, or when the global
        // animator duration scale is zero before that.
        val reduced = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            !ValueAnimator.areAnimatorsEnabled()
        } else {
            Settings.Global.getFloat(source.context.contentResolver, Settings.Global.ANIMATOR_DURATION_SCALE, 1f) == 0f
        }
        val bitmap = Bitmap.createBitmap(source.width, source.height, Bitmap.Config.ARGB_8888)
        source.draw(Canvas(bitmap))
        val sourceLocation = IntArray(2)
        val rootLocation = IntArray(2)
        source.getLocationOnScreen(sourceLocation)
        root.getLocationOnScreen(rootLocation)
        // Source position inside the root; all overlay drawing is offset by it.
        val left = (sourceLocation[0] - rootLocation[0]).toFloat()
        val top = (sourceLocation[1] - rootLocation[1]).toFloat()
        val startAlpha = source.alpha
        val density = source.resources.displayMetrics.density
        // Cell side is at least 2 dp and otherwise sized for about 2000 cells: a 400×200 px view
        // at density 2 gives sqrt(40) ≈ 6.32 px, so 64 columns by 32 rows, the last ones partial.
        val cell = max(density * 2f, sqrt(bitmap.width.toFloat() * bitmap.height / 2000f))
        val columns = max(1, ceil(bitmap.width / cell).toInt())
        val rows = max(1, ceil(bitmap.height / cell).toInt())

        // Time at which each cell starts to dissolve; the front sweeps along each row with a jittered edge.
        val delays = Array(rows) { y ->
            val noise = sin((y + 1) * 311.7 + 668.3) * 43758.5453
            // Delay goes from 0 at the first column to 0.28 at the last, with a row offset of up
            // to ±0.08 scaled by sin(π·h) so both ends stay put; the slope stays above 1 − 0.08π >
            // 0, so delays rise along each row.
            FloatArray(columns) { x ->
                val horizontal = x.toDouble() / max(1, columns - 1)
                ((horizontal + (noise - floor(noise) - 0.5) * 0.16 * sin(PI * horizontal)) * 0.28).toFloat()
            }
        }

        data class Particle(
            val source: Rect,
            val x: Float,
            val y: Float,
            val w: Float,
            val h: Float,
            val delay: Float,
            val duration: Float,
            val drift: Float,
            val lift: Float,
            val sway: Float,
            val phase: Float,
            val cycles: Float,
            val spin: Float
        )

        val particles = if (dust && !reduced) {
            (0 until rows).flatMap { y ->
                (0 until columns).map { x ->
                    // Deterministic pseudo-random value in [0, 1) for this cell.
                    fun random(salt: Int): Float {
                        // The salt gives each property its own value, and the same cell gets the
                        // same values on every run.
                        val raw = sin((x + 1) * 127.1 + (y + 1) * 311.7 + salt * 74.7) * 43758.5453
                        return (raw - floor(raw)).toFloat()
                    }

                    val cellX = x * cell
                    val cellY = y * cell
                    val width = min(cell, bitmap.width - cellX)
                    val height = min(cell, bitmap.height - cellY)
                    // Duration is 1800–2160 ms as a share of the 3 s run, so with delay at most
                    // 0.28 every fragment ends by progress 1; 82% of fragments rise 22–70 dp, the
                    // rest sink 8–26 dp.
                    Particle(
                        Rect(cellX.toInt(), cellY.toInt(), (cellX + width).toInt(), (cellY + height).toInt()),
                        cellX,
                        cellY,
                        width,
                        height,
                        delays[y][x],
                        (1800f + random(8) * 360f) / 3000f,
                        (random(1) - 0.5f) * 44f * density,
                        (if (random(2) < 0.82f) -(22f + random(3) * 48f) else random(3) * 18f + 8f) * density,
                        (4f + random(4) * 10f) * density,
                        random(5) * PI.toFloat() * 2f,
                        1f + random(6) * 1.5f,
                        (random(7) - 0.5f) * 90f
                    )
                }
            }
        } else {
            emptyList()
        }

        val paint = Paint(Paint.ANTI_ALIAS_FLAG or Paint.FILTER_BITMAP_FLAG)
        var progress = 0f
        var started = false

        val layer = object : View(source.context) {
            override fun onDraw(canvas: Canvas) {
                // Hiding the source waits until the overlay has drawn once, and the animator
                // starts a frame later, so the view never disappears before its copy is on screen.
                if (!started) {
                    started = true
                    postOnAnimation {
                        if (cancelled) return@postOnAnimation
                        hiddenAlpha = startAlpha
                        source.alpha = 0f
                        postOnAnimation { if (!cancelled) animator?.start() }
                    }
                }
                if (!dust || reduced) {
                    // On the fade path, alpha falls linearly from the source's alpha to 0 across
                    // progress.
                    paint.alpha = ((1f - progress) * startAlpha * 0xff).toInt()
                    canvas.drawBitmap(bitmap, left + if (reduced) 0f else direction * root.width * progress, top, paint)
                    return
                }
                for (y in 0 until rows) {
                    // front is the first column whose delay exceeds progress; cells before it have
                    // become fragments. Because delays rise along the row this is a clean split,
                    // and -1 means the whole row has gone.
                    val front = (if (progress != 0f) delays[y].indexOfFirst { it > progress } else 0)
                        .let { if (it < 0) columns else it }
                    if (front >= columns) continue
                    canvas.save()
                    // Draws only the untouched tail of the row; the bottom is clamped for a
                    // partial last row.
                    canvas.clipRect(left + front * cell, top + y * cell, left + bitmap.width, min(top + bitmap.height, top + (y + 1) * cell))
                    paint.alpha = (startAlpha * 0xff).toInt()
                    canvas.drawBitmap(bitmap, left, top, paint)
                    canvas.restore()
                }
                for (particle in particles) {
                    // Fragments not yet started are covered by the row drawing above; finished
                    // ones are no longer drawn.
                    val local = ((progress - particle.delay) / particle.duration).coerceIn(0f, 1f)
                    if (local <= 0f || local >= 1f) continue
                    val lift = 1f - local
                    val easedLift = 1f - lift * lift
                    // Subtracting sin(phase) starts the sway at zero, and sin(angle/2) ramps it
                    // in.
                    val wave = sin(particle.phase + particle.cycles * local * PI.toFloat() * 2f) - sin(particle.phase)
                    val angle = PI.toFloat() * local
                    val offsetX = particle.drift * easedLift + particle.sway * wave * sin(angle / 2f)
                    val offsetY = particle.lift * easedLift + density * 3f * sin(3f * angle + particle.phase) * sin(angle)
                    canvas.save()
                    canvas.translate(
                        left + particle.x + particle.w / 2f + offsetX,
                        top + particle.y + particle.h / 2f + offsetY
                    )
                    canvas.rotate(particle.spin * local)
                    // duration·local·3000 is milliseconds since this fragment began, so grow
                    // reaches 1 after 160 ms.
                    val grow = min(1f, particle.duration * local * 3000f / 160f)
                    // Scale shrinks from 1 to 0.32 − 0.24·local within that time, ending at 0.08.
                    val fragmentScale = 1f - grow + grow * (0.32f - 0.24f * local)
                    canvas.scale(fragmentScale, fragmentScale)
                    // Opacity is (1 − local)^0.45 of the source's, about 0.73 at halfway.
                    paint.alpha = (lift.pow(0.45f) * startAlpha * 0xff).toInt()
                    canvas.drawBitmap(
                        bitmap,
                        particle.source,
                        RectF(-particle.w / 2f, -particle.h / 2f, particle.w / 2f, particle.h / 2f),
                        paint
                    )
                    canvas.restore()
                }
            }
        }.apply {
            isClickable = false
            importantForAccessibility = View.IMPORTANT_FOR_ACCESSIBILITY_NO
            // Overlay children are not laid out by the root, so the layer is sized by hand.
            layout(0, 0, root.width, root.height)
        }
        root.overlay.add(layer)
        overlay = layer
        animator = ValueAnimator.ofFloat(0f, 1f).apply {
            // Linear timing keeps delays and durations proportional to real time.
            duration = if (dust && !reduced) 3_000L else 180L
            interpolator = if (dust && !reduced) LinearInterpolator() else DecelerateInterpolator()
            addUpdateListener {
                progress = it.animatedValue as Float
                layer.invalidate()
            }
            addListener(object : AnimatorListenerAdapter() {
                override fun onAnimationEnd(animation: Animator) {
                    layer.visibility = View.INVISIBLE
                    root.overlay.remove(layer)
                    overlay = null
                    if (!cancelled) finished()
                }
            })
        }
        layer.invalidate()
    }
}
