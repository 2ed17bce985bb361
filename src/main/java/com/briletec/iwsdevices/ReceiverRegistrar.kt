/*
 * Registers a broadcast receiver on the given activity, passing the filter and flags through
 * unchanged.
 */
package com.briletec.iwsdevices

import android.content.BroadcastReceiver
import android.content.Intent
import android.content.IntentFilter

object ReceiverRegistrar {
    fun registerReceiver(activity: MainActivity, receiver: BroadcastReceiver, filter: IntentFilter, flags: Int) =
        activity.registerReceiver(receiver, filter, flags)
}
