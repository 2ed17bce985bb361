/*
 * Shows a tag's hint at the bottom of the activity's content: the tag's icon, display name and hint
 * text, a copy button and a close button that counts the hint's life down. One hint shows at a
 * time; showing another replaces it at once. A main-looper tick every 50 ms drives the countdown on
 * the uptime clock, and the hint leaves when its time runs out (as dust), on a sideways swipe past
 * the threshold (sliding that way) or at once on its close button. A leaving hint is taken off the
 * content straight away; its exit plays on a snapshot in the root's overlay.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.InsetDrawable
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.MotionEvent
import android.view.VelocityTracker
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

object DeviceTagHints {
    private var current: Hint? = null

    fun show(anchor: View, tag: DeviceTag, artwork: CatalogArtwork) {
        val activity = anchor.context.findActivity() ?: return
        val content = activity.findViewById<ViewGroup>(android.R.id.content) ?: return
        current?.remove()
        current = Hint(activity, content, tag, artwork)
    }

    private class Hint(
        private val activity: Activity,
        private val content: ViewGroup,
        tag: DeviceTag,
        artwork: CatalogArtwork,
    ) {
        private val handler = Handler(Looper.getMainLooper())
        private val density = activity.resources.displayMetrics.density
        private val lifetime = TagHintLifetime(SystemClock.uptimeMillis())
        private val swipe = TagHintSwipeIntent(density)
        private val themed = ContextThemeWrapper(activity, R.style.ThemeOverlay_Iws_TagSnackbar)
        private val ink = themed.obtainStyledAttributes(intArrayOf(android.R.attr.textColorPrimary)).run {
            getColor(0, Color.WHITE).also { recycle() }
        }
        private val text = TagHintTextView(themed)
        private val countdown = TagHintCountdown(themed, ink)
        private var selected = false
        private var swiping = false
        private var velocity: VelocityTracker? = null
        private var exit: TagHintExit? = null
        private var gone = false
        private val view: LinearLayout = object : LinearLayout(themed) {
            override fun dispatchTouchEvent(event: MotionEvent) = touch(event) { super.dispatchTouchEvent(it) }
        }
        private val outside = TagHintOutsideSelection(activity.window, view) { text.clearTagSelection() }
        private val tick = object : Runnable {
            override fun run() {
                val now = SystemClock.uptimeMillis()
                if (lifetime.isExpired(now)) {
                    leave(dust = true)
                    return
                }
                refresh(now)
                handler.postDelayed(this, TICK)
            }
        }

        init {
            view.apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                isClickable = true
                setPadding(dp(16), dp(10), dp(6), dp(10))
                elevation = dp(6).toFloat()
                // The tag's own hint colour wins over the theme's dark hint background.
                background = GradientDrawable().apply {
                    setColor(tag.hintBackgroundColor?.let(Color::parseColor) ?: activity.getColor(R.color.device_tag_hint_background))
                    cornerRadius = dp(16).toFloat()
                }
                addView(deviceTagIcon(themed, tag, artwork), LinearLayout.LayoutParams(dp(24), dp(24)))
                addView(
                    LinearLayout(themed).apply {
                        orientation = LinearLayout.VERTICAL
                        addView(TextView(themed).apply {
                            text = tag.displayName
                            textSize = 15f
                            setTextColor(ink)
                            setTypeface(typeface, Typeface.BOLD)
                        })
                        addView(text.apply {
                            text = tag.hint
                            textSize = 14f
                            setTextColor(ink)
                            setTextIsSelectable(true)
                        })
                    },
                    LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                        marginStart = dp(12)
                        marginEnd = dp(4)
                    },
                )
                addView(
                    ImageButton(themed).apply {
                        setImageResource(R.drawable.ic_content_copy)
                        imageTintList = ColorStateList.valueOf(ink)
                        scaleType = ImageView.ScaleType.CENTER
                        background = null
                        contentDescription = "Скопировать подсказку"
                        setOnClickListener {
                            (activity.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                                .setPrimaryClip(ClipData.newPlainText(tag.displayName, tag.hint))
                            copied()
                        }
                    },
                    LinearLayout.LayoutParams(dp(44), dp(44)),
                )
                addView(
                    countdown.apply {
                        // The round close face sits behind the countdown ring.
                        background = InsetDrawable(activity.getDrawable(R.drawable.ic_tag_hint_close), dp(10))
                        setOnClickListener { remove() }
                    },
                    LinearLayout.LayoutParams(dp(44), dp(44)),
                )
            }
            // A hold (long press) on the text starts a selection, never a swipe.
            text.setOnLongClickListener {
                swipe.hold()
                false
            }
            text.selectionChanged = { value ->
                selected = value
                pause(SELECTION, value)
            }
            text.copied = ::copied
            text.windowFocusChanged = { focused -> pause(FOCUS, !focused) }
            content.addView(view, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM).apply {
                setMargins(dp(12), dp(12), dp(12), dp(12))
            })
            outside.attach()
            tick.run()
        }

        /**
         * Takes the hint off at once, cancelling an exit still playing.
         */
        fun remove() {
            leave()
            exit?.cancel()
            exit = null
        }

        /**
         * With dust set, the exit plays first: dust when the time ran out, a slide in direction
         * after a swipe.
         */
        private fun leave(dust: Boolean? = null, direction: Float = 1f) {
            if (gone) return
            gone = true
            handler.removeCallbacks(tick)
            outside.dispose()
            velocity?.recycle()
            velocity = null
            if (dust != null) {
                exit = TagHintExit(view) { exit = null }.also { it.start(dust, direction) }
            }
            content.removeView(view)
            if (current === this) current = null
        }

        private fun pause(reason: String, active: Boolean) {
            if (gone) return
            val now = SystemClock.uptimeMillis()
            lifetime.pause(reason, active, now)
            refresh(now)
        }

        private fun copied() {
            if (gone) return
            val now = SystemClock.uptimeMillis()
            lifetime.didCopy(now)
            refresh(now)
        }

        private fun refresh(now: Long) =
            countdown.update(lifetime.remainingMillis(now), lifetime.fraction(now), lifetime.isPaused)

        /**
         * Sees every touch on the hint before its children do: a touch pauses the countdown while
         * held; once the gesture is a sideways swipe the children get a cancel, the hint follows
         * the finger, and the release either dismisses it or lets it slide back.
         */
        private fun touch(event: MotionEvent, children: (MotionEvent) -> Boolean): Boolean {
            if (gone) return false
            val now = SystemClock.uptimeMillis()
            val tracker = velocity ?: VelocityTracker.obtain().also { velocity = it }
            // Raw coordinates, because the hint itself moves under the finger.
            MotionEvent.obtain(event).also {
                it.setLocation(event.rawX, event.rawY)
                tracker.addMovement(it)
                it.recycle()
            }
            when (event.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    tracker.clear()
                    swiping = false
                    swipe.down(event.rawX, event.rawY, now, selected)
                    pause(TOUCH, true)
                }
                MotionEvent.ACTION_MOVE -> swipe.move(event.rawX, event.rawY, now, selected)?.let { offset ->
                    if (!swiping) {
                        swiping = true
                        MotionEvent.obtain(event).also {
                            it.action = MotionEvent.ACTION_CANCEL
                            children(it)
                            it.recycle()
                        }
                        view.parent?.requestDisallowInterceptTouchEvent(true)
                    }
                    view.translationX = offset
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    pause(TOUCH, false)
                    if (swiping) {
                        swiping = false
                        tracker.computeCurrentVelocity(1000)
                        if (event.actionMasked == MotionEvent.ACTION_UP && swipe.dismiss(tracker.xVelocity)) {
                            leave(dust = false, direction = if (swipe.offset < 0f) -1f else 1f)
                        } else {
                            view.animate().translationX(0f).setDuration(180).start()
                        }
                        return true
                    }
                }
            }
            if (!swiping) children(event)
            return true
        }

        private fun dp(value: Int) = (value * density).toInt()
    }

    private const val TICK = 50L
    private const val TOUCH = "touch"
    private const val SELECTION = "selection"
    private const val FOCUS = "focus"
}
