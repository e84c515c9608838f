/*
 * Shows one section's content (movies by default, or series) as a five-column poster grid beside a
 * sidebar of History, All, Favourites and the playlist's categories. Setup loads the session
 * playlist, may pass a parental PIN dialog, then builds the sidebar, which selects All. Picking a
 * row goes through loadSource to stored recents or favourites, a cached slice of All, or a
 * repository fetch. Every list lands in setItems, which hands it to applyFilter; the background
 * search and sort result becomes displayedItems for the adapter and the poster prefetcher.
 * Generation counters on fetches and filters make late callbacks drop out, so only the newest
 * request paints.
 */
package com.galvonia.app

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.InputType
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.ImageLoader
import coil.request.Disposable
import coil.request.ImageRequest

/**
 * Poster grid browser for a Movies or Series section: a sidebar of History,
 * All, Favourites and category rows next to a searchable, sortable poster grid.
 */
class PosterGridActivity : AppCompatActivity() {
    /**
     * Defaults to "vod"; onCreate replaces it from the intent extra, and later branches compare it
     * with "vod", "series" or "live".
     */
    private var section: String = "vod"
    private lateinit var rvSidebar: RecyclerView
    private lateinit var rvPosters: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var etSearch: EditText
    private lateinit var tvGridCount: TextView
    private lateinit var sidebarAdapter: SidebarAdapter
    private lateinit var posterAdapter: PosterAdapter
    // Ids whose posters were already enqueued; cleared on new source (cancelPendingPrefetch).
    private val prefetchedIds = HashSet<String>()
    // Pending Coil prefetch requests, so they can be cancelled.
    private val prefetchDisposables = ArrayList<Disposable>()

    /**
     * Disposes every pending prefetch and forgets which ids were enqueued, so the next list
     * prefetches from scratch; called on a source change and before each new filter result is
     * shown.
     */
    private fun cancelPendingPrefetch() {
        for (d in prefetchDisposables) d.dispose()
        prefetchDisposables.clear()
        prefetchedIds.clear()
    }
    private var playlist: Playlist? = null

    /** All items loaded for the current source; client-side filter works on this. */
    private var sourceItems: List<ContentItem> = emptyList()
    /**
     * Id of the sidebar row whose items are loaded; loadSource returns early for the same id, so
     * setting this to null forces a reload.
     */
    private var currentSourceId: String? = null
    private var currentSourceName: String = ""

    /**
     * Also serves as the checked index in the sort dialog, so the dialog's option order must match
     * SORT_AZ, SORT_ZA and SORT_RECENT (0, 1, 2).
     */
    private var sortMode: Int = SORT_RECENT

    /**
     * Key for favourites, recents and playback: "series" for the series section, otherwise "vod".
     */
    private val userType get() = if (section == "series") "series" else "vod"

    // Reloads the sidebar when content changes elsewhere; recording the
    // generation lets onResume skip a second reload.
    private var seenRefreshGeneration = -1
    /**
     * Runs on each ContentRefresh change until onDestroy removes it.
     */
    private val contentRefreshListener: () -> Unit = {
        seenRefreshGeneration = ContentRefresh.generation
        if (!isFinishing) loadSidebar()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poster_grid)
        Immersive.apply(this)

        section = intent.getStringExtra(EXTRA_SECTION) ?: "vod"
        TopTabs.setup(this, section)
        // Recorded before the listener is added so the first onResume sees no change and does not
        // reload on top of continueSetup.
        seenRefreshGeneration = ContentRefresh.generation
        ContentRefresh.addListener(contentRefreshListener)
        currentSourceName = getString(R.string.all)

        findViewById<TextView>(R.id.tvSectionLabel).text = ContentRepository.sectionTitle(section)
        tvGridCount = findViewById(R.id.tvGridCount)
        updateSortLabel()
        findViewById<View>(R.id.btnGridBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnGridSearch).setOnClickListener { etSearch.requestFocus() }

        rvSidebar = findViewById(R.id.rvGridSidebar)
        rvPosters = findViewById(R.id.rvPosters)
        progress = findViewById(R.id.pbGrid)
        empty = findViewById(R.id.tvGridEmpty)
        etSearch = findViewById(R.id.etSearch)

        rvSidebar.layoutManager = LinearLayoutManager(this)
        // Fixed 5-column grid.
        rvPosters.layoutManager = GridLayoutManager(this, GRID_COLUMNS)

        // Series screens get the blue selection and sort-chip backgrounds; every other section
        // gets the purple ones.
        val series = section == "series"
        sidebarAdapter = SidebarAdapter(
            emptyList(),
            if (series) R.drawable.bg_sidebar_selected_blue else R.drawable.bg_sidebar_selected_purple
        ) { loadSource(it) }
        rvSidebar.adapter = sidebarAdapter

        findViewById<View>(R.id.btnSort).setBackgroundResource(
            if (series) R.drawable.bg_sort_chip_blue else R.drawable.bg_sort_chip
        )

        // The lambdas are the favourite check, the poster tap and the favourite toggle; the check
        // queries UserDataStore each time the adapter invokes it, so notifyDataSetChanged is
        // enough to refresh the marks.
        posterAdapter = PosterAdapter(
            emptyList(),
            { UserDataStore.isFavourite(this, userType, it) },
            { onPosterClick(it) },
            { toggleFavourite(it) }
        )
        rvPosters.adapter = posterAdapter

        // Prefetch posters a few items past the last visible one while scrolling.
        rvPosters.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                val lm = rv.layoutManager as? GridLayoutManager ?: return
                // Example: with item 19 the last visible, prefetch starts at 24 and covers up to
                // 40 items (12 on low-RAM devices), skipping ids already enqueued.
                prefetchPosters(lm.findLastVisibleItemPosition() + PREFETCH_AHEAD)
            }
        })

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Every edit refilters the current source; filterGen makes results from earlier
            // keystrokes drop out.
            override fun afterTextChanged(s: Editable?) = applyFilter()
        })
        findViewById<View>(R.id.btnSort).setOnClickListener { showSortDialog() }

        // Without a session playlist the screen shows only the failure message, and the sidebar
        // and PIN gate are skipped.
        val loadedPlaylist = SessionStore.playlist(this)
        playlist = loadedPlaylist
        if (loadedPlaylist == null) {
            progress.visibility = View.GONE
            showEmpty(getString(R.string.msg_load_failed)); return
        }

        // Parental PIN gate for non-live sections; asked before any content loads.
        if (AppPrefs.parentalActive && section != "live" && !AppPrefs.sessionUnlocked) {
            askPinAndContinue()
        } else {
            continueSetup()
        }
    }

    /** Gate the list behind the parental PIN; a wrong PIN exits the activity. */
    private fun askPinAndContinue() {
        // The PIN field is numeric and masked; the typed text is trimmed before it is compared
        // with AppPrefs.parentalPin.
        val input = EditText(this).apply {
            inputType = InputType.TYPE_CLASS_NUMBER or InputType.TYPE_NUMBER_VARIATION_PASSWORD
            hint = "PIN"
        }
        // A matching PIN sets sessionUnlocked, so this gate is skipped for the rest of the
        // session, and continues setup; a wrong PIN, Back or cancelling finishes the activity
        // before anything loads.
        AlertDialog.Builder(this)
            .setTitle(R.string.parental_control)
            .setView(input)
            .setPositiveButton(android.R.string.ok) { _, _ ->
                if (input.text.toString().trim() == AppPrefs.parentalPin) {
                    AppPrefs.sessionUnlocked = true
                    continueSetup()
                } else {
                    Toast.makeText(this, R.string.wrong_pin, Toast.LENGTH_SHORT).show()
                    finish()
                }
            }
            .setNegativeButton(R.string.back) { _, _ -> finish() }
            .setOnCancelListener { finish() }
            .show()
    }

    /**
     * Loading the sidebar also selects All, which starts the first item load.
     */
    private fun continueSetup() {
        loadSidebar()
    }

    /**
     * Covers changes made while the activity was stopped; the listener also updates
     * seenRefreshGeneration, so a change it already handled is not reloaded here.
     */
    override fun onResume() {
        super.onResume()
        // Reload only if content changed since the last load.
        if (ContentRefresh.generation != seenRefreshGeneration) {
            seenRefreshGeneration = ContentRefresh.generation
            loadSidebar()
        }
    }

    override fun onDestroy() {
        ContentRefresh.removeListener(contentRefreshListener)
        super.onDestroy()
    }

    /**
     * Builds the sidebar: History, All and Favourites rows followed by the
     * playlist's categories. For M3U the All count is the sum of the category
     * counts; otherwise it is filled in once the items load.
     */
    private fun loadSidebar() {
        // The repository callback touches views and adapters, so its work is moved onto the UI
        // thread.
        val pl = playlist ?: return
        ContentRepository.categories(pl, section) { categories, _ ->
            runOnUiThread {
                // Negative category counts count as 0. Example: M3U counts 10, -1 and 5 give an
                // All total of 15; other playlist types pass -1 until setItems sends the real
                // counts.
                val total = if (pl is Playlist.M3u && categories != null)
                    categories.sumOf { it.count.coerceAtLeast(0) }
                else -1
                val all = Category(ID_ALL, getString(R.string.all), total)
                sidebarAdapter.submit(
                    listOf(
                        Category(ID_HISTORY,
                            if (section == "vod") getString(R.string.resume_to_watch)
                            else getString(R.string.recently_viewed),
                            UserDataStore.recentsOfType(this, userType).size),
                        all,
                        Category(ID_FAVOURITES, getString(R.string.favourites),
                            UserDataStore.favourites(this, userType).size)
                    ) + (categories ?: emptyList())
                )
                // On a refresh currentSourceId is usually already ID_ALL, so loadSource returns at
                // once and the shown items stay.
                loadSource(all)
                // Land focus on ALL (first real row after History) so the user
                // can move straight down to the group list.
                rvSidebar.post { rvSidebar.getChildAt(1)?.requestFocus() }
            }
        }
    }

    /**
     * Cancels old prefetches, marks the row selected and sets the name used in the count label;
     * History and Favourites read local user data synchronously, while All and categories may go
     * through fetchItems.
     */
    private fun loadSource(category: Category) {
        if (category.id == currentSourceId) return
        cancelPendingPrefetch()
        // A fetch still out for the previous source is ignored, and its progress bar goes.
        fetchGen++
        progress.visibility = View.GONE
        currentSourceId = category.id
        sidebarAdapter.setSelected(category.id)
        currentSourceName = when (category.id) {
            ID_HISTORY -> getString(R.string.recently_viewed)
            ID_FAVOURITES -> getString(R.string.favourites)
            ID_ALL -> getString(R.string.all)
            else -> category.name
        }
        empty.visibility = View.GONE

        when (category.id) {
            ID_HISTORY -> setItems(
                UserDataStore.recentsOfType(this, userType), getString(R.string.no_history)
            )
            ID_FAVOURITES -> setItems(
                UserDataStore.favourites(this, userType), getString(R.string.no_favourites)
            )
            ID_ALL -> fetchItems("")
            else -> {
                // Reuse the loaded All catalogue when it has items for this
                // category; otherwise fetch them.
                val cached = allItemsCache
                    ?.filter { it.categoryId == category.id }
                    ?.takeIf { it.isNotEmpty() }
                // Example: if no loaded All item has this categoryId, the filter gives an empty
                // list, takeIf turns it into null and the category is fetched instead. The cache
                // exists only after All has been shown.
                if (cached != null) setItems(cached, getString(R.string.nothing_here))
                else fetchItems(category.id)
            }
        }
    }

    /**
     * Incremented per fetch and per source change; a callback whose captured value no longer
     * matches was overtaken by a newer fetch or source and is ignored, leaving the progress bar
     * to that fetch.
     */
    @Volatile private var fetchGen = 0
    /**
     * Last list shown for All, which loadSource filters by category to avoid another fetch.
     */
    private var allItemsCache: List<ContentItem>? = null

    /**
     * An empty category id asks the repository for the whole section; a failed load shows an empty
     * grid with error text built from err.
     */
    private fun fetchItems(categoryId: String) {
        val pl = playlist ?: return
        val gen = ++fetchGen
        progress.visibility = View.VISIBLE
        ContentRepository.items(pl, section, categoryId) { items, err ->
            runOnUiThread {
                if (gen != fetchGen || isFinishing) return@runOnUiThread
                progress.visibility = View.GONE
                if (items == null) {
                    setItems(emptyList(), ContentRepository.loadFailedText(getString(R.string.msg_load_failed), err))
                } else {
                    setItems(items, getString(R.string.nothing_here))
                }
            }
        }
    }

    /**
     * Shared sink for every source: records the list, writes a label like "Favourites(12)" and
     * starts the filter. The empty message here covers an empty source; applyFilter covers a
     * source filtered down to nothing.
     */
    private fun setItems(items: List<ContentItem>, emptyText: String) {
        sourceItems = items
        tvGridCount.text = "$currentSourceName(${items.size})"
        // Only the All list feeds the cache and the sidebar counts, because it spans every
        // category.
        if (currentSourceId == ID_ALL) {
            allItemsCache = items
            // Per-category sidebar counts from one background pass over the
            // loaded items.
            Thread {
                // Items without a categoryId count toward All only. Example: items in categories
                // a, a, b give {__all: 3, a: 2, b: 1}.
                val counts = HashMap<String, Int>()
                counts[ID_ALL] = items.size
                for (item in items) item.categoryId?.let { counts[it] = (counts[it] ?: 0) + 1 }
                runOnUiThread { if (!isFinishing) sidebarAdapter.updateCounts(counts) }
            }.start()
        }
        applyFilter()
        if (items.isEmpty()) showEmpty(emptyText) else empty.visibility = View.GONE
    }

    /** Instant client-side filter + sort over [sourceItems]. Gen-guarded so only
     *  the newest keystroke's result paints. */
    @Volatile private var filterGen = 0

    /**
     * Captures query, list and sort mode on the UI thread, then filters and sorts on a background
     * thread. Search is a case-insensitive substring match on name; an empty query keeps the whole
     * list.
     */
    private fun applyFilter() {
        val q = etSearch.text?.toString()?.trim().orEmpty()
        val source = sourceItems
        val mode = sortMode
        val gen = ++filterGen
        Thread {
            val filtered = if (q.isEmpty()) source
                else source.filter { it.name.contains(q, ignoreCase = true) }
            // Name sorts compare lowercased names; Recent puts the largest added values first; any
            // other mode sorts A to Z.
            val sorted = when (mode) {
                SORT_ZA -> filtered.sortedByDescending { it.name.lowercase() }
                SORT_RECENT -> filtered.sortedByDescending { it.added }
                else -> filtered.sortedBy { it.name.lowercase() }
            }
            runOnUiThread {
                if (gen != filterGen || isFinishing) return@runOnUiThread
                cancelPendingPrefetch()  // old list's cover jobs no longer apply
                displayedItems = sorted
                posterAdapter.submit(sorted)
                // Prefetch restarts at index 0 because the new list may be in a different order.
                prefetchPosters(0)
                // When the source itself was empty, setItems already showed its own message, so
                // only the filtered-to-nothing case is handled here.
                if (sorted.isEmpty() && source.isNotEmpty()) {
                    showEmpty(getString(R.string.nothing_here))
                } else if (sorted.isNotEmpty()) {
                    empty.visibility = View.GONE
                }
            }
        }.start()
    }

    // Items currently shown in the grid, in display order.
    private var displayedItems: List<ContentItem> = emptyList()

    /** Enqueues poster loads for up to a batch of items from [fromIndex],
     *  skipping items whose posters were already enqueued. */
    private fun prefetchPosters(fromIndex: Int) {
        // Reads the list the adapter was given, so indexes match grid positions.
        val items = displayedItems
        if (items.isEmpty()) return
        // Bounds the bookkeeping: past 6000 ids the set is cleared, so posters may be enqueued
        // again, and past 400 handles the finished requests are dropped.
        if (prefetchedIds.size > 6000) prefetchedIds.clear()
        if (prefetchDisposables.size > 400) prefetchDisposables.removeAll { it.isDisposed }
        val loader: ImageLoader = Coil.imageLoader(this)
        val start = fromIndex.coerceAtLeast(0)
        // Example: fromIndex 24 on a normal device covers indexes 24 to 63, clipped to the list
        // size.
        val batch = if (isLowRamDevice()) 12 else PREFETCH_LOOKAHEAD
        val end = minOf(items.size, start + batch)
        for (i in start until end) {
            val item = items[i]
            val url = item.imageUrl
            // add returns false for an id already present, so each poster is enqueued at most once
            // until the set is cleared; items without an image URL are skipped, and requests use a
            // fixed 300 by 450 size.
            if (!url.isNullOrEmpty() && prefetchedIds.add(item.stableId())) {
                prefetchDisposables.add(loader.enqueue(
                    ImageRequest.Builder(this).data(url).size(PREFETCH_W, PREFETCH_H).build()
                ))
            }
        }
    }

    private fun updateSortLabel() {
        val label = when (sortMode) {
            SORT_ZA -> getString(R.string.sort_name_za)
            SORT_RECENT -> getString(R.string.order_by_added)
            else -> getString(R.string.sort_name_az)
        }
        // The sort button's own text shows the current mode followed by a down arrow.
        findViewById<TextView>(R.id.btnSort).text = "$label ▾"
    }

    /**
     * Choosing an option stores its index as sortMode, updates the label and refilters at once.
     */
    private fun showSortDialog() {
        val opts = arrayOf(
            getString(R.string.sort_name_az),
            getString(R.string.sort_name_za),
            getString(R.string.sort_recently_added)
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.sort)
            .setSingleChoiceItems(opts, sortMode) { d, which ->
                sortMode = which
                updateSortLabel()
                applyFilter()
                d.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    private fun showEmpty(text: String) {
        empty.text = text
        empty.visibility = View.VISIBLE
    }

    /**
     * Series items open series details in any section, other VOD items open movie details, and the
     * rest play directly; a missing play URL makes the tap do nothing.
     */
    private fun onPosterClick(item: ContentItem) {
        if (item.isSeries) {
            startActivity(Intent(this, SeriesDetailActivity::class.java)
                .putExtra("extra_series_id", item.seriesId)
                .putExtra("extra_name", item.name)
                .putExtra("extra_image", item.imageUrl))
        } else if (section == "vod") {
            startActivity(Intent(this, MovieDetailActivity::class.java)
                .putExtra("extra_stream_id", item.streamId)
                .putExtra("extra_name", item.name)
                .putExtra("extra_image", item.imageUrl)
                .putExtra("extra_play_url", item.playUrl)
                .putExtra("extra_rating", item.rating))
        } else {
            val playUrl = item.playUrl
            if (!playUrl.isNullOrEmpty()) {
                PlayLauncher.playSingle(this, false, playUrl, item.name, userType,
                    item.streamId, item.imageUrl)
            }
        }
    }

    private fun toggleFavourite(item: ContentItem) {
        val nowFav = UserDataStore.toggleFavourite(this, userType, item)
        sidebarAdapter.updateCounts(mapOf(ID_FAVOURITES to UserDataStore.favourites(this, userType).size))
        Toast.makeText(
            this,
            if (nowFav) R.string.added_to_favourites else R.string.removed_from_favourites,
            Toast.LENGTH_SHORT
        ).show()
        // When browsing Favourites, un-favouriting removes the row.
        if (currentSourceId == ID_FAVOURITES) {
            // Clearing the id defeats loadSource's same-source check, so Favourites reloads
            // without the removed item; loadSource supplies the label in place of the empty name.
            currentSourceId = null
            loadSource(Category(ID_FAVOURITES, ""))
        } else posterAdapter.notifyDataSetChanged()
    }

    companion object {
        const val EXTRA_SECTION = "extra_section"
        /**
         * The fixed-row ids are compared with category ids in loadSource, so a playlist category
         * with the same id would be handled as that row.
         */
        private const val ID_HISTORY = "__history"
        private const val ID_ALL = "__all"
        private const val ID_FAVOURITES = "__favourites"
        /**
         * Must stay in the sort dialog's option order, because the chosen index is stored
         * directly.
         */
        private const val SORT_AZ = 0
        private const val SORT_ZA = 1
        private const val SORT_RECENT = 2
        private const val GRID_COLUMNS = 5
        // Items past the last visible one where scroll prefetch starts.
        private const val PREFETCH_AHEAD = 5
        private const val PREFETCH_LOOKAHEAD = 40
        private const val PREFETCH_W = 300
        private const val PREFETCH_H = 450
    }
}
