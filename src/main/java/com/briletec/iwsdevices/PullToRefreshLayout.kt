/*
 * Wraps one content view in a FrameLayout with pull-to-refresh behaviour. When the content is
 * scrolled to its top, a downward drag slides it down and fades in a loading indicator.
 * onInterceptTouchEvent decides when a drag starts, and onTouchEvent tracks it. On release the
 * layout either snaps back, or holds the content at holdDistance and calls onRefresh with
 * finishRefreshing as the completion callback. Until that callback runs, every touch is consumed.
 * setContent must be called before any touch is handled.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import com.google.android.material.loadingindicator.LoadingIndicator

class PullToRefreshLayout(
    context: Context,
    private val onRefresh: (complete: () -> Unit) -> Unit
) : FrameLayout(context) {
    private val touchSlop = ViewConfiguration.get(context).scaledTouchSlop
    /**
     * Release triggers at 68dp of translation, which at the 0.46 drag factor needs about 148dp of
     * finger travel past the slop.
     */
    private val triggerDistance = context.dp(68).toFloat()
    private val holdDistance = context.dp(56).toFloat()
    private val indicator = LoadingIndicator(context).apply {
        contentDescription = "Обновление экрана"
        setIndicatorSize(context.dp(32))
        setContainerWidth(context.dp(48))
        setContainerHeight(context.dp(48))
        visibility = INVISIBLE
        alpha = 0f
    }

    init {
        // Added before the content, so the content draws over the indicator and uncovers it as it
        // slides down.
        addView(indicator, LayoutParams(context.dp(48), context.dp(48), Gravity.TOP or Gravity.CENTER_HORIZONTAL))
    }

    private lateinit var content: View
    private var downY = 0f
    private var pulling = false
    private var refreshing = false

    fun setContent(view: View) {
        content = view
        addView(view, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        if (refreshing || !::content.isInitialized) return false
        return when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downY = event.y
                pulling = false
                false
            }
            MotionEvent.ACTION_MOVE -> {
                val distance = event.y - downY
                // canScrollVertically(-1) false means the content is at its top; only then does a
                // downward drag beyond the touch slop start a pull.
                if (distance > touchSlop && !content.canScrollVertically(-1)) {
                    pulling = true
                    indicator.animate().cancel()
                    content.animate().cancel()
                    // Keeps ancestors from taking over the gesture once a pull has started.
                    parent?.requestDisallowInterceptTouchEvent(true)
                    true
                } else false
            }
            else -> false
        }
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (!::content.isInitialized) return false
        if (refreshing) return true
        when (event.actionMasked) {
            MotionEvent.ACTION_MOVE -> {
                // Example: a finger 300px below downY with a 16px slop gives distance 284; visual
                // is 284×0.46 ≈ 130.6, capped at 92dp, and alpha is visual/holdDistance clamped to
                // 1.
                val distance = (event.y - downY - touchSlop).coerceAtLeast(0f)
                val visual = (distance * 0.46f).coerceIn(0f, context.dp(92).toFloat())
                content.translationY = visual
                indicator.show()
                indicator.alpha = (visual / holdDistance).coerceIn(0f, 1f)
                return true
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // ACTION_CANCEL never triggers a refresh, even past the threshold.
                val triggered = event.actionMasked == MotionEvent.ACTION_UP && content.translationY >= triggerDistance
                pulling = false
                if (triggered) {
                    refreshing = true
                    indicator.alpha = 1f
                    indicator.show()
                    content.animate().translationY(holdDistance).setDuration(160).setInterpolator(DecelerateInterpolator()).start()
                    // onRefresh must eventually call the callback; otherwise refreshing stays true
                    // and the layout keeps swallowing touches.
                    onRefresh(::finishRefreshing)
                } else {
                    hideIndicator()
                    content.animate().translationY(0f).setDuration(180).setInterpolator(DecelerateInterpolator()).start()
                }
                return true
            }
        }
        // Other actions, such as ACTION_DOWN, are claimed only while a pull is in progress.
        return pulling
    }

    internal fun finishRefreshing() {
        // The guard makes extra completion calls harmless.
        if (!refreshing) return
        refreshing = false
        hideIndicator()
        content.animate().translationY(0f).setDuration(180).setInterpolator(DecelerateInterpolator()).start()
    }

    private fun hideIndicator() {
        // hide() runs only after the fade ends, so the indicator disappears without a jump.
        indicator.animate().alpha(0f).setDuration(140).withEndAction { indicator.hide() }.start()
    }

    override fun onDetachedFromWindow() {
        indicator.animate().cancel()
        content.animate().cancel()
        super.onDetachedFromWindow()
    }

    /**
     * Truncates toward zero, e.g. 68dp at density 2.75 gives 187px.
     */
    private fun Context.dp(value: Int): Int = (value * resources.displayMetrics.density).toInt()

    private fun LoadingIndicator.show() { visibility = VISIBLE }

    private fun LoadingIndicator.hide() { visibility = INVISIBLE }
}
