/*
 * The catalog as MainActivity opens it from the home's "Каталог" button, against the stub lab
 * server: each job of the screen, and the tag hint a badge opens.
 */
package com.briletec.iwsdevices

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.GradientDrawable
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ListView
import android.widget.Spinner
import android.widget.TextView
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

// Tall enough that the first group's rows are all laid out.
@Config(qualifiers = "h900dp")
@RunWith(RobolectricTestRunner::class)
class CatalogScreenTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own lab server, stopped in
     * stop().
     */
    private val lab = startLab()
    private lateinit var activity: MainActivity
    /**
     * Advancing this looper's clock runs the main-thread tasks that are due, which is how the hint
     * timers and posted callbacks are driven.
     */
    private val looper get() = shadowOf(Looper.getMainLooper())
    /**
     * Each group header is followed by its devices in the default name order.
     */
    private val all12 = listOf(
        "iOS", "iPad Air №3", "iPhone 12 №1", "iPhone 15 Pro №2",
        "Android", "Galaxy S21 №5", "Pixel 7 №4", "Redmi Note 10 №6", "Новое Android-устройство",
        "Другие", "Apple Watch SE №8", "MatePad 11 №7",
    )

    @Before
    fun openCatalog() {
        // The client is bound before the activity is built, so the activity's requests go to this
        // lab server.
        ProfileSyncClient.bind(RuntimeEnvironment.getApplication(), lab.url)
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        waitFor { find("Каталог") != null }
        tap("Каталог")
    }

    @After
    fun stop() = lab.stop()

    /**
     * Walks depth-first, with each ViewGroup placed before its own children.
     */
    private fun all(view: View = activity.window.decorView): List<View> =
        if (view is ViewGroup) listOf(view) + (0 until view.childCount).flatMap { all(view.getChildAt(it)) } else listOf(view)
    /**
     * Matches the whole text exactly and returns the first hit in that walk.
     */
    private fun find(text: String, root: View = activity.window.decorView) = all(root).firstOrNull { (it as? TextView)?.text?.toString() == text }
    /**
     * The label is the failure message, so a missing view is named in the test output.
     */
    private fun tap(text: String, root: View = activity.window.decorView) = checkNotNull(find(text, root)) { text }.performClick()
    /**
     * Only the visible list counts, because the history screen replaces the catalog in the same
     * window.
     */
    private val list get() = all().filterIsInstance<ListView>().first { it.isShown }
    /**
     * Passing null as the recycled view builds a fresh row from the adapter's current data, with
     * no layout pass needed.
     */
    private fun row(index: Int) = list.adapter.getView(index, null, list)
    /** Each row as its spoken description gives it: the platform or the device name first. */
    private fun rows() = (0 until list.adapter.count).map { row(it).contentDescription?.toString().orEmpty() }
    /**
     * Header descriptions start "iOS, устройств: 3", so the text before the first comma is the
     * group or device name.
     */
    private fun names() = rows().map { it.substringBefore(",") }
    /**
     * Within a card, child 0 is the picture and child 2 holds the tag icons, as the tests below
     * read them.
     */
    private fun card(name: String) = (row(names().indexOf(name)) as ViewGroup).getChildAt(0) as ViewGroup
    /**
     * Placeholder rows have the description "Загружаем устройства", so the list has loaded once
     * none is left.
     */
    private fun loaded() = waitFor { rows().let { it.isNotEmpty() && "Загружаем устройства" !in it } }

    @Test
    fun listsDevicesByPlatformWithPicturesAndTagIcons() {
        // Before the server answers, the list shows eight placeholder rows.
        assertEquals(List(8) { "Загружаем устройства" }, rows())
        loaded()
        assertEquals(all12, names())
        assertTrue(rows()[0].startsWith("iOS, устройств: 3"))
        waitFor { (card("iPhone 12 №1").getChildAt(0) as ImageView).drawable is BitmapDrawable }
        // A device with no picture keeps the placeholder drawable, while the others load a bitmap
        // after a wait.
        assertTrue((card("iPad Air №3").getChildAt(0) as ImageView).drawable is DevicePlaceholderDrawable)
        val icons = card("iPhone 15 Pro №2").getChildAt(2) as ViewGroup
        assertEquals(listOf("Забронировано", "Бета-версия ОС"), (0 until icons.childCount).map { icons.getChildAt(it).contentDescription })
        waitFor { ((icons.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView).drawable is BitmapDrawable }
    }

    @Test
    fun searchNarrowsTheList() {
        loaded()
        (all().single { it.contentDescription == "Поиск устройств" } as EditText).setText("стол")
        // Groups with no matching device lose their header too, which is why "Другие" is gone.
        assertEquals(listOf("iOS", "iPad Air №3", "Android", "Galaxy S21 №5"), names())
        all().single { it.contentDescription == "Очистить поиск" }.performClick()
        assertEquals(all12, names())
    }

    @Test
    fun filterDialogAppliesPlatformVersionTagsAndSort() {
        loaded()
        fun dialog() = ShadowDialog.getLatestDialog().window!!.decorView
        // The "Найдено" count changes while the dialog is still open, before anything is applied.
        fun count() = all(dialog()).filterIsInstance<TextView>().single { it.text.startsWith("Найдено") }.text.toString()
        tap("Фильтры")
        tap("Android", dialog())
        assertEquals("Найдено устройств: 4", count())
        // Cancel throws away the choice made in the dialog.
        tap("Отмена", dialog())
        assertEquals(all12, names())

        tap("Фильтры")
        tap("iOS", dialog())
        val versions = all(dialog()).filterIsInstance<Spinner>().single()
        // Index 2 is "iOS 17", and the short idle lets the spinner's posted selection callback run
        // before the count is read.
        versions.setSelection(2)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("iOS 17", versions.selectedItem)
        assertEquals("Найдено устройств: 1", count())
        versions.setSelection(0)
        looper.idleFor(Duration.ofMillis(100))
        assertEquals("Найдено устройств: 3", count())
        tap("Забронировано", dialog())
        assertEquals("Найдено устройств: 1", count())
        // The inverse box excludes the tag and unchecks the required one.
        tap("Свободно", dialog())
        assertFalse((find("Забронировано", dialog()) as CheckBox).isChecked)
        assertEquals("Найдено устройств: 2", count())
        tap("По версии ОС", dialog())
        tap("Готово", dialog())
        // Sorting by OS version puts iPhone 12 ahead of iPad Air.
        assertEquals(listOf("iOS", "iPhone 12 №1", "iPad Air №3"), names())
        // The summary lists the OS filter, the one excluded tag and the chosen sort.
        assertNotNull(find("iOS · тегов: 1 · По версии ОС"))

        tap("Фильтры")
        tap("Сбросить", dialog())
        assertEquals(all12, names())
        // After a reset the default summary still exists but is not shown.
        assertFalse(find("Все устройства · По названию")!!.isShown)
    }

    @Test
    fun groupFoldsAndUnfolds() {
        loaded()
        // Position 0 is the iOS header, and clicking it hides that group's devices, so Android
        // follows directly.
        list.performItemClick(null, 0, 0)
        assertTrue(rows()[0].endsWith("свёрнуто"))
        assertEquals(listOf("iOS", "Android"), names().take(2))
        list.performItemClick(null, 0, 0)
        assertEquals(all12, names())
    }

    @Test
    fun pullRefreshesTheCatalog() {
        loaded()
        // Behind the screen's back this device moves to Шкаф 1 and gets a tag.
        val tagId = "04A1B2C3D4E5F6"
        // The move is made in two signed steps: a preview found by the tag id, then the move
        // itself, signed over the preview id and destination joined by a newline.
        val preview = ProfileSyncClient.signedRequest(activity, "move-preview", "/v1/device-moves/preview", JSONObject().put("tagId", tagId), tagId)
            .getString("previewId")
        ProfileSyncClient.signedRequest(
            activity, "move", "/v1/device-moves",
            JSONObject().put("previewId", preview).put("destinationId", "p1").put("tagIds", JSONArray().put("charging")), "$preview\np1",
        )
        val pull = all().filterIsInstance<PullToRefreshLayout>().first { it.isShown }
        // A synthetic drag from y 10 down to 400 and a release start the refresh.
        listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 60f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)
            .forEach { (action, y) -> pull.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 100f, y, 0)) }
        waitFor { "Новое Android-устройство, Android, Шкаф 1. Открыть историю" in rows() }
        // The tag added by the move now appears as the card's only icon.
        assertEquals(1, (card("Новое Android-устройство").getChildAt(2) as ViewGroup).childCount)
    }

    @Test
    fun deviceOpensItsHistory() {
        loaded()
        // Opening a device swaps the list for its history, so count and items now come from the
        // history adapter.
        list.performItemClick(null, names().indexOf("Pixel 7 №4"), 0)
        waitFor { list.adapter.count == 4 }
        assertNotNull(find("Pixel 7 №4"))
        assertEquals("Перемещено: Шкаф 1", (list.adapter.getItem(1) as JSONObject).getString("title"))
    }

    @Test
    fun badgeShowsTagHintUntilItsTimeRunsOut() {
        loaded()
        // Each hint is the parent of its countdown view.
        fun hints() = all().filterIsInstance<TagHintCountdown>().map { it.parent as View }
        fun badge(name: String) = all(list).first { it.contentDescription == name }
        badge("Забронировано").performClick()
        val hint = hints().single()
        assertNotNull(find("Забронировано", hint))
        assertNotNull(find("Устройство закреплено за сотрудником", hint))
        assertEquals(Color.parseColor("#eef3fd"), (hint.background as GradientDrawable).color!!.defaultColor)
        // The hint lasts 4 s: it is still there at 3.9 s and gone by 4.1 s.
        looper.idleFor(Duration.ofMillis(3_900))
        assertEquals(1, hints().size)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(0, hints().size)

        // A held touch pauses the countdown; after the release the 4 s run again.
        badge("Забронировано").performClick()
        hints().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        // While the touch is held the hint stays, however long the looper runs.
        looper.idleFor(Duration.ofSeconds(6))
        hints().single().dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5f, 5f, 0))
        looper.idleFor(Duration.ofMillis(3_900))
        assertEquals(1, hints().size)
        looper.idleFor(Duration.ofMillis(200))
        assertEquals(0, hints().size)

        // A second badge replaces the first; the close button removes it at once.
        badge("Забронировано").performClick()
        badge("Бета-версия ОС").performClick()
        assertNotNull(find("Бета-версия ОС", hints().single()))
        assertNull(find("Забронировано", hints().single()))
        // Clicking the countdown closes the hint straight away.
        all().filterIsInstance<TagHintCountdown>().single().performClick()
        assertEquals(0, hints().size)

        // An exit cancelled once its copy has drawn and hidden the real view shows that view again.
        val exit = TagHintExit(list) {}
        exit.start(dust = false)
        // One draw of the window lets the exit draw its copy, after which the real view is hidden
        // at alpha 0.
        activity.window.decorView.draw(Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888)))
        looper.idleFor(Duration.ofMillis(50))
        assertEquals(0f, list.alpha)
        exit.cancel()
        assertEquals(1f, list.alpha)
    }
}
