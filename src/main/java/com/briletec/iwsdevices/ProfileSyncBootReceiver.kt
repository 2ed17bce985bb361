/*
 * Reschedules background profile sync after device boot or after this app is updated, and ignores
 * any other or null intent.
 */
package com.briletec.iwsdevices

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class ProfileSyncBootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent?) {
        if (intent?.action == Intent.ACTION_BOOT_COMPLETED || intent?.action == Intent.ACTION_MY_PACKAGE_REPLACED) {
            BackgroundProfileSync.schedule(context)
        }
    }
}
