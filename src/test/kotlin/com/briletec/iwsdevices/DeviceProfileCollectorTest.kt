/* The device profile snapshot: its keys, the battery percent and the optional keys. */
package com.briletec.iwsdevices

import android.content.Intent
import android.os.BatteryManager.*
import android.provider.Settings.Global
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class DeviceProfileCollectorTest {
    @Test fun collect() {
        val c = RuntimeEnvironment.getApplication()
        var p = DeviceProfileCollector.collect(c)
        val keys = ("manufacturer brand model device product board hardware androidVersion sdkInt securityPatch buildId " +
            "buildDisplay buildFingerprint buildType buildTags bootloader supportedAbis processorCores totalRamBytes lowMemory " +
            "totalStorageBytes availableStorageBytes screenWidthPixels screenHeightPixels screenDensity screenDensityDpi " +
            "screenOrientation nfcAvailable nfcEnabled charging networkType locale timeZone deviceSecure isEmulator appVersion " +
            "appVersionCode appFirstInstallAt appLastUpdateAt androidIdHash capturedAt").split(' ')
        // filterNot lists the missing keys, so a failure names them instead of just reporting
        // false.
        assertEquals(listOf<String>(), keys.filterNot(p::has))
        // 64 lowercase hex digits, i.e. 256 bits.
        assertTrue(p.getString("androidIdHash").matches(Regex("[0-9a-f]{64}")))
        // Before any battery broadcast and setting below, charging reads false and every optional
        // key is left out rather than stored as null.
        assertFalse(p.getBoolean("charging"))
        val optional = listOf("batteryPercent", "developerOptionsEnabled", "adbEnabled", "deviceName", "wifiSsid", "wifiRssi")
        assertEquals(listOf<String>(), optional.filter(p::has))

        // Level 45 on a scale of 50 gives 90 percent, and BATTERY_STATUS_FULL counts as charging.
        c.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(EXTRA_LEVEL, 45).putExtra(EXTRA_SCALE, 50)
            .putExtra(EXTRA_STATUS, BATTERY_STATUS_FULL))
        // ADB_ENABLED is set to 2, not 1, and still reads as true.
        Global.putInt(c.contentResolver, Global.ADB_ENABLED, 2)
        // The device name is stored trimmed.
        Global.putString(c.contentResolver, "device_name", " Lab 7 ")
        p = DeviceProfileCollector.collect(c)
        assertEquals(listOf(90, true, true, "Lab 7"), listOf(p["batteryPercent"], p["charging"], p["adbEnabled"], p["deviceName"]))
    }
}
