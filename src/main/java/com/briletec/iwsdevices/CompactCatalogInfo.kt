package com.briletec.iwsdevices

import android.content.Context
import android.widget.LinearLayout

class CompactCatalogInfo(context: Context) : LinearLayout(context) {
    val tags = LinearLayout(context)
    fun bind(device: CatalogDevice, artwork: CatalogArtwork): Unit = TODO()
}
