package com.briletec.iwsdevices

import android.widget.AbsListView
import kotlin.jvm.internal.Ref

internal class HistoryScrollListener(private val restoringPosition: Ref.BooleanRef, private val activity: MainActivity) : AbsListView.OnScrollListener {
    override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
    override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
        if (!restoringPosition.element) { activity.historyListPosition = firstVisibleItem; activity.historyListOffset = view.getChildAt(0)?.top ?: 0 }
        // Load the next page when the list is within a few rows of its end
        if (visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 4) activity.loadMoreHistory()
    }
}
