/*
 * The launcher activity. Unbound, it shows the bind screen; bound, the home: the NFC prompt, the way
 * to the catalog and this device's own paged history. A scanned place tag opens the move preview
 * (destinations, tag check boxes, a countdown, confirm), and confirm shows the result. It also hosts
 * the DeviceCatalogScreen. Network work runs on a background executor and its results are posted to
 * the main thread; screenGeneration drops an answer whose screen the user has already left.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Typeface
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.net.Uri
import android.nfc.NfcAdapter
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.InputType
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.inputmethod.EditorInfo
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.ScrollView
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.loadingindicator.LoadingIndicator
import com.google.android.material.radiobutton.MaterialRadioButton

import java.io.IOException
import java.util.concurrent.Executors

import kotlin.jvm.internal.Ref

import org.json.JSONArray
import org.json.JSONObject

/**
 * Every screen is built in code and set through show(). Network calls go through background(), so
 * their results always come back on the main thread.
 */
class MainActivity : Activity() {
    /**
     * A move preview from move-preview: deadlineElapsed is on the SystemClock.elapsedRealtime
     * scale, counted from when the request was sent. assignedTagIds start checked.
     */
    internal class Preview(
        val id: String,
        val deadlineElapsed: Long,
        val destinations: List<Destination>,
        val tags: List<DeviceTag>,
        val assignedTagIds: Set<String>,
    )
    /**
     * rank orders the destination list, lowest first, and the first one starts checked. A
     * destination with no rank reads as 0 through optInt. NameTiebreakComparator breaks ties
     * between equal ranks.
     */
    internal class Destination(val id: String, val name: String, val rank: Int)

    /**
     * All network work runs on this one thread, in the order it was queued. The catalog screen
     * gets the same executor, so its requests queue behind the activity's own.
     */
    private val executor = Executors.newSingleThreadExecutor()
    /**
     * background() posts each result here, so views are only touched on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Null when the device has no NFC. The home then shows the "NFC unavailable" prompt, and
     * onResume/onPause skip dispatch.
     */
    private var nfcAdapter: NfcAdapter? = null
    /**
     * Raised by every screen change; a background answer applies only to the screen it was asked for.
     */
    private var screenGeneration = 0
    /**
     * Set only while the catalog screen is shown. show() closes it and clears it before putting up
     * any other content.
     */
    private var catalog: DeviceCatalogScreen? = null
    /**
     * The preview on screen. requestPreview and a finished move clear it, so a confirm tap on an
     * old preview fails the id check in showPreview.
     */
    internal var preview: Preview? = null
    /**
     * True while a move is being sent; the countdown then keeps the preview's controls disabled.
     */
    internal var loading = false

    /** Non-null only while the home is shown. */
    private var historyList: ListView? = null
    /**
     * Holds the empty, loading or error state of the home list, which renderHistory rebuilds each
     * time.
     */
    private var historyFooter: LinearLayout? = null
    /**
     * Every event loaded so far, across pages, kept in arrival order. It survives leaving the home
     * and is replaced only by resetHistory.
     */
    private var history = JSONArray()
    /** Last page merged into history; 0 before the first. */
    private var historyPage = 0
    /**
     * The last server answer on whether a page after historyPage exists.
     */
    private var historyHasNext = false
    /**
     * True from the moment a page is asked for until its answer is applied. It blocks a second
     * request for the same page.
     */
    private var historyLoading = false
    /**
     * Once set, no further page loads until the Retry button clears it.
     */
    private var historyError: String? = null
    /** Raised when the history is reset, so an answer for the old list is dropped. */
    private var historyGeneration = 0
    /**
     * First visible row of the history list. renderHistory restores it with setSelectionFromTop,
     * and resetHistory sets it back to 0.
     */
    internal var historyListPosition = 0
    /**
     * Pixel offset of that row's top, used together with historyListPosition.
     */
    internal var historyListOffset = 0
    /**
     * A shared mutable flag, not a plain Boolean, so that HistoryScrollListener and this activity
     * read and write the same value.
     */
    private val restoringPosition = Ref.BooleanRef()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // getDefaultAdapter returns null on devices without NFC hardware.
        nfcAdapter = NfcAdapter.getDefaultAdapter(this)
        // The screen is chosen only by whether a server binding is stored.
        if (ProfileSyncClient.isBound(this)) showHome() else showBind()
    }

    override fun onResume() {
        super.onResume()
        // Tags seen while the app is in front come back to this activity through onNewIntent.
        val intent = Intent(this, MainActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        // From Android 12 a foreground-dispatch PendingIntent must be mutable, because the system
        // writes the tag extras into it. Older versions take no mutability flag.
        val flags = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) PendingIntent.FLAG_MUTABLE else 0
        // With null filters and tech lists, every discovered tag is sent to this activity while it
        // is resumed.
        nfcAdapter?.enableForegroundDispatch(this, PendingIntent.getActivity(this, 0, intent, flags), null, null)
    }

    /**
     * Dispatch may only be enabled while resumed, so it is turned off before super.onPause.
     */
    override fun onPause() {
        nfcAdapter?.disableForegroundDispatch(this)
        super.onPause()
    }

    /**
     * Runs for the dispatch set up in onResume. SINGLE_TOP brings the tag intent here instead of
     * starting a new activity.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        // Only the tag's id is read. An intent without it is ignored.
        val id = intent.getByteArrayExtra(NfcAdapter.EXTRA_ID) ?: return
        // The id bytes become two lowercase hex digits each, so bytes 0x04, 0xA1 give "04a1". A
        // scan before binding does nothing.
        if (ProfileSyncClient.isBound(this)) requestPreview(id.joinToString("") { "%02x".format(it) })
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // The catalog handles back itself, including closing back to the home through its onClose.
        val screen = catalog
        when {
            screen != null -> screen.back()
            // historyList is null on the preview, result and loading screens, so back from those
            // goes home. On the home, or while unbound, the activity finishes as usual.
            historyList == null && ProfileSyncClient.isBound(this) -> showHome()
            else -> super.onBackPressed()
        }
    }

    override fun onDestroy() {
        // The catalog is closed before the executor stops. shutdown lets queued work finish, and
        // background() drops those results once the activity is destroyed.
        catalog?.close()
        catalog = null
        executor.shutdown()
        super.onDestroy()
    }

    /**
     * Exposed so helper classes outside the activity can read app colours.
     */
    internal fun color(id: Int) = getColor(id)

    /**
     * Loads the next page of this device's history. The scroll listener calls it on every scroll
     * near the end, so it returns while a page is loading, after an error, with the home not
     * shown, or when the server said there is no further page.
     */
    internal fun loadMoreHistory() {
        // On the very first call historyPage is 0, so the hasNext check is skipped. Later calls
        // stop once the server reported no next page.
        if (historyList == null || historyLoading || historyError != null || historyPage > 0 && !historyHasNext) return
        // Captured so that an answer arriving after resetHistory is thrown away instead of merged
        // into the new list.
        val generation = historyGeneration
        val page = historyPage + 1
        historyLoading = true
        // Not rebuilt at once: this runs inside the list's scroll callback.
        handler.post { renderHistory() }
        background({
            // The last argument repeats the page and page size joined by a newline, for example
            // "2\n20" for page 2.
            val response = ProfileSyncClient.signedRequest(
                this, "history", "/v1/device-history",
                JSONObject().put("page", page).put("pageSize", HISTORY_PAGE_SIZE), "$page\n$HISTORY_PAGE_SIZE",
            )
            val source = response.getJSONArray("history")
            // Events without a category count as "movement" when deciding what the phone's history
            // shows.
            val events = (0 until source.length()).map { source.getJSONObject(it) }
                .filter { isMobileHistory(it.optString("category", "movement"), it.optString("type")) }
            // The filtered events and the hasNext flag are carried back to the main thread as a
            // pair.
            events to response.getJSONObject("pagination").getBoolean("hasNext")
        }) { result ->
            if (generation != historyGeneration) return@background
            historyLoading = false
            result.fold(
                { (events, hasNext) ->
                    // A page may repeat an event already shown when new events moved the pages on.
                    val existing = (0 until history.length()).map { history.getJSONObject(it).optString("id") }.toMutableSet()
                    // existing.add returns false for an id already present, so repeats are
                    // skipped. If the list holds ids a, b and the page brings b, c, only c is
                    // appended.
                    events.filter { existing.add(it.optString("id")) }.forEach { history.put(it) }
                    // historyPage only advances on success, so after an error Retry asks for the
                    // same page again.
                    historyPage = page
                    historyHasNext = hasNext
                },
                { historyError = errorMessage(it) },
            )
            // Called after both success and failure, so the footer drops its spinner in either
            // case.
            renderHistory()
        }
    }

    private fun showBind() {
        // Field for the server address the phone binds to.
        val address = EditText(this).apply {
            hint = "Адрес сервера"
            isSingleLine = true
            textSize = 16f
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_VARIATION_URI
            imeOptions = EditorInfo.IME_ACTION_GO
            setTextColor(color(R.color.text))
            setHintTextColor(color(R.color.muted))
            background = field()
            setPadding(dp(16), 0, dp(16), 0)
        }
        // Hidden until the first connect attempt. It then shows either progress or an error.
        val message = label("", 14).apply { gravity = Gravity.CENTER; visibility = View.GONE }
        // lateinit because bind() below disables the button, which is only created after bind() is
        // declared.
        lateinit var connect: MaterialButton
        fun bind() {
            val url = address.text.toString().trim().trimEnd('/')
            message.visibility = View.VISIBLE
            if (url.isEmpty()) {
                message.text = "Введите адрес сервера"
                message.setTextColor(color(R.color.red))
                return
            }
            message.text = "Подключаемся…"
            message.setTextColor(color(R.color.muted))
            // Disabled while the bind request runs. Only the failure path enables it again,
            // because success leaves this screen.
            connect.isEnabled = false
            // If the user leaves this screen before the answer arrives, the answer is dropped.
            val generation = screenGeneration
            background({ ProfileSyncClient.bind(this, url) }) { result ->
                if (generation != screenGeneration) return@background
                // After a successful bind the periodic profile sync is scheduled before the home
                // is shown.
                result.fold({ BackgroundProfileSync.schedule(this); showHome() }, {
                    message.text = errorMessage(it)
                    message.setTextColor(color(R.color.red))
                    connect.isEnabled = true
                })
            }
        }
        // Returns true only for the Go action, so the keyboard's other actions keep their default
        // handling.
        address.setOnEditorActionListener { _, actionId, _ -> (actionId == EditorInfo.IME_ACTION_GO).also { if (it) bind() } }
        // The button and the keyboard's Go action both run the same bind().
        connect = button("Подключить", true) { bind() }
        // isFillViewport lets the centred column fill the screen when it is short, and scroll when
        // the keyboard takes the room.
        show(ScrollView(this).apply {
            isFillViewport = true
            addView(column().apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(24), dp(24), dp(24))
                addView(IWSDevicesGraphicView(this@MainActivity, GraphicMode.LOGO))
                addView(label("IWS Devices", 24, true).apply { gravity = Gravity.CENTER })
                addView(label("Подключите телефон к серверу лаборатории", 15).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(8), 0, dp(24))
                })
                addView(address, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
                addView(message.apply { setPadding(0, dp(12), 0, 0) })
                addView(connect, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(16) })
            })
        })
    }

    private fun showHome() {
        // The whole home scrolls as one list. The picture and prompt are its header, and the
        // status area is its footer.
        val list = ListView(this).apply {
            divider = null
            dividerHeight = 0
            clipToPadding = false
            selector = ColorDrawable(Color.TRANSPARENT)
        }
        val footer = column().apply { setPadding(dp(16), dp(8), dp(16), dp(16)) }
        // When nfcAdapter is null, the prompt says NFC is unavailable instead of asking for a
        // scan.
        val prompt = if (nfcAdapter == null) "NFC недоступен на этом устройстве" else "Поднесите телефон к NFC-метке места, чтобы записать перемещение"
        list.addHeaderView(column().apply {
            setPadding(dp(16), 0, dp(16), 0)
            addView(IWSDevicesGraphicView(this@MainActivity, GraphicMode.NFC))
            addView(label(prompt, 16, true).apply { gravity = Gravity.CENTER; setPadding(dp(16), 0, dp(16), dp(8)) })
            addView(label("История", 16, true).apply { setPadding(dp(4), dp(20), 0, dp(10)) })
        }, null, false)
        list.addFooterView(footer, null, false)
        // Setting the listener reports the fresh list's top at once; that must not overwrite the saved position.
        restoringPosition.element = true
        // The listener gets this activity, through which it can reach loadMoreHistory and the
        // saved position fields.
        list.setOnScrollListener(HistoryScrollListener(restoringPosition, this))
        show(column().apply {
            setBackgroundColor(color(R.color.background))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(20), dp(8), dp(12), dp(8))
                addView(label("IWS Devices", 20, true), LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                addView(button("Каталог", true) { showCatalog() })
            })
            addView(list, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
        })
        // Assigned after show(), because show() clears historyList and historyFooter.
        historyList = list
        historyFooter = footer
        renderHistory()
        // Only the first visit loads page 1. Coming back to the home reuses the pages already in
        // history.
        if (historyPage == 0) loadMoreHistory()
    }

    /**
     * Rebuilds the footer and installs a new adapter, then puts the list back at the saved position.
     * While restoring, the scroll listener leaves the saved position alone; the first layout after
     * the rebuild ends that.
     */
    private fun renderHistory() {
        // Returns while the home is not shown, for example when a posted render runs after the
        // user has left.
        val list = historyList ?: return
        val footer = historyFooter ?: return
        footer.removeAllViews()
        // The footer shows a spinner or the "no moves yet" text only while the list is empty. A
        // longer list shows its loading row in the adapter instead.
        if (history.length() == 0) {
            if (historyLoading) footer.addView(loadingIndicator(), LinearLayout.LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER })
            else if (historyError == null) footer.addView(label("Перемещений пока нет", 15).apply { gravity = Gravity.CENTER; setPadding(0, dp(20), 0, dp(20)) })
        }
        // An error adds its message and a Retry button below whatever the list already shows.
        historyError?.let { text ->
            footer.addView(label(text, 14))
            footer.addView(button("Повторить", false) {
                // Cleared before calling, because loadMoreHistory returns early while an error is
                // set.
                historyError = null
                loadMoreHistory()
            })
        }
        // Installing a new adapter moves the list. The flag keeps the scroll listener from saving
        // those interim positions.
        restoringPosition.element = true
        // The adapter's loading row is used only when there are rows above it, so an empty list
        // never shows two spinners.
        list.adapter = historyAdapter(history, historyLoading && history.length() > 0)
        list.setSelectionFromTop(historyListPosition, historyListOffset)
        // The listener removes itself after the first layout, and only then does scrolling save
        // positions again.
        list.viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
            override fun onGlobalLayout() {
                list.viewTreeObserver.removeOnGlobalLayoutListener(this)
                restoringPosition.element = false
            }
        })
    }

    /**
     * Used after a move. Nothing is rendered here; the next showHome sees historyPage 0 and loads
     * page 1 again.
     */
    private fun resetHistory() {
        // Any page request still in flight now carries an old generation and is discarded.
        historyGeneration++
        history = JSONArray()
        historyPage = 0
        historyHasNext = false
        historyLoading = false
        historyError = null
        historyListPosition = 0
        historyListOffset = 0
    }

    /**
     * The catalog gets this activity's executor, signed requests, error text and history adapter,
     * so it works the same way as the home.
     */
    private fun showCatalog() {
        val search = EditText(this).apply {
            hint = "Поиск устройств"
            textSize = 16f
            setTextColor(color(R.color.text))
            setHintTextColor(color(R.color.muted))
            background = field()
        }
        val screen = DeviceCatalogScreen(
            activity = this,
            executor = executor,
            instanceId = { ProfileSyncClient.appInstanceId(this) },
            request = { action, path, body, value -> ProfileSyncClient.signedRequest(this, action, path, body, value) },
            errorMessage = ::errorMessage,
            historyAdapter = ::historyAdapter,
            resolveImageUrl = { path -> if (Uri.parse(path).isAbsolute) path else ProfileSyncClient.apiUrl(this) + path },
            search = search,
            onClose = { showHome() },
            onWeb = { startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(ProfileSyncClient.apiUrl(this)))) },
        )
        show(screen.view)
        // Assigned after show(), because show() closes and clears any previous catalog.
        catalog = screen
    }

    private fun requestPreview(tagId: String) {
        // Cleared first, so that a confirm on a preview that was already on screen fails its id
        // check.
        preview = null
        show(column().apply {
            gravity = Gravity.CENTER
            setBackgroundColor(color(R.color.background))
            addView(loadingIndicator(), LinearLayout.LayoutParams(dp(48), dp(48)))
            addView(label("Ищем место по метке…", 16).apply { setPadding(0, dp(16), 0, 0) })
        })
        val generation = screenGeneration
        // The clock is read before the request, so the server's lifetime also counts the round
        // trip. With started 100000 and expiresInSeconds 60, the deadline is 160000.
        val started = SystemClock.elapsedRealtime()
        background({
            val response = ProfileSyncClient.signedRequest(this, "move-preview", "/v1/device-moves/preview", JSONObject().put("tagId", tagId), tagId)
            val destinations = response.getJSONArray("destinations").let { array ->
                (0 until array.length()).map { array.getJSONObject(it) }
                    .map { Destination(it.getString("id"), it.getString("name"), it.optInt("rank")) }
                    .sortedWith(NameTiebreakComparator(compareBy { it.rank }))
            }
            // The tags array is optional. Without it, no tag starts assigned.
            val tags = response.optJSONArray("tags") ?: JSONArray()
            Preview(
                id = response.getString("previewId"),
                deadlineElapsed = started + response.getLong("expiresInSeconds") * 1000L,
                destinations = destinations,
                tags = parseDeviceTags(response),
                assignedTagIds = (0 until tags.length()).mapNotNull { tags.optJSONObject(it) }
                    .filter { it.optBoolean("assigned") }.map { it.optString("id") }.toSet(),
            )
        }) { result ->
            if (generation != screenGeneration) return@background
            // A failed preview lands on the result screen, with the error graphic and the server
            // or network message.
            result.fold({ showPreview(it) }, { showResult(null, screenError(it), "Не удалось открыть перемещение") })
        }
    }

    private fun showPreview(current: Preview) {
        preview = current
        // States are matched in order, so a checked control is green and any other is muted.
        val tint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(color(R.color.green), color(R.color.muted)),
        )
        val destinations = RadioGroup(this).apply {
            setPadding(dp(16), dp(8), dp(16), dp(8))
            background = rounded(color(R.color.surface), 20)
        }
        current.destinations.forEachIndexed { index, destination ->
            destinations.addView(MaterialRadioButton(this).apply {
                // Each button needs a real id, because RadioGroup.check and checkedRadioButtonId
                // work by view id.
                id = View.generateViewId()
                text = destination.name
                // The Destination object is stored on the button, so confirm can read back the
                // choice without looking it up.
                tag = destination
                textSize = 16f
                setTextColor(color(R.color.text))
                buttonTintList = tint
                minimumHeight = dp(48)
            })
            // The first destination, which has the lowest rank after sorting, starts checked.
            if (index == 0) destinations.check(destinations.getChildAt(0).id)
        }
        val tagControls = current.tags.map { tag ->
            MaterialCheckBox(this).apply {
                text = tag.displayName
                // Written as this.tag because the plain name tag here is the lambda's DeviceTag.
                // move() later reads the id back as a String.
                this.tag = tag.id
                textSize = 16f
                setTextColor(color(R.color.text))
                buttonTintList = tint
                minimumHeight = dp(48)
                isChecked = tag.id in current.assignedTagIds
            }
        }
        val countdown = label("", 14).apply { gravity = Gravity.CENTER; setPadding(0, 0, 0, dp(8)) }
        val confirm = button("Подтвердить перемещение", true) {
            // The checked button's tag gives the Destination. If nothing is checked, the result is
            // null and the tap does nothing.
            val destination = destinations.findViewById<View>(destinations.checkedRadioButtonId)?.tag as? Destination
            // The tap is ignored while a move is being sent, once another preview has replaced
            // this one, or when no destination is chosen.
            if (!loading && preview?.id == current.id && destination != null) move(current, destination, tagControls)
        }
        show(column().apply {
            setBackgroundColor(color(R.color.background))
            addView(LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(4))
                addView(iconButton(R.drawable.ic_arrow_back, "Назад") { showHome() }, LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(label("Перемещение", 20, true))
            })
            addView(ScrollView(this@MainActivity).apply {
                addView(column().apply {
                    setPadding(dp(16), dp(8), dp(16), dp(16))
                    addView(label("Куда переместить устройство", 16, true).apply { setPadding(dp(4), 0, 0, dp(10)) })
                    addView(destinations)
                    // The tags section with its heading appears only when the preview lists tags.
                    if (tagControls.isNotEmpty()) {
                        addView(label("Метки", 16, true).apply { setPadding(dp(4), dp(20), 0, dp(10)) })
                        addView(column().apply {
                            setPadding(dp(16), dp(8), dp(16), dp(8))
                            background = rounded(color(R.color.surface), 20)
                            tagControls.forEach { addView(it) }
                        })
                    }
                })
            }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))
            addView(column().apply {
                setPadding(dp(16), dp(8), dp(16), dp(16))
                addView(countdown)
                addView(confirm, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)))
            })
        })
        // Posted on the countdown label, so it first runs once the new screen is attached. It gets
        // the confirm button and check boxes it needs to drive.
        countdown.post(CountdownRunnable(countdown, this, current, tagControls, confirm))
    }

    private fun move(current: Preview, destination: Destination, tagControls: List<CheckBox>) {
        // Set before the request, so confirm taps and the countdown see a move in flight.
        loading = true
        val generation = screenGeneration
        // Only the checked boxes go to the server, by the ids stored on them in showPreview.
        // Unchecked tags are left out.
        val tagIds = JSONArray(tagControls.filter { it.isChecked }.map { it.tag as String })
        background({
            ProfileSyncClient.signedRequest(
                this, "move", "/v1/device-moves",
                JSONObject().put("previewId", current.id).put("destinationId", destination.id).put("tagIds", tagIds),
                "${current.id}\n${destination.id}",
            ).getJSONObject("device").getString("placeName")
        }) { result ->
            loading = false
            // A move adds history events, so the home starts over from the first page.
            if (result.isSuccess) resetHistory()
            if (generation != screenGeneration) return@background
            // The preview is used up once a move answer arrives, whether it succeeded or failed.
            preview = null
            result.fold({ showResult(it, null, "Устройство перемещено") }, { showResult(null, screenError(it), "Не удалось переместить") })
        }
    }

    /**
     * The SUCCESS graphic with the new place, or the ERROR graphic with the message; a secure
     * connection error also shows the device's time and a link to the date settings.
     */
    private fun showResult(place: String?, error: ScreenErrorPresentation?, title: String) {
        show(ScrollView(this).apply {
            isFillViewport = true
            addView(column().apply {
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(24), dp(24), dp(24), dp(24))
                // The error graphic is chosen whenever an error is given, even if a place is also
                // given.
                addView(IWSDevicesGraphicView(this@MainActivity, if (error == null) GraphicMode.SUCCESS else GraphicMode.ERROR))
                addView(label(title, 22, true).apply { gravity = Gravity.CENTER })
                if (place != null) {
                    addView(label("Новое место", 15).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) })
                    addView(label(place, 18, true).apply { gravity = Gravity.CENTER })
                }
                if (error != null) {
                    addView(label(error.message, 16).apply { gravity = Gravity.CENTER; setPadding(0, dp(12), 0, 0) })
                    // This branch runs only for errors flagged as secure connection errors, where
                    // the device clock can matter.
                    if (error.isSecureConnectionError) {
                        // The time shown is the moment the error was recorded, not the time when
                        // the screen is drawn.
                        addView(label("Время на устройстве: ${NetworkErrorPresenter.formatDeviceDateTime(error.occurredAtMillis)}", 14).apply {
                            gravity = Gravity.CENTER
                            setPadding(0, dp(12), 0, 0)
                        })
                        addView(label(NetworkErrorPresenter.DATE_TIME_HELP_LINK, 15, true).apply {
                            gravity = Gravity.CENTER
                            minHeight = dp(48)
                            setTextColor(color(R.color.green_dark))
                            paintFlags = paintFlags or Paint.UNDERLINE_TEXT_FLAG
                            // The link opens the system date settings, where the user can correct
                            // the clock.
                            setOnClickListener { startActivity(Intent(Settings.ACTION_DATE_SETTINGS)) }
                        })
                    }
                }
                addView(button("На главную", true) { showHome() }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(52)).apply { topMargin = dp(24) })
            })
        })
    }

    /**
     * The one timeline adapter of the home and the catalog's device history: each event's title and
     * time beside a line with a dot, and a loading row at the end while a further page loads.
     */
    private fun historyAdapter(events: JSONArray, loadingMore: Boolean): BaseAdapter = object : BaseAdapter() {
        // One extra row is added at the end while the next page loads.
        override fun getCount() = events.length() + if (loadingMore) 1 else 0
        override fun getItem(position: Int): Any? = events.optJSONObject(position)
        override fun getItemId(position: Int) = position.toLong()
        // Rows are not clickable. The list only displays events.
        override fun isEnabled(position: Int) = false
        // Two view types keep the loading row from being handed back as convertView for an event
        // row.
        override fun getViewTypeCount() = 2
        // The loading row, position events.length(), is type 1, and every event row is type 0.
        override fun getItemViewType(position: Int) = if (position < events.length()) 0 else 1

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // The loading row is built fresh each time and never recycled.
            if (position >= events.length()) {
                return FrameLayout(this@MainActivity).apply {
                    setPadding(0, dp(12), 0, dp(12))
                    addView(loadingIndicator(), FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER))
                }
            }
            // The cast also guards recycling: a view that is not a LinearLayout, such as the
            // loading FrameLayout, gives a new event row.
            val row = convertView as? LinearLayout ?: LinearLayout(this@MainActivity).apply {
                orientation = LinearLayout.HORIZONTAL
                setPadding(dp(20), 0, dp(16), 0)
                addView(FrameLayout(this@MainActivity).apply {
                    // A 2 dp vertical line down the middle of a 16 dp strip. The 10 dp dot sits 16
                    // dp below the row's top.
                    addView(View(this@MainActivity).apply { setBackgroundColor(color(R.color.timeline_line)) },
                        FrameLayout.LayoutParams(dp(2), ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER_HORIZONTAL))
                    addView(View(this@MainActivity).apply {
                        background = GradientDrawable().apply { shape = GradientDrawable.OVAL; setColor(color(R.color.green)) }
                    }, FrameLayout.LayoutParams(dp(10), dp(10), Gravity.CENTER_HORIZONTAL).apply { topMargin = dp(16) })
                }, LinearLayout.LayoutParams(dp(16), ViewGroup.LayoutParams.MATCH_PARENT))
                addView(column().apply {
                    setPadding(dp(14), dp(10), 0, dp(12))
                    addView(label("", 15, true))
                    addView(label("", 13).apply { setPadding(0, dp(2), 0, 0) })
                }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
            }
            val event = events.getJSONObject(position)
            // Child 0 of the row is the timeline strip, and child 1 is the column with the title
            // and time.
            val text = row.getChildAt(1) as LinearLayout
            (text.getChildAt(0) as TextView).text = event.optString("title")
            val createdAt = event.optString("createdAt")
            (text.getChildAt(1) as TextView).text =
                DeviceCatalog.changeTime(createdAt)?.let { NetworkErrorPresenter.formatDeviceDateTime(it) } ?: createdAt
            return row
        }
    }

    /**
     * Network failures (an IOException anywhere in the cause chain) read through
     * NetworkErrorPresenter; anything else shows its own message.
     */
    private fun screenError(error: Throwable): ScreenErrorPresentation =
        if (generateSequence(error) { it.cause?.takeIf { cause -> cause !== it } }.take(16).any { it is IOException }) {
            // Only the message and code from the presentation are kept, stamped with the current
            // wall-clock time for the device-time line.
            NetworkErrorPresenter.presentation(error).let { ScreenErrorPresentation(it.message, it.code, System.currentTimeMillis()) }
        } else {
            // Falls back to toString when the throwable has no message.
            ScreenErrorPresentation.plain(error.message ?: error.toString())
        }

    /**
     * The plain-text form used where only a message fits, such as the bind screen and the history
     * footer.
     */
    private fun errorMessage(error: Throwable) = screenError(error).message

    /**
     * Replaces the content; leaving the catalog closes it, and leaving the home drops its list.
     */
    private fun show(content: View) {
        // Raising the generation first makes every request still in flight drop its answer.
        screenGeneration++
        catalog?.close()
        catalog = null
        // historyList is set back to null here, so renderHistory and loadMoreHistory stay idle on
        // any screen but the home.
        historyList = null
        historyFooter = null
        setContentView(content)
    }

    /**
     * work runs on the executor and done runs on the main thread, with a failure delivered as a
     * failed Result instead of thrown.
     */
    private fun <T> background(work: () -> T, done: (Result<T>) -> Unit) {
        executor.execute {
            // runCatching turns an exception from work into a failed Result.
            val result = runCatching(work)
            // If the activity has been destroyed before the post runs, done is skipped.
            handler.post { if (!isDestroyed) done(result) }
        }
    }

    private fun column() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Bold labels use the text color, plain ones the muted color.
     */
    private fun label(value: String, size: Int, bold: Boolean = false) = TextView(this).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color(if (bold) R.color.text else R.color.muted))
        if (bold) setTypeface(typeface, Typeface.BOLD)
    }
    private fun button(value: String, primary: Boolean, action: () -> Unit) = MaterialButton(
        ContextThemeWrapper(this, if (primary) R.style.ThemeOverlay_Iws_Button else R.style.ThemeOverlay_Iws_Button_Text)
    ).apply {
        text = value
        isAllCaps = false
        textSize = 14f
        // 48 dp is the minimum touch height. The zero insets keep the button's height exactly as
        // its layout params set it.
        minimumHeight = dp(48)
        minWidth = 0
        insetTop = 0
        insetBottom = 0
        setOnClickListener { action() }
    }
    private fun iconButton(icon: Int, description: String, action: () -> Unit) = ImageButton(this).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(color(R.color.green))
        scaleType = ImageView.ScaleType.CENTER
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = null
        contentDescription = description
        setOnClickListener { action() }
    }
    private fun loadingIndicator() = LoadingIndicator(this).apply {
        indicatorSize = dp(26)
        containerWidth = dp(32)
        containerHeight = dp(32)
        contentDescription = "Загрузка"
    }
    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
    }
    /** Text fields: a white rounded box with a thin border. */
    private fun field() = rounded(color(R.color.surface), 24).apply { setStroke(dp(1), color(R.color.border)) }
    /**
     * The result is truncated, not rounded, so 3 dp at a density of 1.5 gives 4 px (4.5
     * truncated).
     */
    private fun dp(value: Int) = (value * resources.displayMetrics.density).toInt()

    private companion object {
        const val HISTORY_PAGE_SIZE = 20
    }
}

/**
 * Compares dot-separated whole numbers part by part. A missing part counts as 0, so "1.10" is
 * newer than "1.9", while "1.0" and "1" are equal and give false.
 */
internal fun isNewerVersion(candidate: String, installed: String): Boolean {
    // A part that is not a number makes the whole check false. map is inline, so this return
    // leaves isNewerVersion itself.
    val candidateParts = candidate.split('.').map { it.toIntOrNull() ?: return false }
    val installedParts = installed.split('.').map { it.toIntOrNull() ?: return false }
    repeat(maxOf(candidateParts.size, installedParts.size)) { index ->
        val difference = (candidateParts.getOrElse(index) { 0 }) - (installedParts.getOrElse(index) { 0 })
        // The first part that differs decides the result, and later parts are not read.
        if (difference != 0) return difference > 0
    }
    // Reached only when every part is equal, so equal versions are not newer.
    return false
}
