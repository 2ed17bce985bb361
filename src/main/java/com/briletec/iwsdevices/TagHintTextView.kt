/*
 * Text view that reports selection, copy and window-focus changes to optional callbacks, and can
 * clear its own selection.
 */
package com.briletec.iwsdevices

import android.content.Context
import android.text.Selection
import android.text.Spannable
import android.widget.TextView

internal class TagHintTextView(context: Context) : TextView(context) {
    var selectionChanged: ((Boolean) -> Unit)? = null
    var copied: (() -> Unit)? = null
    var windowFocusChanged: ((Boolean) -> Unit)? = null

    fun clearTagSelection() {
        (text as? Spannable)?.let(Selection::removeSelection)
        clearFocus()
        selectionChanged?.invoke(false)
    }

    override fun onSelectionChanged(selStart: Int, selEnd: Int) {
        super.onSelectionChanged(selStart, selEnd)
        // Only a non-empty range counts as selected; a collapsed cursor or a -1 position reports
        // false.
        selectionChanged?.invoke(selStart >= 0 && selEnd >= 0 && selStart != selEnd)
    }

    override fun onTextContextMenuItem(id: Int): Boolean {
        val handled = super.onTextContextMenuItem(id)
        if (handled && id == android.R.id.copy) copied?.invoke()
        return handled
    }

    override fun onWindowFocusChanged(hasWindowFocus: Boolean) {
        super.onWindowFocusChanged(hasWindowFocus)
        // Losing window focus clears the selection first, so listeners get false before the focus
        // callback runs.
        if (!hasWindowFocus) clearTagSelection()
        windowFocusChanged?.invoke(hasWindowFocus)
    }
}
