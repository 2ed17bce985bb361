package com.briletec.iwsdevices

import android.view.View

object DeviceTagHints {
    fun show(anchor: View, tag: DeviceTag, artwork: CatalogArtwork): Unit = TODO()
}
