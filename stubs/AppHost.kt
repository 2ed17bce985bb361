/*
 * The phone's host for the start command: runs MainActivity in Robolectric (native graphics, a
 * phone-sized screen) against the stub LabServer with the AndroidKeyStore stand-in registered, as a
 * user would: bind (type the server address, tap "Подключить"), home, a scanned place tag (an
 * ACTION_TAG_DISCOVERED intent with NfcAdapter.EXTRA_ID, as the system hands it over), confirm, the
 * catalog. Each screen is saved as a PNG under target/screens/ and its path printed. Its name keeps
 * surefire's default includes from picking it up; run it with
 * mvn -B test -Dtest=AppHost -Dsurefire.failIfNoSpecifiedTests=false
 */
package com.briletec.iwsdevices.stubs

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.briletec.iwsdevices.MainActivity
import com.briletec.iwsdevices.waitFor
import java.io.File
import java.time.Duration
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowNfcAdapter

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class AppHost {
    @Test
    fun run() {
        AndroidKeyStoreStandIn.register()
        // The phone has an NFC reader; its tags come from this host.
        ShadowNfcAdapter.setNfcHardwareExists(true)
        shadowOf(RuntimeEnvironment.getApplication().packageManager).setSystemFeature(PackageManager.FEATURE_NFC, true)
        val server = LabServer().start()
        println("AppHost: lab server at ${server.url}")
        try {
            val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
            val activity = controller.get()
            save(activity, "1-bind")

            views(activity).filterIsInstance<EditText>().first { it.hint == "Адрес сервера" }.setText(server.url)
            tap(activity, "Подключить")
            waitFor { views(activity).any { it is TextView && it.text.startsWith("Перемещено") } }
            save(activity, "2-home")

            val (tagId, place) = server.placeTagIds().entries.first()
            println("AppHost: scanning the NFC tag $tagId of $place")
            val id = tagId.chunked(2).map { it.toInt(16).toByte() }.toByteArray()
            controller.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, id))
            waitFor { find(activity, "Подтвердить перемещение") != null }
            save(activity, "3-preview")

            tap(activity, "Подтвердить перемещение")
            waitFor { find(activity, "На главную") != null }
            save(activity, "4-result")

            tap(activity, "На главную")
            waitFor { find(activity, "Каталог") != null }
            tap(activity, "Каталог")
            waitFor { views(activity).any { it.contentDescription?.endsWith("Открыть историю") == true } }
            save(activity, "5-catalog")

            val row = views(activity).first { it.contentDescription?.startsWith("iPhone 12") == true }
            (row.parent as ListView).run { performItemClick(row, getPositionForView(row), 0) }
            waitFor { views(activity).any { it is TextView && it.text.startsWith("Перемещено") } }
            save(activity, "6-device-history")
            controller.pause().stop().destroy()
        } finally {
            server.stop()
        }
    }

    private fun views(activity: Activity): List<View> {
        val all = mutableListOf<View>()
        fun walk(view: View) {
            all += view
            if (view is ViewGroup) (0 until view.childCount).forEach { walk(view.getChildAt(it)) }
        }
        walk(activity.window.decorView)
        return all
    }

    private fun find(activity: Activity, text: String) =
        views(activity).firstOrNull { it is TextView && it.text.toString() == text && it.isShown }

    private fun tap(activity: Activity, text: String) {
        checkNotNull(find(activity, text)) { "no \"$text\" on the screen" }.performClick()
    }

    /**
     * Lets animations settle for two seconds of the looper's clock (and background image loads a
     * little real time), then draws the window.
     */
    private fun save(activity: Activity, name: String) {
        repeat(20) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100))
            Thread.sleep(20)
        }
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        val file = File("target/screens/$name.png").absoluteFile
        file.parentFile.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("AppHost: saved $file")
    }
}
