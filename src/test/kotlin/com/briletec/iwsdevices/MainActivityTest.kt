/*
 * MainActivity's flows against the stub lab server: binding, the home's paged history, a scanned
 * tag's preview and move, an expired preview, the catalog and the web interface.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.app.job.JobScheduler
import android.content.Intent
import android.nfc.NfcAdapter
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.HeaderViewListAdapter
import android.widget.ListView
import android.widget.RadioButton
import android.widget.TextView
import androidx.test.platform.app.InstrumentationRegistry
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    /**
     * Each test gets its own server, which stop() closes after it.
     */
    private val server = startLab()

    @After
    fun stop() = server.stop()

    private fun bound(): ActivityController<MainActivity> {
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true) // a finger on the screen
        // Binding happens before the activity is built, so it opens on the bound home screen.
        ProfileSyncClient.bind(RuntimeEnvironment.getApplication(), server.url)
        return Robolectric.buildActivity(MainActivity::class.java).setup()
    }

    /**
     * Collects every view under the decor view depth-first, parents before their children.
     */
    private fun views(a: Activity): List<View> = mutableListOf<View>().also { all ->
        fun walk(v: View) {
            all += v
            if (v is ViewGroup) (0 until v.childCount).forEach { walk(v.getChildAt(it)) }
        }
        walk(a.window.decorView)
    }

    /**
     * Buttons, check boxes and radio buttons are TextViews too, so they are found by their exact
     * label.
     */
    private fun text(a: Activity, s: String) = views(a).firstOrNull { it is TextView && it.text.toString() == s }
    /**
     * A missing label fails through !!, and a view without a click listener fails because
     * performClick returns false.
     */
    private fun tap(a: Activity, s: String) = assertTrue(text(a, s)!!.performClick())
    private fun list(a: Activity) = views(a).filterIsInstance<ListView>().single()
    /**
     * The wrapped adapter's count leaves out the list's header rows. The list's own adapter keeps
     * them, which is why items below are read from position 1 onward.
     */
    private fun events(a: Activity) = (list(a).adapter as HeaderViewListAdapter).wrappedAdapter.count

    private fun scan(c: ActivityController<MainActivity>, place: String) {
        // single fails the test unless exactly one tag id is mapped to the place.
        val hex = server.placeTagIds().entries.single { it.value == place }.key
        // Each pair of hex digits becomes one byte, wrapping above 127: "04a1" gives 0x04 and -95.
        c.newIntent(Intent(NfcAdapter.ACTION_TAG_DISCOVERED).putExtra(NfcAdapter.EXTRA_ID, hex.chunked(2).map { it.toInt(16).toByte() }.toByteArray()))
        // The confirm button only appears once the preview has loaded.
        waitFor { text(c.get(), "Подтвердить перемещение") != null }
    }

    @Test
    fun bindRefusesAnEmptyAddressShowsAFailureThenBinds() {
        // This activity is started without binding, so it shows the address form.
        val a = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val address = views(a).filterIsInstance<EditText>().single { it.hint == "Адрес сервера" }
        // An empty address gives an inline prompt.
        tap(a, "Подключить")
        assertNotNull(text(a, "Введите адрес сервера"))
        // Nothing listens on port 1 of the loopback address, so the connection fails and the
        // generic connection message shows.
        address.setText("http://127.0.0.1:1")
        tap(a, "Подключить")
        waitFor { text(a, NetworkErrorPresenter.CONNECTION_MESSAGE) != null }
        address.setText(server.url)
        tap(a, "Подключить")
        waitFor { text(a, "Каталог") != null }
        assertTrue(ProfileSyncClient.isBound(a))
        // Binding schedules the sync; a later start of the bound app leaves the pending job alone.
        val scheduler = a.getSystemService(JobScheduler::class.java)!!
        // assertSame proves the second start scheduled nothing, since a rescheduled job would be a
        // new JobInfo.
        val job = scheduler.allPendingJobs.single()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        assertSame(job, scheduler.allPendingJobs.single())
    }

    @Test
    fun homeHistoryPagesAndKeepsItsPlaceWhenTheHomeComesBack() {
        val c = bound()
        val a = c.get()
        // The first page holds 20 events.
        waitFor { events(a) == 20 }
        // Position 21 is past the last loaded row, so the list scrolls to its end, and that loads
        // the next page, bringing the total to 22.
        list(a).setSelection(21)
        waitFor { events(a) == 22 }
        // Position 22 is the 22nd event, because the header sits at position 0.
        val last = list(a).adapter.getItem(22) as org.json.JSONObject
        assertEquals("Перемещено: Шкаф 1", last.getString("title"))
        val position = list(a).firstVisiblePosition
        assertTrue(position > 0)
        tap(a, "Каталог")
        // Back from the catalog returns to home, where the scroll position must survive.
        a.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(position, list(a).firstVisiblePosition)
    }

    @Test
    fun scannedTagPreviewsAndConfirmsTheMove() {
        val c = bound()
        val a = c.get()
        scan(c, "Шкаф 2")
        // The scanned place is preselected as the only radio button.
        assertTrue(views(a).filterIsInstance<RadioButton>().single().run { text == "Шкаф 2" && isChecked })
        val boxes = views(a).filterIsInstance<CheckBox>()
        // Four tag boxes, none of them set on this device yet.
        assertEquals(4, boxes.size)
        assertFalse(boxes.any { it.isChecked })
        boxes.single { it.text == "Забронировано" }.isChecked = true
        tap(a, "Подтвердить перемещение")
        waitFor { text(a, "Устройство перемещено") != null }
        assertNotNull(text(a, "Шкаф 2"))
        tap(a, "На главную")
        waitFor { events(a) > 0 }
        // Positions 1 and 2, just below the header, are the newest: the tag assignment comes
        // before the move.
        val titles = (0 until 2).map { (list(a).adapter.getItem(it + 1) as org.json.JSONObject).getString("title") }
        assertEquals(listOf("Метка назначена: Забронировано", "Перемещено: Шкаф 2"), titles)
        scan(c, "Шкаф 1")
        // Scanning another place shows the tag set in the previous step still checked.
        assertTrue(views(a).filterIsInstance<CheckBox>().single { it.isChecked }.text == "Забронировано")
    }

    @Test
    fun expiredPreviewDisablesConfirmAndARefusedMoveShowsTheError() {
        val c = bound()
        val a = c.get()
        scan(c, "Шкаф 1")
        // The main looper is moved 61 seconds ahead, which runs the preview's timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61))
        assertNotNull(text(a, "Время истекло — отсканируйте метку снова"))
        assertFalse(text(a, "Подтвердить перемещение")!!.isEnabled)

        scan(c, "Шкаф 1")
        // The server's clock runs 61 s ahead, so it judges the preview expired even though the
        // fresh scan's timer has not run, and it answers HTTP 410.
        server.clock = { System.currentTimeMillis() + 61_000 }
        tap(a, "Подтвердить перемещение")
        waitFor { text(a, "Не удалось переместить") != null }
        assertNotNull(text(a, "HTTP 410"))
    }

    @Test
    fun catalogOpensOffersTheWebAndGoesBackHome() {
        val a = bound().get()
        // Robolectric gives no NFC adapter, so home says NFC is unavailable.
        assertNotNull(text(a, "NFC недоступен на этом устройстве"))
        tap(a, "Каталог")
        // Catalog rows are found by a content description that starts with the device name.
        waitFor { views(a).any { it.contentDescription?.startsWith("iPhone 12 №1") == true } }
        assertTrue(views(a).single { it.contentDescription == "Открыть веб-интерфейс" }.performClick())
        // The web button starts ACTION_VIEW on the server URL.
        val web = shadowOf(a).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to server.url, web.action to web.dataString)
        views(a).single { it.contentDescription == "Назад" }.performClick()
        assertNotNull(text(a, "Каталог"))
    }
}
