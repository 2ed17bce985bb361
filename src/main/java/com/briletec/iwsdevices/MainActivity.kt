package com.briletec.iwsdevices

import android.app.Activity

class MainActivity : Activity() {
    internal class Preview(val id: String, val deadlineElapsed: Long)
    internal class Destination(val id: String, val name: String, val rank: Int)
    internal var preview: Preview? = null
    internal var loading = false
    internal var historyListPosition = 0
    internal var historyListOffset = 0
    internal fun color(id: Int) = getColor(id)
    internal fun loadMoreHistory(): Unit = TODO()
}
