package com.briletec.iwsdevices

import android.content.Context

object BackgroundProfileSync {
    fun schedule(context: Context): Unit = TODO()
}
