/*
 * Builds a device catalog screen: a searchable list of devices grouped by platform, and a detail
 * view with the paged movement history of one device. Network calls run on the injected executor,
 * and their results are posted back to a main-looper handler, so screen state changes only on the
 * main thread. A generation counter captured with each request lets a response be dropped when a
 * newer load, a navigation step or close() has happened since. Changes to search, filter, sort or
 * collapsed groups all go through updateRows, which rebuilds the flat rows list that
 * CatalogAdapter renders. openDevice switches to the detail list, back() returns to the catalog,
 * and close() disposes the screen.
 */
package com.briletec.iwsdevices

import android.app.Activity
import android.app.Dialog
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.RippleDrawable
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.view.animation.AccelerateDecelerateInterpolator
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.AbsListView
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RadioGroup
import android.widget.Space
import android.widget.Spinner
import android.widget.TextView

import androidx.appcompat.view.ContextThemeWrapper

import com.google.android.material.button.MaterialButton
import com.google.android.material.checkbox.MaterialCheckBox
import com.google.android.material.loadingindicator.LoadingIndicator
import com.google.android.material.radiobutton.MaterialRadioButton

import java.util.concurrent.Executor

import kotlin.jvm.internal.Ref
import kotlin.math.min

import org.json.JSONArray
import org.json.JSONObject

/**
 * Screen controller that owns its view tree. request receives an action name, a path, a JSON body
 * and a string value and returns the parsed response. instanceId may return null, in which case
 * call() fails the request. historyAdapter builds the adapter for the history list from the events
 * and a flag that is true while a further page is loading.
 */
class DeviceCatalogScreen(
    internal val activity: Activity,
    private val executor: Executor,
    private val instanceId: () -> String?,
    private val request: (String, String, JSONObject, String) -> JSONObject,
    private val errorMessage: (Exception) -> String,
    private val historyAdapter: (JSONArray, Boolean) -> BaseAdapter,
    resolveImageUrl: (String) -> String?,
    private val search: EditText,
    private val onClose: () -> Unit,
    private val onWeb: () -> Unit,
) {
    /**
     * Background results are posted through this handler, so every field below is read and written
     * on the main thread only.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val artwork = CatalogArtwork(activity, resolveImageUrl)
    /**
     * Set by close(); posted callbacks, pre-draw listeners and deferred loads check it and do
     * nothing once it is true.
     */
    private var disposed = false
    private val clearSearch: ImageButton
    private val searchRow: FrameLayout
    private val summary: TextView
    private val resetFilters: MaterialButton
    private val list: ListView
    private val detailList: ListView
    private val detailHeader: LinearLayout
    private val detailFooter: LinearLayout
    private val catalogRefresh: PullToRefreshLayout
    private val detailRefresh: PullToRefreshLayout

    /**
     * Null until the first successful catalog load. While it is null, updateRows shows skeleton
     * rows (or the error) and the filter button stays disabled.
     */
    private var devices: List<CatalogDevice>? = null
    private var tagOptions = listOf<DeviceTag>()
    private var query = ""
    private var filter = CatalogFilter()
    private var sort = CatalogSort.NAME
    /**
     * Platforms whose groups are folded. The set is ignored while the query is non-blank, because
     * a search always shows every group expanded.
     */
    private val collapsed = mutableSetOf<CatalogPlatform>()
    /**
     * Guards against a second catalog request starting while one is in flight.
     */
    private var loading = false
    private var error: String? = null
    /**
     * Incremented by every catalog load and by close(). A response applies only if the generation
     * it captured still equals this value.
     */
    private var catalogGeneration = 0
    /**
     * Incremented on refresh, openDevice, back and close, so a history response for a device the
     * user has already left, or one superseded by a refresh, is dropped.
     */
    private var historyGeneration = 0
    /**
     * Platform whose chevron should rotate during the next bind. It is cleared once the animation
     * for that update has been set up, or at once when no animation runs.
     */
    private var animatedGroup: CatalogPlatform? = null
    /**
     * Links each pre-draw listener to the updateRows call that registered it. A later update
     * raises the revision, so an older listener returns without animating.
     */
    private var animationRevision = 0
    private var selected: CatalogDevice? = null
    private var history = JSONArray()
    /**
     * Last page merged into history; 0 before any page is loaded, so the next non-refresh load
     * asks for page historyPage + 1.
     */
    private var historyPage = 0
    private var hasNext = false
    private var historyLoading = false
    private var historyError: String? = null
    /**
     * Records whether the failed request was a refresh, so the retry button repeats the same kind
     * of load.
     */
    private var historyRetryRefresh = true
    private var filterDialog: Dialog? = null
    /**
     * Flat list rendered by CatalogAdapter. It is rebuilt in full by updateRows and read by the
     * click listener and by the adapter.
     */
    private var rows = listOf<Row>()
    private val adapter = CatalogAdapter()

    /**
     * Root view. It is declared before init together with title and filterButton, because property
     * initializers and init run in source order and init adds these views.
     */
    val view = column()
    private val title = label("Устройства", 20, true).apply {
        maxLines = 1
        ellipsize = TextUtils.TruncateAt.END
    }
    private val filterButton = button("Фильтры", false) { showFilters() }

    init {
        search.apply {
            isSingleLine = true
            imeOptions = EditorInfo.IME_ACTION_SEARCH
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            setPadding(dp(12), 0, dp(48), 0)
            contentDescription = "Поиск устройств"
            // The search action only hides the keyboard; the list is already filtered on every
            // text change.
            setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    hideKeyboard()
                    true
                } else {
                    false
                }
            }
        }
        // Clearing the text fires the text watcher, which resets the query, hides this button and
        // rebuilds the rows.
        clearSearch = iconButton(R.drawable.ic_close, "Очистить поиск") { search.setText("") }.apply {
            visibility = View.GONE
        }
        searchRow = FrameLayout(activity).apply {
            setPadding(dp(16), dp(14), dp(16), dp(12))
            addView(
                FrameLayout(activity).apply {
                    addView(search, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)))
                    addView(clearSearch, FrameLayout.LayoutParams(dp(48), dp(48), Gravity.CENTER_VERTICAL or Gravity.END))
                },
                FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(48)),
            )
        }
        summary = label("", 13, false).apply {
            setPadding(dp(20), dp(6), dp(20), dp(8))
            visibility = View.GONE
            setOnClickListener { showFilters() }
        }
        // Resets filter and sort to their defaults but leaves the search query as it is.
        resetFilters = button("Сбросить фильтры", false) {
            filter = CatalogFilter()
            sort = CatalogSort.NAME
            updateRows()
        }.apply { visibility = View.GONE }
        list = ListView(activity).apply {
            divider = null
            dividerHeight = 0
            clipToPadding = false
            setPadding(0, 0, 0, dp(12))
            selector = ColorDrawable(Color.TRANSPARENT)
        }
        detailList = ListView(activity).apply {
            divider = null
            dividerHeight = 0
            clipToPadding = false
        }
        detailHeader = column().apply { setPadding(dp(16), dp(12), dp(16), dp(4)) }
        detailFooter = column().apply { setPadding(dp(16), dp(8), dp(16), dp(12)) }
        // A pull first retries failed artwork, then reloads. done is passed on so the refresh
        // indicator stops even when loadCatalog returns at once.
        catalogRefresh = PullToRefreshLayout(activity) { done ->
            artwork.retryFailures()
            loadCatalog(done)
        }.apply { setContent(list) }
        // Pulling the detail list reloads history from page 1.
        detailRefresh = PullToRefreshLayout(activity) { done -> loadHistory(true, done) }.apply {
            setContent(detailList)
            visibility = View.GONE
        }

        view.setBackgroundColor(color(R.color.background))
        view.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(8), dp(4), dp(8), dp(4))
                addView(iconButton(R.drawable.ic_arrow_back, "Назад") { back() }, LinearLayout.LayoutParams(dp(48), dp(48)))
                addView(title, LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
                addView(filterButton)
                addView(
                    iconButton(R.drawable.ic_open_in_new, "Открыть веб-интерфейс") {
                        hideKeyboard()
                        onWeb()
                    },
                    LinearLayout.LayoutParams(dp(48), dp(48)),
                )
            },
        )
        view.addView(searchRow)
        view.addView(summary)
        view.addView(resetFilters, LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48)).apply {
            leftMargin = dp(8)
            bottomMargin = dp(4)
        })
        // Both refresh layouts fill the same frame; openDevice and back toggle which one is
        // visible.
        view.addView(FrameLayout(activity).apply {
            addView(catalogRefresh, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
            addView(detailRefresh, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f))

        list.adapter = adapter
        // Device rows open the detail view. Group rows toggle collapse only while the query is
        // blank: Set.add returns false when the platform is already collapsed, and then it is
        // removed instead.
        list.setOnItemClickListener { _, _, position, _ ->
            when (val row = rows.getOrNull(position)) {
                is Row.Device -> openDevice(row.value)
                is Row.Group -> if (query.isBlank()) {
                    if (!collapsed.add(row.platform)) collapsed.remove(row.platform)
                    animatedGroup = row.platform
                    updateRows(animated = true)
                }
                else -> Unit
            }
        }
        // Every keystroke updates query and recomputes the rows; nothing is debounced.
        search.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) = Unit
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                query = s?.toString().orEmpty()
                clearSearch.visibility = if (query.isEmpty()) View.GONE else View.VISIBLE
                updateRows()
            }
            override fun afterTextChanged(s: Editable?) = Unit
        })
        // Header and footer are added as non-selectable views, so taps on them are not treated as
        // item clicks.
        detailList.addHeaderView(detailHeader, null, false)
        detailList.addFooterView(detailFooter, null, false)
        // Loads the next page when the last visible item is within three of the end. For example,
        // 20 events plus header and footer give totalItemCount 22; with first visible 15 and 5
        // visible, 20 >= 19 triggers a load. A non-null historyError stops further automatic loads
        // until a retry.
        detailList.setOnScrollListener(object : AbsListView.OnScrollListener {
            override fun onScrollStateChanged(view: AbsListView, scrollState: Int) = Unit
            override fun onScroll(view: AbsListView, firstVisibleItem: Int, visibleItemCount: Int, totalItemCount: Int) {
                if (selected != null && hasNext && !historyLoading && historyError == null &&
                    visibleItemCount > 0 && firstVisibleItem + visibleItemCount >= totalItemCount - 3
                ) {
                    // Deferred with post because loadHistory replaces the adapter, which should
                    // not happen inside the scroll callback.
                    detailList.post { if (!disposed) loadHistory(false) }
                }
            }
        })
        // Starts the first catalog load as soon as the screen is built.
        loadCatalog()
    }


    /**
     * In detail mode, returns to the catalog. The generation bump drops any pending history
     * response, and clearing historyLoading keeps the next device's loads from being blocked. In
     * catalog mode, hands control to onClose.
     */
    fun back() {
        hideKeyboard()
        if (selected != null) {
            historyGeneration++
            selected = null
            historyLoading = false
            title.text = "Устройства"
            filterButton.visibility = View.VISIBLE
            searchRow.visibility = View.VISIBLE
            detailRefresh.visibility = View.GONE
            catalogRefresh.visibility = View.VISIBLE
            updateRows()
        } else {
            onClose()
        }
    }

    /**
     * Dismisses the open filter dialog, invalidates every pending catalog and history response,
     * and releases the artwork loader. After this, updateRows and the loads do nothing.
     */
    fun close() {
        disposed = true
        filterDialog?.dismiss()
        filterDialog = null
        catalogGeneration++
        historyGeneration++
        artwork.close()
        hideKeyboard()
    }

    /**
     * Loads the whole catalog in one request. When disposed or already loading it returns at once,
     * but still calls done so a pull-to-refresh indicator is released.
     */
    private fun loadCatalog(done: () -> Unit = {}) {
        if (disposed || loading) {
            done()
            return
        }
        val generation = ++catalogGeneration
        loading = true
        error = null
        // Shows skeleton rows on the first load, or clears an earlier error row while a reload is
        // running.
        updateRows()
        executor.execute {
            // runCatching turns failures of the call or of JSON parsing, such as a missing devices
            // array or a required field, into a failed result handled on the main thread.
            val result = runCatching {
                val response = call("catalog", "/v1/device-catalog", JSONObject(), instanceId().orEmpty())
                val array = response.getJSONArray("devices")
                val loaded = (0 until array.length()).map { parseDevice(array.getJSONObject(it)) }
                // Uses the server's tag list when present. Otherwise the devices' own tags are
                // merged, with one entry per tag id, ordered by display name.
                val loadedTagOptions = if (response.optJSONArray("tagOptions") != null) {
                    parseDeviceTags(response, "tagOptions")
                } else {
                    // Without tagOptions in the response, collect the devices' own tags.
                    loaded.flatMap { it.tags }.distinctBy { it.id }.sortedBy { it.displayName }
                }
                loaded to loadedTagOptions
            }
            handler.post {
                // Drops the result when the screen is closed or a newer load or close() has moved
                // the generation on.
                if (disposed || generation != catalogGeneration) return@post
                loading = false
                // On success, devices and tag options are replaced and the committed filter is
                // passed through reconcileTags with the new options. On failure the previous
                // devices are kept and only the error text is set, so an error row appears above
                // the old list.
                result.fold(
                    { (loaded, loadedTagOptions) ->
                        devices = loaded
                        tagOptions = loadedTagOptions
                        filter = filter.reconcileTags(tagOptions)
                    },
                    { error = errorMessage(asException(it)) },
                )
                updateRows()
                done()
            }
        }
    }

    /**
     * Derives rows from devices, query, filter, sort and collapsed. The order is: an error row,
     * then skeletons or an empty-state message, then a header per platform in enum order followed
     * by its devices unless folded. For example, with a blank query, IOS collapsed, and 3 iOS and
     * 2 Android matches, the rows are Group(IOS,3), Group(ANDROID,2), then two Android devices
     * marked first and last.
     */
    private fun updateRows(animated: Boolean = false) {
        if (disposed) return
        filterButton.isEnabled = devices != null
        val matched = DeviceCatalog.matching(devices.orEmpty(), query, filter, sort)
        summary.text = "${filter.title} · ${sort.title}"
        // Summary and reset button appear only in catalog mode and only when the filter is active
        // or the sort differs from NAME. The reset button also needs a loaded catalog.
        summary.visibility = if (selected == null && (filter.active || sort != CatalogSort.NAME)) View.VISIBLE else View.GONE
        resetFilters.visibility = if (selected == null && devices != null && (filter.active || sort != CatalogSort.NAME)) View.VISIBLE else View.GONE
        // Before the data changes, records the top of each visible row, keyed by its stable item
        // id, so moved rows can slide from their old places.
        val oldPositions = if (animated) {
            buildMap {
                for (i in 0 until list.childCount) {
                    put(adapter.getItemId(list.firstVisiblePosition + i), list.getChildAt(i).top)
                }
            }
        } else emptyMap()
        // Stops running animations and resets offsets, so recycled views do not keep a
        // half-finished translation or fade.
        for (i in 0 until list.childCount) {
            list.getChildAt(i).run {
                animate().cancel()
                alpha = 1f
                translationY = 0f
            }
        }
        val nextRows = mutableListOf<Row>()
        error?.let { nextRows += Row.Message(it, retry = true) }
        val current = devices
        // Skeletons appear only while nothing has loaded and there is no error. The empty message
        // tells "no devices at all" apart from "nothing matches".
        if (current == null && error == null) {
            repeat(8) { nextRows += Row.Skeleton(it) }
        } else if (current != null && matched.isEmpty()) {
            nextRows += Row.Message(
                if (current.isEmpty()) "Устройств пока нет" else "Ничего не найдено",
                retry = false,
            )
        }
        for (platform in CatalogPlatform.entries) {
            val group = matched.filter { it.kind == platform }
            if (group.isEmpty()) continue
            nextRows += Row.Group(platform, group.size)
            // Devices are listed under their header when searching or when the platform is not
            // collapsed; first and last drive the rounded corners and the divider.
            if (query.isNotBlank() || platform !in collapsed) {
                group.forEachIndexed { index, device -> nextRows += Row.Device(device, index == 0, index == group.lastIndex) }
            }
        }
        rows = nextRows
        val revision = ++animationRevision
        adapter.notifyDataSetChanged()
        // After the next layout, each visible row starts at its old position and animates to its
        // new one in 220 ms. For example, a row that moved from top 300 to 180 starts with
        // translationY 120. Rows with no old position fade in from 4 dp above.
        if (animated && catalogAnimationsEnabled(activity)) {
            list.viewTreeObserver.addOnPreDrawListener(object : ViewTreeObserver.OnPreDrawListener {
                override fun onPreDraw(): Boolean {
                    // Removed first, so the listener runs for one frame only.
                    list.viewTreeObserver.removeOnPreDrawListener(this)
                    // Returning true lets the frame draw even when this listener is stale or the
                    // screen is disposed.
                    if (revision != animationRevision || disposed) return true
                    for (i in 0 until list.childCount) {
                        val view = list.getChildAt(i)
                        val oldTop = oldPositions[adapter.getItemId(list.firstVisiblePosition + i)]
                        view.translationY = if (oldTop == null) -dp(4).toFloat() else (oldTop - view.top).toFloat()
                        view.alpha = if (oldTop == null) 0f else 1f
                        view.animate()
                            .translationY(0f)
                            .alpha(1f)
                            .setDuration(220)
                            .setInterpolator(AccelerateDecelerateInterpolator())
                            .start()
                    }
                    animatedGroup = null
                    return true
                }
            })
        } else {
            // Cleared here too, so a later non-animated bind does not rotate the chevron.
            animatedGroup = null
        }
    }

    /**
     * Switches to the detail view for one device. It resets all paging state and raises the
     * generation so responses for a previous device are dropped, shows the card with a loading
     * indicator, then requests the first page.
     */
    private fun openDevice(device: CatalogDevice) {
        hideKeyboard()
        selected = device
        historyGeneration++
        history = JSONArray()
        historyPage = 0
        historyLoading = false
        historyError = null
        hasNext = false
        title.text = device.name
        filterButton.visibility = View.GONE
        searchRow.visibility = View.GONE
        summary.visibility = View.GONE
        resetFilters.visibility = View.GONE
        catalogRefresh.visibility = View.GONE
        detailRefresh.visibility = View.VISIBLE
        updateHistory()
        loadHistory(true)
    }

    /**
     * Loads one page of history. A refresh is allowed even while a page is loading, since its
     * generation bump discards that request. A plain load needs no load in flight and hasNext
     * true. For example, with historyPage 2 a plain load asks for page 3, and success sets
     * historyPage to 3.
     */
    private fun loadHistory(refresh: Boolean, done: () -> Unit = {}) {
        val current = selected
        if (current == null || disposed || historyLoading && !refresh || !refresh && !hasNext) {
            done()
            return
        }
        if (refresh) historyGeneration++
        val generation = historyGeneration
        val page = if (refresh) 1 else historyPage + 1
        historyLoading = true
        historyError = null
        historyRetryRefresh = refresh
        // A refresh clears hasNext so the scroll listener does not request more pages until the
        // first page returns.
        if (refresh) hasNext = false
        updateHistory()
        executor.execute {
            val result = runCatching {
                // The body carries device id, page and page size 20. The same three values, joined
                // by newlines, are passed as request's string argument.
                val response = call(
                    "catalog-history",
                    "/v1/device-catalog/history",
                    JSONObject().put("deviceId", current.id).put("page", page).put("pageSize", 20),
                    "${current.id}\n$page\n20",
                )
                val source = response.getJSONArray("history")
                val filtered = JSONArray()
                for (index in 0 until source.length()) {
                    val event = source.getJSONObject(index)
                    // getString throws when a required field is missing, which fails the whole
                    // page rather than dropping one event.
                    listOf("id", "type", "title", "createdAt").forEach { event.getString(it) }
                    // Events without a category count as movement.
                    if (event.optString("category", "movement") == "movement") filtered.put(event)
                }
                // The response must also contain the device and pagination.hasNext; if either is
                // missing, the result is an error.
                HistoryBatch(parseDevice(response.getJSONObject("device")), filtered, response.getJSONObject("pagination").getBoolean("hasNext"))
            }
            handler.post {
                // Besides the generation check, the response must belong to the device still
                // shown. A dropped response still calls done, so a pull's refresh indicator ends.
                if (disposed || generation != historyGeneration || selected?.id != current.id) {
                    done()
                    return@post
                }
                historyLoading = false
                result.fold(
                    { batch ->
                        selected = batch.device
                        val events = batch.events
                        // A refresh starts from an empty list. Later pages are de-duplicated by
                        // event id: with a, b already shown and a page returning b, c, only c is
                        // appended.
                        if (refresh) history = JSONArray()
                        val existing = (0 until history.length()).map { history.getJSONObject(it).getString("id") }.toMutableSet()
                        for (index in 0 until events.length()) {
                            val event = events.getJSONObject(index)
                            if (existing.add(event.getString("id"))) history.put(event)
                        }
                        historyPage = page
                        hasNext = batch.hasNext
                    },
                    { historyError = errorMessage(asException(it)) },
                )
                updateHistory()
                done()
            }
        }
    }

    private data class HistoryBatch(val device: CatalogDevice, val events: JSONArray, val hasNext: Boolean)

    /**
     * Rebuilds the header card and footer and installs a new history adapter on each call. The
     * first visible position and its top offset are captured beforehand and restored afterwards,
     * so the scroll position holds through the rebuild.
     */
    private fun updateHistory() {
        val device = selected ?: return
        val firstItem = detailList.firstVisiblePosition
        val firstTop = detailList.getChildAt(0)?.top ?: 0
        detailHeader.removeAllViews()
        detailHeader.addView(deviceCard(device, detail = true))
        detailHeader.addView(label("История", 16, true).apply { setPadding(dp(4), dp(20), 0, dp(10)) })
        detailFooter.removeAllViews()
        /**
         * With no events yet, the footer shows a loading indicator while a load runs, or the
         * empty-state text when there is no error.
         */
        if (history.length() == 0) {
            if (historyLoading) {
                detailFooter.addView(LoadingIndicator(activity).apply {
                    indicatorSize = dp(26)
                    containerWidth = dp(32)
                    containerHeight = dp(32)
                    contentDescription = "Загрузка истории"
                }, LinearLayout.LayoutParams(dp(32), dp(32)).apply { gravity = Gravity.CENTER })
            } else if (historyError == null) {
                detailFooter.addView(label("Перемещений пока нет", 15, false).apply {
                    gravity = Gravity.CENTER
                    setPadding(0, dp(20), 0, dp(20))
                })
            }
        }
        /**
         * An error adds its message and a retry button below whatever else the footer shows.
         */
        historyError?.let { text ->
            detailFooter.addView(label(text, 14, false))
            detailFooter.addView(button("Повторить", false) { loadHistory(historyRetryRefresh) })
        }
        /**
         * The flag passed to the adapter is true only while a further page loads and events are
         * already listed.
         */
        detailList.adapter = historyAdapter(history, historyLoading && history.length() > 0)
        detailList.setSelectionFromTop(firstItem, firstTop)
    }

    /**
     * Adds appInstanceId to the body before sending. Without an instance id it throws, and the
     * caller's runCatching turns that into the error text.
     */
    private fun call(action: String, path: String, body: JSONObject, value: String): JSONObject {
        val id = instanceId() ?: throw IllegalStateException("Приложение не подключено к серверу.")
        return request(action, path, body.put("appInstanceId", id), value)
    }

    /**
     * Opens the filter dialog once the catalog has loaded. Edits go to the local draft and
     * draftSort. "Готово" commits them, "Отмена" discards them, and "Сбросить" resets the
     * committed filter and sort at once.
     */
    private fun showFilters() {
        hideKeyboard()
        val currentDevices = devices ?: return
        var draft = filter
        var draftSort = sort
        val dialog = Dialog(activity)
        val content = column().apply {
            setPadding(dp(20), dp(20), dp(20), dp(12))
            background = rounded(color(R.color.surface), 28)
        }
        content.addView(label("Фильтры", 20, true).apply { setPadding(0, 0, 0, dp(20)) })
        val optionsColumn = column()
        // Checked controls use the green color, all other states the muted color.
        val radioTint = ColorStateList(
            arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf()),
            intArrayOf(color(R.color.green), color(R.color.muted)),
        )
        fun heading(value: String, top: Int) = optionsColumn.addView(label(value, 14, true).apply { setPadding(0, dp(top), 0, dp(8)) })
        fun choice(value: String, checked: Boolean, enabled: Boolean = true) =
            MaterialRadioButton(activity).apply {
                id = View.generateViewId()
                text = value
                textSize = 16f
                setTextColor(color(R.color.text))
                buttonTintList = radioTint
                setPadding(0, dp(4), dp(8), dp(4))
                minimumHeight = dp(48)
                isChecked = checked
                isEnabled = enabled
                alpha = if (enabled) 1f else 0.4f
                layoutParams = RadioGroup.LayoutParams(
                    RadioGroup.LayoutParams.MATCH_PARENT,
                    RadioGroup.LayoutParams.WRAP_CONTENT,
                )
            }

        heading("Платформа", 0)
        // null stands for "all platforms". OTHER is offered only when at least one loaded device
        // has that kind.
        val availablePlatforms = buildList {
            add(null)
            add(CatalogPlatform.IOS)
            add(CatalogPlatform.ANDROID)
            if (currentDevices.any { it.kind == CatalogPlatform.OTHER }) add(CatalogPlatform.OTHER)
        }
        // Platforms fit in one row only with at most three options and a font scale up to 1.2.
        // Four options, or larger text, lay them out vertically.
        val singleLinePlatforms = availablePlatforms.size <= 3 && activity.resources.configuration.fontScale <= 1.2f
        val platformGroup = RadioGroup(activity).apply {
            orientation = if (singleLinePlatforms) RadioGroup.HORIZONTAL else RadioGroup.VERTICAL
        }
        val versionSpinner = Spinner(activity).apply {
            backgroundTintList = ColorStateList.valueOf(color(R.color.muted))
            setPopupBackgroundDrawable(rounded(color(R.color.surface), 12))
            minimumHeight = dp(48)
            contentDescription = "Версия ОС"
        }
        val count = label("", 14, false)
        availablePlatforms.forEach { platform ->
            val radio = choice(
                value = platform?.title ?: "Все",
                checked = draft.platform == platform,
            ).apply {
                if (singleLinePlatforms) {
                    textSize = 14f
                    setPadding(0, dp(4), 0, dp(4))
                    layoutParams = RadioGroup.LayoutParams(0, RadioGroup.LayoutParams.WRAP_CONTENT, 1f)
                }
            }
            // The version list depends on the platform, so choosing a platform rebuilds the
            // spinner and the count.
            radio.setOnClickListener {
                draft = draft.withPlatform(platform)
                updateVersions(currentDevices, { draft }, { draft = it }, versionSpinner, count, { draftSort })
            }
            platformGroup.addView(radio)
        }
        optionsColumn.addView(platformGroup)
        heading("Версия ОС", 16)
        optionsColumn.addView(
            FrameLayout(activity).apply {
                background = rounded(color(R.color.background), 12)
                addView(versionSpinner, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
            },
        )
        if (tagOptions.isNotEmpty()) {
            heading("Теги · все выбранные одновременно", 20)

            // Adds one checkbox for a tag in a given state. The REQUIRED box uses the tag's own
            // name and icon, the EXCLUDED box those of the inverse tag. Both boxes share
            // tagChoices, so after any change they are resynced to show at most one checked.
            fun tagChoice(
                tagChoices: MutableList<Pair<MaterialCheckBox, CatalogTagState>>,
                tag: DeviceTag,
                shown: DeviceTag,
                state: CatalogTagState,
            ) {
                val box = MaterialCheckBox(activity).apply {
                    text = shown.displayName
                    setTextColor(color(R.color.text))
                    buttonTintList = radioTint
                    minimumHeight = dp(48)
                    isChecked = draft.tagState(tag.id) == state
                }
                tagChoices += box to state
                optionsColumn.addView(
                    LinearLayout(activity).apply {
                        orientation = LinearLayout.HORIZONTAL
                        gravity = Gravity.CENTER_VERTICAL
                        addView(
                            deviceTagIcon(activity, shown, artwork),
                            LinearLayout.LayoutParams(dp(19), dp(19)).apply { rightMargin = dp(8) },
                        )
                        addView(box, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
                    },
                )
                // Checking sets the tag to this box's state. Unchecking returns it to NEUTRAL only
                // if the tag still held this state. For example, with REQUIRED checked, checking
                // EXCLUDED sets EXCLUDED; the resync then unchecks REQUIRED, and that uncheck
                // leaves EXCLUDED in place.
                box.setOnCheckedChangeListener { _, checked ->
                    draft = draft.selectTag(
                        tag.id,
                        if (checked) state else if (draft.tagState(tag.id) == state) CatalogTagState.NEUTRAL else draft.tagState(tag.id),
                    )
                    tagChoices.forEach { (checkbox, itemState) ->
                        checkbox.isChecked = draft.tagState(tag.id) == itemState
                    }
                    updateCount(count, currentDevices, { draft }, { draftSort })
                }
            }

            tagOptions.forEach { tag ->
                // Required and excluded choices of one tag are kept in sync.
                val tagChoices = mutableListOf<Pair<MaterialCheckBox, CatalogTagState>>()
                tagChoice(tagChoices, tag, tag, CatalogTagState.REQUIRED)
                tag.inverseTag?.let { inverse ->
                    tagChoice(tagChoices, tag, inverse, CatalogTagState.EXCLUDED)
                }
            }
        }
        heading("Сортировка", 20)
        val sortGroup = RadioGroup(activity)
        // Sorting by change time is disabled unless DeviceCatalog.canSortByTime allows it for the
        // loaded devices.
        CatalogSort.entries.forEach { option ->
            sortGroup.addView(
                choice(
                    value = option.title,
                    checked = draftSort == option,
                    enabled = option != CatalogSort.CHANGE_TIME || DeviceCatalog.canSortByTime(currentDevices),
                ).apply {
                    setOnClickListener {
                        draftSort = option
                        updateCount(count, currentDevices, { draft }, { draftSort })
                    }
                },
            )
        }
        optionsColumn.addView(sortGroup)
        content.addView(FilterScrollView(this, activity).apply {
            isFillViewport = false
            addView(optionsColumn)
        })
        count.setPadding(0, dp(16), 0, dp(8))
        content.addView(count)
        content.addView(
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                fun action(value: String, primary: Boolean = false, run: () -> Unit) {
                    addView(
                        button(value, primary, run).apply {
                            textSize = 13f
                            setPadding(dp(4), 0, dp(4), 0)
                        },
                        LinearLayout.LayoutParams(0, dp(48), 1f).apply {
                            if (primary) leftMargin = dp(8)
                        },
                    )
                }
                action("Сбросить") {
                    filter = CatalogFilter()
                    sort = CatalogSort.NAME
                    updateRows()
                    dialog.dismiss()
                }
                action("Отмена") { dialog.dismiss() }
                action("Готово", primary = true) {
                    // The draft passes through reconcileTags before it replaces the committed
                    // filter; updateRows then applies it to the list.
                    filter = draft.reconcileTags(tagOptions)
                    sort = draftSort
                    updateRows()
                    dialog.dismiss()
                }
            },
        )
        // Fills the version spinner and the match count for the draft the dialog opened with.
        updateVersions(currentDevices, { draft }, { draft = it }, versionSpinner, count, { draftSort })
        // Replace a filter dialog that is still open.
        filterDialog?.dismiss()
        dialog.setContentView(content)
        // Clears the reference only if it still points to this dialog, so dismissing a replaced
        // dialog does not clear the one that replaced it.
        dialog.setOnDismissListener { if (filterDialog === dialog) filterDialog = null }
        filterDialog = dialog
        dialog.show()
        dialog.window?.let { window ->
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // Width is the screen width minus 32 dp, capped at 440 dp. At density 2 on a 720 px
            // wide screen, this gives min(656, 880) = 656 px.
            window.setLayout(
                min(activity.resources.displayMetrics.widthPixels - dp(32), dp(440)),
                ViewGroup.LayoutParams.WRAP_CONTENT,
            )
        }
    }

    /**
     * Shows how many devices the draft would match, combined with the live search query. The
     * lambdas read the draft and the sort at call time, so the count follows the latest edits.
     */
    internal fun updateCount(
        count: TextView,
        currentDevices: List<CatalogDevice>,
        draft: () -> CatalogFilter,
        sort: () -> CatalogSort,
    ) {
        val matched = DeviceCatalog.matching(currentDevices, query, draft(), sort())
        count.text = "Найдено устройств: ${matched.size}"
    }

    /**
     * Rebuilds the version spinner for the draft's platform. Position 0 means all versions, and
     * option i sits at position i + 1. For example, with options [A, B, C] and draft os B, the
     * selection is 2, and an os not in the list selects 0. The selection is made while no listener
     * is attached.
     */
    private fun updateVersions(
        currentDevices: List<CatalogDevice>,
        draft: () -> CatalogFilter,
        setDraft: (CatalogFilter) -> Unit,
        versionSpinner: Spinner,
        count: TextView,
        sort: () -> CatalogSort,
    ) {
        val options = DeviceCatalog.osOptions(currentDevices, draft().platform)
        // Detach the listener while the adapter and the selection are replaced.
        versionSpinner.onItemSelectedListener = null
        versionSpinner.adapter = VersionSpinnerAdapter(this, activity, listOf("Все версии") + options.map { it.title })
        versionSpinner.setSelection((options.indexOf(draft().os).takeIf { it >= 0 }?.plus(1)) ?: 0)
        versionSpinner.onItemSelectedListener = VersionSelectedListener(
            draft = draft,
            setDraft = setDraft,
            options = options,
            count = count,
            devices = currentDevices,
            sort = sort,
        )
        updateCount(count, currentDevices, draft, sort)
    }

    /**
     * Maps spinner positions back to OS filters: position 0 gives getOrNull(-1), which is null (no
     * version filter), and position p gives options[p - 1].
     */
    private inner class VersionSelectedListener(
        private val draft: () -> CatalogFilter,
        private val setDraft: (CatalogFilter) -> Unit,
        private val options: List<CatalogOsFilter>,
        private val count: TextView,
        private val devices: List<CatalogDevice>,
        private val sort: () -> CatalogSort,
    ) : AdapterView.OnItemSelectedListener {
        override fun onItemSelected(parent: AdapterView<*>?, view: View?, position: Int, id: Long) {
            // Position 0 is "all versions".
            setDraft(draft().copy(os = options.getOrNull(position - 1)))
            updateCount(count, devices, draft, sort)
        }
        override fun onNothingSelected(parent: AdapterView<*>?) = Unit
    }

    /**
     * Renders rows for the catalog list. Item ids come from hashing each row's key, so a row keeps
     * its id across rebuilds; the row-movement animation in updateRows depends on this.
     */
    private inner class CatalogAdapter : BaseAdapter() {
        override fun getCount() = rows.size
        override fun getItem(position: Int) = rows[position]
        /**
         * Folds the key's characters into a 64-bit hash, multiplying by 31 per character. A
         * position past the end gets id 0.
         */
        override fun getItemId(position: Int) = rows.getOrNull(position)?.key?.fold(1125899906842597L) { hash, char -> 31 * hash + char.code } ?: 0L
        override fun hasStableIds() = true
        /**
         * Device rows are always clickable; group headers only while no search is active.
         */
        override fun isEnabled(position: Int) = rows[position] is Row.Device || rows[position] is Row.Group && query.isBlank()
        /**
         * Each row class has its own view type, so a convertView passed back is always of the kind
         * that the casts below expect.
         */
        override fun getViewTypeCount() = 4
        override fun getItemViewType(position: Int) = when (rows[position]) {
            is Row.Group -> 0
            is Row.Device -> 1
            is Row.Skeleton -> 2
            is Row.Message -> 3
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View = when (val row = rows[position]) {
            is Row.Group -> groupHeader(row, convertView)
            is Row.Device -> {
                // A recycled container holds the card at index 0 and an inset divider at index 1.
                // Both are rebound here for the new row.
                val container = (convertView as? FrameLayout) ?: FrameLayout(activity).apply {
                    setPadding(dp(16), 0, dp(16), 0)
                    addView(deviceCard(row.value, false).apply {
                        isDuplicateParentStateEnabled = true
                        foreground = pressFeedback(0)
                    }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))
                    addView(View(activity).apply { setBackgroundColor(color(R.color.border)) }, FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1), Gravity.BOTTOM).apply {
                        marginStart = dp(66)
                        marginEnd = dp(16)
                    })
                }
                val card = container.getChildAt(0) as LinearLayout
                // Corners are rounded according to the row's place in its group; the last row also
                // hides its divider.
                card.background = groupedRowBackground(color(R.color.surface), dp(20).toFloat(), row.first, row.last)
                container.getChildAt(1).visibility = if (row.last) View.GONE else View.VISIBLE
                bindCard(card, row.value, false)
                container.contentDescription = "${row.value.name}, ${row.value.osLabel}, ${row.value.placeName}. Открыть историю"
                container
            }
            is Row.Skeleton -> ((convertView as? CatalogShimmer) ?: CatalogShimmer(activity)).apply {
                layoutParams = AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(88))
                // Among the eight skeletons, only the first is exposed to accessibility.
                importantForAccessibility = if (row.index == 0)
                    View.IMPORTANT_FOR_ACCESSIBILITY_YES
                else View.IMPORTANT_FOR_ACCESSIBILITY_NO
                contentDescription = "Загружаем устройства"
            }
            is Row.Message -> column().apply {
                setPadding(dp(20), dp(20), dp(20), dp(20))
                addView(label(row.text, 15, false))
                if (row.retry) addView(button("Повторить", false) { loadCatalog() })
            }
        }
    }

    /**
     * Binds a platform header whose children are title (0), chevron (1), spacer (2) and count chip
     * (3). The chevron is at 90° when expanded and at 0° when collapsed. It rotates from the
     * opposite angle only for the group just toggled, and it is made invisible during a search,
     * keeping its space, because groups cannot fold then.
     */
    private fun groupHeader(group: Row.Group, convertView: View?): View {
        val row = convertView as? LinearLayout ?: LinearLayout(activity).apply {
            foreground = pressFeedback(0)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER_VERTICAL
            minimumHeight = dp(44)
            setPadding(dp(22), dp(6), dp(22), dp(2))
            addView(label("", 14, true))
            addView(label("›", 18, false).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(22), dp(32)))
            addView(Space(activity), LinearLayout.LayoutParams(0, 1, 1f))
            addView(label("", 12, false).apply {
                gravity = Gravity.CENTER
                setPadding(dp(8), dp(3), dp(8), dp(3))
                background = rounded(color(R.color.chip_background), 20)
            })
        }
        (row.getChildAt(0) as TextView).text = group.platform.title
        (row.getChildAt(3) as TextView).text = "${group.count}"
        val expanded = query.isNotBlank() || group.platform !in collapsed
        val chevron = row.getChildAt(1)
        chevron.visibility = if (query.isBlank()) View.VISIBLE else View.INVISIBLE
        chevron.animate().cancel()
        val target = if (expanded) 90f else 0f
        if (animatedGroup == group.platform && catalogAnimationsEnabled(activity)) {
            chevron.rotation = if (expanded) 0f else 90f
            chevron.animate().rotation(target).setDuration(220).start()
        } else {
            chevron.rotation = target
        }
        row.contentDescription = "${group.platform.title}, устройств: ${group.count}, " +
            if (expanded) "развёрнуто" else "свёрнуто"
        return row
    }

    /**
     * Builds either the compact list card or the larger detail card. The holder stored in tag lets
     * bindCard rebind a recycled card without searching its children.
     */
    private fun deviceCard(device: CatalogDevice, detail: Boolean) =
        if (!detail) {
            val image = ImageView(activity).apply { contentDescription = null }
            val info = CompactCatalogInfo(activity)
            LinearLayout(activity).apply {
                orientation = LinearLayout.HORIZONTAL
                gravity = Gravity.CENTER_VERTICAL
                setPadding(dp(16), dp(10), dp(16), dp(10))
                minimumHeight = dp(76)
                clipToOutline = true
                addView(image, LinearLayout.LayoutParams(dp(40), dp(54)))
                addView(info, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply {
                    leftMargin = dp(10)
                })
                addView(info.tags, LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT))
                addView(label("›", 20, false).apply { gravity = Gravity.CENTER }, LinearLayout.LayoutParams(dp(12), dp(44)).apply { leftMargin = dp(10) })
                tag = CompactCardHolder(image, info)
                bindCard(this, device, detail)
            }
        } else {
            val image = ImageView(activity).apply { contentDescription = null }
            val name = DeviceNameWithTags(activity)
            val os = label("", 14, false)
            val place = label("", 14, false)
            LinearLayout(activity).apply {
                orientation = LinearLayout.VERTICAL
                setPadding(dp(14), dp(14), dp(14), dp(12))
                background = rounded(color(R.color.surface), 20)
                val heading = LinearLayout(activity).apply {
                    orientation = LinearLayout.HORIZONTAL
                    gravity = Gravity.CENTER_VERTICAL
                    addView(image, LinearLayout.LayoutParams(dp(64), dp(84)))
                    addView(LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL; addView(name); addView(os.apply { setPadding(0, dp(4), 0, 0) }) }, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f).apply { marginStart = dp(12) })
                }
                addView(heading)
                addView(View(activity).apply { setBackgroundColor(color(R.color.border)) }, LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(1)).apply { topMargin = dp(10); bottomMargin = dp(10) })
                addView(place)
                tag = CardHolder(image, name, os, place)
                bindCard(this, device, detail)
            }
        }

    /**
     * The holder type decides how a card is bound. Compact cards return after binding the info
     * block and the image; any other card must carry a CardHolder. In detail mode a systemNumber
     * of 12 appends " · № 12" to the OS line, and the line is hidden when it ends up empty.
     */
    private fun bindCard(card: LinearLayout, device: CatalogDevice, detail: Boolean) {
        (card.tag as? CompactCardHolder)?.let { holder ->
            holder.info.bind(device, artwork)
            artwork.bind(holder.image, device.imageUrl, kind = device.kind)
            return
        }
        val holder = card.tag as CardHolder
        holder.name.bind(device.name, device.tags, artwork)
        holder.os.text = device.osLabel + if (detail && device.systemNumber != null) " · № ${device.systemNumber}" else ""
        holder.os.visibility = if (holder.os.text.isEmpty()) View.GONE else View.VISIBLE
        holder.place.text = device.placeName
        artwork.bind(holder.image, device.imageUrl, kind = device.kind)
    }

    /**
     * id, name and placeName are required and throw when missing. The other fields may be absent,
     * and a systemNumber that is not a whole number becomes null.
     */
    private fun parseDevice(value: JSONObject) = CatalogDevice(
        id = value.getString("id"),
        name = value.getString("name"),
        platform = value.optionalString("platform"),
        osVersion = value.optionalString("osVersion"),
        placeName = value.getString("placeName"),
        imageUrl = value.optionalString("imageUrl"),
        systemNumber = value.optionalString("systemNumber")?.toIntOrNull(),
        lastChangedAt = value.optionalString("lastChangedAt"),
        tags = parseDeviceTags(value),
    )

    /**
     * Returns null for a JSON null, a missing key (optString yields an empty string), a blank
     * value or the literal text "null".
     */
    private fun JSONObject.optionalString(name: String) =
        if (isNull(name)) null else optString(name).takeIf { it.isNotBlank() && it != "null" }

    /**
     * Errors that are not Exceptions are wrapped, so errorMessage always receives an Exception.
     */
    private fun asException(error: Throwable) = error as? Exception ?: RuntimeException(error)

    private fun column() = LinearLayout(activity).apply { orientation = LinearLayout.VERTICAL }
    /**
     * Bold labels use the text color, plain ones the muted color.
     */
    private fun label(value: String, size: Int, bold: Boolean = false) = TextView(activity).apply {
        text = value
        textSize = size.toFloat()
        setTextColor(color(if (bold) R.color.text else R.color.muted))
        if (bold) setTypeface(typeface, android.graphics.Typeface.BOLD)
    }
    /**
     * Styled through a theme overlay chosen by primary. Insets are removed so the 48 dp minimum
     * height is the button's real height.
     */
    private fun button(value: String, primary: Boolean, action: () -> Unit) = MaterialButton(
        ContextThemeWrapper(activity, if (primary) R.style.ThemeOverlay_Iws_Button else R.style.ThemeOverlay_Iws_Button_Text)
    ).apply {
        text = value
        isAllCaps = false
        textSize = 14f
        minimumHeight = dp(48)
        minWidth = 0
        insetTop = 0
        insetBottom = 0
        setOnClickListener { action() }
    }
    /**
     * Ripple bounded by a rounded mask; only the mask's shape and alpha matter, not its color.
     */
    private fun pressFeedback(radiusDp: Int) = RippleDrawable(
        ColorStateList.valueOf(Color.argb(40, 0, 136, 168)),
        null,
        rounded(Color.WHITE, radiusDp),
    )
    private fun iconButton(icon: Int, description: String, action: () -> Unit) = ImageButton(activity).apply {
        setImageResource(icon)
        imageTintList = ColorStateList.valueOf(color(R.color.green))
        scaleType = ImageView.ScaleType.CENTER
        setPadding(dp(12), dp(12), dp(12), dp(12))
        background = pressFeedback(24)
        contentDescription = description
        setOnClickListener { action() }
    }
    private fun rounded(color: Int, radiusDp: Int) = GradientDrawable().apply {
        setColor(color)
        cornerRadius = dp(radiusDp).toFloat()
    }
    internal fun color(id: Int) = activity.getColor(id)
    /**
     * Converts dp to pixels and truncates toward zero. At density 2.625, dp(48) is 126 px.
     */
    internal fun dp(value: Int) = (value * activity.resources.displayMetrics.density).toInt()

    /**
     * Clearing focus comes first; the keyboard is hidden only while the search field is attached
     * to a window.
     */
    private fun hideKeyboard() {
        search.clearFocus()
        search.windowToken?.let {
            (activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                .hideSoftInputFromWindow(it, 0)
        }
    }

    /**
     * Kinds of rows in the catalog list. The key identifies a row across rebuilds and is the input
     * for the adapter's stable ids.
     */
    private sealed class Row(val key: String) {
        class Group(val platform: CatalogPlatform, val count: Int) : Row("group:${platform.name}")
        class Device(val value: CatalogDevice, val first: Boolean, val last: Boolean) : Row("device:${value.id}")
        class Skeleton(val index: Int) : Row("skeleton:$index")
        class Message(val text: String, val retry: Boolean) : Row("message")
    }
    /**
     * Views of a detail card, kept in the card's tag for rebinding.
     */
    private data class CardHolder(val image: ImageView, val name: DeviceNameWithTags, val os: TextView, val place: TextView)
    private data class CompactCardHolder(val image: ImageView, val info: CompactCatalogInfo)
}

/**
 * The filter dialog's count over Ref holders, as VersionSelectionListener shares the draft.
 */
internal fun updateCount(
    count: TextView,
    devices: List<CatalogDevice>,
    screen: DeviceCatalogScreen,
    draft: Ref.ObjectRef<CatalogFilter>,
    draftSort: Ref.ObjectRef<CatalogSort>,
) = screen.updateCount(count, devices, { draft.element }, { draftSort.element })
