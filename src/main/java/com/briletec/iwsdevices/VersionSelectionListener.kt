/*
 * Spinner listener that writes the selected OS version into the shared draft filter and recounts
 * matching devices. The Ref holders let it change the draft that its creator also reads.
 */
package com.briletec.iwsdevices

import android.view.View
import android.widget.AdapterView
import android.widget.TextView
import kotlin.jvm.internal.Ref

internal class VersionSelectionListener(
    private val draft: Ref.ObjectRef<CatalogFilter>,
    private val options: List<CatalogOsFilter>,
    private val count: TextView,
    private val all: List<CatalogDevice>,
    private val screen: DeviceCatalogScreen,
    private val draftSort: Ref.ObjectRef<CatalogSort>,
) : AdapterView.OnItemSelectedListener {
    override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
        // Position 0 is the "any version" entry, so options start at 1
        draft.element = draft.element.copy(os = options.getOrNull(position - 1))
        // updateCount reads the draft that was just written, so the copy must come first.
        updateCount(count, all, screen, draft, draftSort)
    }

    override fun onNothingSelected(parent: AdapterView<*>?) = Unit
}
