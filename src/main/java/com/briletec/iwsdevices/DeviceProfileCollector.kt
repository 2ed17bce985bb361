/*
 * Builds a one-shot JSON snapshot covering the device, the OS build, this app's package, memory,
 * storage, display, battery, network and locale. collect reads platform services and Build fields
 * and chains every value into a single JSONObject. Optional Global settings, the user device name
 * and Wi-Fi details are added afterwards, and only when they can be read. activeNetworkType
 * classifies the current transport, and activeWifiInfo reuses it to decide whether to look up
 * Wi-Fi details at all. The Android ID is stored only as a SHA-256 hex digest, next to a capture
 * time in epoch milliseconds.
 */
package com.briletec.iwsdevices

import android.app.ActivityManager
import android.app.KeyguardManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.res.Configuration
import android.hardware.display.DisplayManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.nfc.NfcAdapter
import android.os.BatteryManager
import android.os.Build
import android.os.Environment
import android.os.StatFs
import android.provider.Settings
import android.view.Display
import java.security.MessageDigest
import java.util.TimeZone
import org.json.JSONArray
import org.json.JSONObject

/**
 * Holds no state, and every call reads the services again, so each result reflects the moment
 * collect ran.
 */
object DeviceProfileCollector {
    fun collect(context: Context): JSONObject {
        // A null ANDROID_ID becomes an empty string, so sha256 below always receives a value.
        val androidId = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID).orEmpty()
        val packageInfo = context.packageManager.getPackageInfo(context.packageName, 0)
        // longVersionCode exists from API 28; older releases fall back to the int versionCode.
        val appVersionCode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            packageInfo.longVersionCode
        } else {
            @Suppress("DEPRECATION")
            packageInfo.versionCode.toLong()
        }
        val memoryInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memoryInfo)
        // Storage figures describe the volume that holds the data directory, not external storage.
        val dataDirectory = StatFs(Environment.getDataDirectory().absolutePath)
        val metrics = context.resources.displayMetrics
        // Registering a null receiver for this sticky broadcast only returns the last battery
        // intent, without subscribing. That intent can be null, so every extra falls back to -1.
        val batteryIntent = context.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        val batteryLevel = batteryIntent?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1
        val batteryScale = batteryIntent?.getIntExtra(BatteryManager.EXTRA_SCALE, -1) ?: -1
        val batteryStatus = batteryIntent?.getIntExtra(BatteryManager.EXTRA_STATUS, -1) ?: -1
        // Integer division scales the level to a percent, so level 45 on scale 50 gives 90. A
        // missing level or a non-positive scale leaves null instead.
        val batteryPercent = if (batteryLevel >= 0 && batteryScale > 0) {
            batteryLevel * 100 / batteryScale
        } else null
        // A full battery also counts as charging; any other status, including a missing one (-1),
        // gives false.
        val charging = batteryStatus == BatteryManager.BATTERY_STATUS_CHARGING ||
            batteryStatus == BatteryManager.BATTERY_STATUS_FULL

        val display = (context.getSystemService(Context.DISPLAY_SERVICE) as DisplayManager).getDisplay(Display.DEFAULT_DISPLAY)
        val refreshRate = display?.refreshRate
        val nfcAdapter = NfcAdapter.getDefaultAdapter(context)
        // A blank or missing device_name becomes an empty string and is left out of the profile
        // further down.
        val deviceName = Settings.Global.getString(context.contentResolver, "device_name")?.trim().orEmpty()

        // org.json removes a key whose value is null, so an unknown batteryPercent or
        // screenRefreshRate is absent rather than null. isEmulator is true only when the
        // fingerprint starts with "generic" or the model contains "Emulator" in any letter case.
        return JSONObject()
            .put("manufacturer", Build.MANUFACTURER)
            .put("brand", Build.BRAND)
            .put("model", Build.MODEL)
            .put("device", Build.DEVICE)
            .put("product", Build.PRODUCT)
            .put("board", Build.BOARD)
            .put("hardware", Build.HARDWARE)
            .put("androidVersion", Build.VERSION.RELEASE)
            .put("sdkInt", Build.VERSION.SDK_INT)
            .put("securityPatch", Build.VERSION.SECURITY_PATCH)
            .put("buildId", Build.ID)
            .put("buildDisplay", Build.DISPLAY)
            .put("buildFingerprint", Build.FINGERPRINT)
            .put("buildType", Build.TYPE)
            .put("buildTags", Build.TAGS)
            .put("bootloader", Build.BOOTLOADER)
            .put("supportedAbis", JSONArray(Build.SUPPORTED_ABIS.toList()))
            .put("processorCores", Runtime.getRuntime().availableProcessors())
            .put("totalRamBytes", memoryInfo.totalMem)
            .put("lowMemory", memoryInfo.lowMemory)
            .put("totalStorageBytes", dataDirectory.totalBytes)
            .put("availableStorageBytes", dataDirectory.availableBytes)
            .put("screenWidthPixels", metrics.widthPixels)
            .put("screenHeightPixels", metrics.heightPixels)
            .put("screenDensity", metrics.density.toDouble())
            .put("screenDensityDpi", metrics.densityDpi)
            .put("screenRefreshRate", refreshRate?.toDouble())
            .put("screenOrientation", when (context.resources.configuration.orientation) {
                Configuration.ORIENTATION_PORTRAIT -> "portrait"
                Configuration.ORIENTATION_LANDSCAPE -> "landscape"
                else -> "unknown"
            })
            .put("nfcAvailable", nfcAdapter != null)
            .put("nfcEnabled", nfcAdapter?.isEnabled == true)
            .put("batteryPercent", batteryPercent)
            .put("charging", charging)
            .put("networkType", activeNetworkType(context))
            .put("locale", currentLocaleTag(context))
            .put("timeZone", TimeZone.getDefault().id)
            .put("deviceSecure", (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure)
            .put("isEmulator", Build.FINGERPRINT.startsWith("generic") || Build.MODEL.contains("Emulator", ignoreCase = true))
            .put("appVersion", packageInfo.versionName ?: "—")
            .put("appVersionCode", appVersionCode)
            .put("appFirstInstallAt", packageInfo.firstInstallTime)
            .put("appLastUpdateAt", packageInfo.lastUpdateTime)
            .put("androidIdHash", sha256(androidId))
            .put("capturedAt", System.currentTimeMillis())
            // Optional Global settings; omitted when they cannot be read.
            .also { profile ->
                readGlobalInt(context, Settings.Global.DEVELOPMENT_SETTINGS_ENABLED)?.let {
                    // Any non-zero setting value counts as enabled.
                    profile.put("developerOptionsEnabled", it != 0)
                }
                readGlobalInt(context, Settings.Global.ALWAYS_FINISH_ACTIVITIES)?.let {
                    profile.put("alwaysFinishActivities", it != 0)
                }
                readGlobalInt(context, Settings.Global.ADB_ENABLED)?.let {
                    profile.put("adbEnabled", it != 0)
                }
                // User-set device name from Settings.Global "device_name".
                if (deviceName.isNotBlank()) {
                    profile.put("deviceName", deviceName)
                }
            }
            .also { profile ->
                // Wi-Fi details, only when the active network is Wi-Fi.
                activeWifiInfo(context)?.let { wifi ->
                    val ssid = wifi.ssid?.trim('"').orEmpty()
                    // Surrounding quotes are trimmed, and a blank SSID or the literal "<unknown
                    // ssid>" is skipped. The signal, speed and frequency fields are still written
                    // in that case.
                    if (ssid.isNotBlank() && ssid != "<unknown ssid>") {
                        profile.put("wifiSsid", ssid)
                    }
                    profile.put("wifiRssi", wifi.rssi)
                    profile.put("wifiLinkSpeedMbps", wifi.linkSpeed)
                    profile.put("wifiFrequencyMhz", wifi.frequency)
                }
            }
    }

    /** Null if the Global setting is missing or cannot be read. */
    private fun readGlobalInt(context: Context, key: String): Int? = try {
        // Both failure types are caught, so one unreadable setting drops only its own key and
        // never aborts collect.
        Settings.Global.getInt(context.contentResolver, key)
    } catch (_: Settings.SettingNotFoundException) {
        null
    } catch (_: SecurityException) {
        null
    }

    @Suppress("DEPRECATION")
    private fun currentLocaleTag(context: Context): String {
        val configuration = context.resources.configuration
        val locale = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // From API 24 the first entry of the locale list is used; older releases expose a
            // single locale.
            configuration.locales[0]
        } else {
            configuration.locale
        }
        return locale.toLanguageTag()
    }

    @Suppress("DEPRECATION")
    private fun activeWifiInfo(context: Context): WifiInfo? {
        // Checking the transport first means a non-Wi-Fi or offline state returns null without
        // touching any Wi-Fi API.
        if (activeNetworkType(context) != "wifi") return null
        return try {
            // From API 31 the WifiInfo comes from the active network's transport info. Earlier
            // releases read WifiManager fetched through the application context, so the manager is
            // not tied to the caller's context.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
                manager.getNetworkCapabilities(manager.activeNetwork)?.transportInfo as? WifiInfo
            } else {
                val application = context.applicationContext
                (application.getSystemService(Context.WIFI_SERVICE) as WifiManager).connectionInfo
            }
        } catch (_: SecurityException) {
            // Without permission the result is null, which leaves out every Wi-Fi key.
            null
        }
    }

    private fun activeNetworkType(context: Context): String {
        val manager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, or no capabilities for it, the state reads as offline.
        val capabilities = manager.getNetworkCapabilities(manager.activeNetwork) ?: return "offline"
        // Checks run in order, so a network that carries both Wi-Fi and VPN transports reports
        // wifi.
        return when {
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> "cellular"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }

    private fun sha256(value: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(value.toByteArray())
        // The input is encoded as UTF-8, and each digest byte becomes two lowercase hex digits,
        // giving a 64-character string.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
