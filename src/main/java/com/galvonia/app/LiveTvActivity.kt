/*
 * Browses live channels by category and plays the chosen one in a small preview pane. Sidebar rows
 * feed loadCategory, which takes lists from local stores, a cache or ContentRepository;
 * showChannels and applyChannelFilter narrow them by search text and start a preview when nothing
 * is playing. The preview tries ExoPlayer over stream variants, then a software player over a
 * ladder of rescue URL forms. Watchdog and retry runnables on the one main-thread handler move
 * playback to the next stage, and previewEngineSwitchUrl allows one engine switch per URL. onPause
 * releases both players, onResume restarts the playing channel, and OK on the playing channel
 * hands the list to PlayerQueueStore for PlayerActivity.
 */
package com.galvonia.app

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.View
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Live TV: category sidebar, channel list and a live preview of the playing
 * channel. OK on the playing channel goes fullscreen in PlayerActivity via the
 * shared [PlayerQueueStore] queue.
 */
class LiveTvActivity : AppCompatActivity() {

    private lateinit var rvSidebar: RecyclerView
    private lateinit var rvChannels: RecyclerView
    private lateinit var previewView: PlayerView
    private lateinit var previewVlcBox: FrameLayout
    /**
     * Variants of previewUrl that ExoPlayer tries in order; previewVariantIndex points at the one
     * now loaded.
     */
    private var previewVariants: List<StreamVariants.Variant> = emptyList()
    private var previewVariantIndex = 0
    /**
     * Set by the first decoder error, so each startPreviewExo gives a 4000-range error only one
     * delayed retry.
     */
    private var previewDecoderRetried = false
    /**
     * URL for which the single engine switch has been spent; comparing it with previewUrl stops
     * ExoPlayer and the software player from handing the same URL back and forth forever.
     */
    private var previewEngineSwitchUrl: String? = null
    private var previewWatchdog: Runnable? = null
    /**
     * True while the software player owns the preview; both engines' handlers check it to ignore
     * signals from the engine not in use.
     */
    private var previewUsingSoftware = false
    private var previewSoftware: SoftwarePlayer? = null
    private var previewSoftwareWatchdog: Runnable? = null
    private var previewRetryRunnable: Runnable? = null
    /**
     * Delayed retries of the current software form, counted 0 to 2.
     */
    private var previewSoftwareRetries = 0
    /**
     * Rescue URL forms built for previewSoftwareFormsBase; previewSoftwareFormIndex walks them and
     * survives retries of the same base.
     */
    private var previewSoftwareForms: List<String> = emptyList()
    private var previewSoftwareFormIndex = 0
    private var previewSoftwareFormsBase: String? = null
    private var previewTrackSelector: DefaultTrackSelector? = null
    private lateinit var previewFrame: FrameLayout
    private lateinit var tvPreviewNote: TextView
    private lateinit var pbLive: ProgressBar
    private lateinit var pbPreview: ProgressBar
    private lateinit var tvEmpty: TextView
    private lateinit var tvPreviewName: TextView
    private lateinit var tvPreviewMeta: TextView
    private lateinit var etSearch: EditText

    private lateinit var sidebarAdapter: SidebarAdapter
    private lateinit var channelAdapter: ChannelAdapter

    private var playlist: Playlist? = null
    private var xtreamClient: XtreamClient? = null
    private var channels: List<ContentItem> = emptyList()
    private var sourceChannels: List<ContentItem> = emptyList()
    /**
     * Message for an empty source list, as opposed to a search with no matches.
     */
    private var currentEmptyText = ""
    /**
     * Bumped on every filter request; a background result is applied only if its generation is
     * still the latest, so a slow older filter cannot overwrite a newer one.
     */
    @Volatile private var filterGen = 0
    /**
     * stableId of the channel whose EPG was last requested; replies for any other channel are
     * dropped.
     */
    private var epgToken: String? = null
    /**
     * loadCategory returns early for the id already shown, so clearing this forces a reload.
     */
    private var currentCategoryId: String? = null
    /**
     * Full live list from fetchAllForCounts or the All fetch, reused whenever All is selected.
     */
    private var allChannelsCache: List<ContentItem>? = null

    private var previewPlayer: ExoPlayer? = null
    private var previewUrl: String? = null
    /**
     * Last row focused or clicked, which a click on the preview box opens; playingItem below is
     * the channel actually in the preview.
     */
    private var focusedItem: ContentItem? = null
    private var playingItem: ContentItem? = null
    private lateinit var btnPreviewFav: TextView
    private var pendingPreview: Runnable? = null
    /**
     * All watchdogs and retries post here, so they run on the UI thread and can be cancelled by
     * the Runnable reference kept in a field.
     */
    private val handler = Handler(Looper.getMainLooper())

    /**
     * Software engine events. onPlaying clears the retry count and watchdog, hides the spinner and
     * records the form that played in StreamHint with the flag true, while ExoPlayer's ready
     * handler records false. onError retries the same form up to twice, then steps to the next
     * form, then falls back to ExoPlayer or offline.
     */
    private val previewSoftwareCallback = object : SoftwarePlayerCallback {
        override fun onPlaying() {
            if (!previewUsingSoftware) return // late signal from a released instance
            previewSoftwareRetries = 0
            previewSoftwareWatchdog?.let { handler.removeCallbacks(it) }; previewSoftwareWatchdog = null
            previewSoftware?.setFitMode(AppPrefs.screenFit)
            pbPreview.visibility = View.GONE
            tvPreviewNote.visibility = View.GONE
            previewUrl?.let { StreamHint.put(it, previewSoftwareForms.getOrNull(previewSoftwareFormIndex) ?: it, true) }
        }
        override fun onBuffering(percent: Float) {}
        override fun onError() {
            if (!previewUsingSoftware) return
            if (retryPreviewSoftware()) return
            if (advancePreviewSoftwareForm()) return
            previewRescueOrOffline()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_live_tv)
        TopTabs.setup(this, TopTabs.TAB_LIVE)
        Immersive.apply(this)
        // The generation is recorded before the listener is added, so onResume only reloads for
        // refreshes after this point.
        seenRefreshGeneration = ContentRefresh.generation
        ContentRefresh.addListener(contentRefreshListener)

        rvSidebar = findViewById(R.id.rvSidebar)
        rvChannels = findViewById(R.id.rvChannels)
        etSearch = findViewById(R.id.etChannelSearch)
        previewView = findViewById(R.id.previewPlayer)
        previewVlcBox = findViewById(R.id.previewVlcBox)
        previewFrame = findViewById(R.id.previewFrame)
        tvPreviewNote = findViewById(R.id.tvPreviewNote)
        pbLive = findViewById(R.id.pbLive)
        pbPreview = findViewById(R.id.pbPreview)
        tvEmpty = findViewById(R.id.tvLiveEmpty)
        tvPreviewName = findViewById(R.id.tvPreviewName)
        tvPreviewMeta = findViewById(R.id.tvPreviewMeta)
        btnPreviewFav = findViewById(R.id.btnPreviewFav)
        previewView.useController = false // preview is decorative, not interactive
        applyPreviewFit()
        // Keep the preview box the right size: 16:9 of the pane width.
        previewFrame.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            val w = previewFrame.width
            // The frame is held at 16:9 of its width: 1280 px wide gives 1280*9/16 = 720 px high.
            // Weight is set to 0 so the fixed height wins over LinearLayout weighting. Layout
            // params are only reassigned on a change, because assigning them lays the view out
            // again and would fire this listener again.
            if (w > 0) {
                val target = w * 9 / 16
                val lp = previewFrame.layoutParams as LinearLayout.LayoutParams
                if (lp.weight != 0f || lp.height != target) {
                    lp.weight = 0f
                    lp.height = target
                    previewFrame.layoutParams = lp
                }
            }
        }
        // Whole preview box doubles as fullscreen button.
        previewFrame.setOnClickListener { focusedItem?.let { openFullscreen(it) } }
        // Acts on the channel in the preview, not the focused row.
        btnPreviewFav.setOnClickListener {
            val item = playingItem ?: return@setOnClickListener
            toggleFavourite(item)
        }

        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            // Every edit reruns the filter; stale runs are dropped by generation.
            override fun afterTextChanged(s: Editable?) { applyChannelFilter() }
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })

        rvSidebar.layoutManager = LinearLayoutManager(this)
        rvChannels.layoutManager = LinearLayoutManager(this)

        // Focusing a sidebar row loads its category at once, without a click.
        sidebarAdapter = SidebarAdapter(emptyList(),
            onSelect = { cat -> loadCategory(cat) }
        )
        rvSidebar.adapter = sidebarAdapter

        // The live marker and favourite star compare by stableId, so the same channel matches
        // across lists from different loads.
        channelAdapter = ChannelAdapter(
            emptyList(),
            isFav = { UserDataStore.isFavourite(this, "live", it) },
            isPlaying = { playingItem != null && it.stableId() == playingItem?.stableId() },
            onFocused = { item, _ -> focusedItem = item },
            onClick = { item, pos -> onChannelClick(item, pos) },
            onLongClick = { item, _ -> toggleFavourite(item) }
        )
        rvChannels.adapter = channelAdapter

        // Without a playlist only the failure text is shown; no list or preview is ever started.
        playlist = SessionStore.playlist(this)
        if (playlist == null) {
            showEmpty(getString(R.string.msg_load_failed)); return
        }
        loadSidebar()
    }

    companion object {
        // Recents is listed first, above "All".
        private const val ID_RECENTS = "__recents"
        /**
         * Synthetic ids for rows that don't come from the playlist; loadCategory handles them
         * before any fetch by category id.
         */
        private const val ID_ALL = "__all"
        private const val ID_FAVOURITES = "__favourites"
    }

    /**
     * Three fixed rows come before the provider categories, with counts for recents and favourites
     * read from UserDataStore at build time. Example: categories [News, Sports] give Recents, All,
     * Favourites, News, Sports; News is loaded and its row at index 3 is focused. A null list
     * shows the error text; an empty list loads nothing.
     */
    private fun loadSidebar() {
        val pl = playlist ?: return
        pbLive.visibility = View.VISIBLE
        ContentRepository.categories(pl, "live") { cats, err ->
            runOnUiThread {
                pbLive.visibility = View.GONE
                val all = ArrayList<Category>()
                all.add(Category(ID_RECENTS, getString(R.string.recently_viewed),
                    UserDataStore.recentsOfType(this, "live").size))
                all.add(Category(ID_ALL, getString(R.string.all)))
                all.add(Category(ID_FAVOURITES, "${'\u2605'} ${getString(R.string.favourite)}",
                    UserDataStore.favourites(this, "live").size))
                cats?.let { all.addAll(it) }
                sidebarAdapter.submit(all)
                // One full-list fetch fills the "All" cache and every
                // category's count on the sidebar.
                fetchAllForCounts()
                val first = cats?.firstOrNull()
                if (first != null) loadCategory(first)
                else if (cats == null) showEmpty(ContentRepository.loadFailedText(getString(R.string.msg_load_failed), err))
                // Focus the first category's row, falling back to the child at that index.
                val focusPos = if (first != null) all.indexOf(first) else 0
                // Posted so the rows are bound before a view holder is looked up.
                rvSidebar.post { rvSidebar.findViewHolderForAdapterPosition(focusPos)?.itemView?.requestFocus() ?: rvSidebar.getChildAt(focusPos)?.requestFocus() }
            }
        }
    }

    // Counts for every category from the full list, which is also cached for "All".
    private fun fetchAllForCounts() {
        val pl = playlist ?: return
        ContentRepository.items(pl, "live", "") { items, _ ->
            if (items == null) return@items
            allChannelsCache = items
            val counts = HashMap<String, Int>()
            counts[ID_ALL] = items.size
            for (c in items) { val cid = c.categoryId ?: continue; counts[cid] = (counts[cid] ?: 0) + 1 }
            runOnUiThread { if (!isFinishing) sidebarAdapter.updateCounts(counts) }
        }
    }

    /**
     * Recents and Favourites come from the local store, All from the cache when present, and other
     * ids from a repository fetch by category id.
     */
    private fun loadCategory(cat: Category) {
        if (cat.id == currentCategoryId) return
        currentCategoryId = cat.id
        sidebarAdapter.setSelected(cat.id)
        tvEmpty.visibility = View.GONE
        // A fetch still out for the previous category is ignored, and its spinner goes.
        pbLive.visibility = View.GONE
        when (cat.id) {
            ID_RECENTS -> { showChannels(UserDataStore.recentsOfType(this, "live"), getString(R.string.no_history)); return }
            ID_FAVOURITES -> { showChannels(UserDataStore.favourites(this, "live"), getString(R.string.no_favourites)); return }
            ID_ALL -> {
                // Reuse the list the count fetch already loaded.
                allChannelsCache?.let { showChannels(it, getString(R.string.nothing_here)); return }
                val pl = playlist ?: return
                pbLive.visibility = View.VISIBLE
                ContentRepository.items(pl, "live", "") { items, err ->
                    runOnUiThread {
                        if (cat.id != currentCategoryId) return@runOnUiThread
                        pbLive.visibility = View.GONE
                        if (items == null) showEmpty(ContentRepository.loadFailedText(getString(R.string.msg_load_failed), err))
                        else { allChannelsCache = items; showChannels(items, getString(R.string.nothing_here)) }
                    }
                }
                return
            }
        }
        // A fetch whose category is still the one chosen hides the spinner and shows either the
        // list or the load-failure text.
        val pl = playlist ?: return
        pbLive.visibility = View.VISIBLE
        ContentRepository.items(pl, "live", cat.id) { items, err ->
            runOnUiThread {
                if (cat.id != currentCategoryId) return@runOnUiThread
                pbLive.visibility = View.GONE
                if (items == null) showEmpty(ContentRepository.loadFailedText(getString(R.string.msg_load_failed), err))
                else showChannels(items, getString(R.string.nothing_here))
            }
        }
    }

    /**
     * Clearing the search box fires the TextWatcher, which already runs applyChannelFilter; the
     * explicit call after it takes a newer generation, so only that one is applied.
     */
    private fun showChannels(items: List<ContentItem>, emptyText: String) {
        sourceChannels = items
        currentEmptyText = emptyText
        // A fresh list starts with no filter.
        if (::etSearch.isInitialized && etSearch.text?.isNotEmpty() == true) etSearch.setText("")
        applyChannelFilter()
    }

    // Filter off-thread over the cached list and drop stale results by generation.
    private fun applyChannelFilter() {
        // Trimmed, case-insensitive substring match: "bbc" matches "BBC One".
        val q = if (::etSearch.isInitialized) etSearch.text?.toString()?.trim().orEmpty() else ""
        val source = sourceChannels
        val gen = ++filterGen
        Thread {
            val shown = if (q.isEmpty()) source
                        else source.filter { it.name.contains(q, ignoreCase = true) }
            runOnUiThread {
                // A newer request or a closing screen makes this result obsolete.
                if (gen != filterGen || isFinishing) return@runOnUiThread
                channels = shown
                channelAdapter.submit(shown)
                if (shown.isEmpty()) {
                    // An empty source shows the category's own message; an empty match shows the
                    // generic one.
                    showEmpty(if (source.isEmpty()) currentEmptyText else getString(R.string.nothing_here))
                    return@runOnUiThread
                }
                tvEmpty.visibility = View.GONE
                // Keep focus in the grid, but never yank it: only pull focus TO
                // the first row while the grid already has it.
                rvChannels.post {
                    rvChannels.getChildAt(0)?.let { if (rvChannels.hasFocus()) it.requestFocus() }
                }
                // The first list shown auto-starts a preview. shown is not empty here, so first()
                // cannot throw.
                if (playingItem == null) {
                    // Prefer the channel you actually watched last (recently
                    // viewed already knows) over an arbitrary first row.
                    val lastWatched = UserDataStore.recentsOfType(this, "live").firstOrNull()
                    val start = lastWatched?.let { r -> shown.firstOrNull { it.stableId() == r.stableId() } } ?: shown.first()
                    startPreview(start)
                }
            }
        }.start()
    }

    private fun showEmpty(text: String) {
        tvEmpty.text = text
        tvEmpty.visibility = View.VISIBLE
    }

    /**
     * EPG only exists for Xtream playlists; the client is built once and reused. Times are epoch
     * seconds, so now is milliseconds divided by 1000 and start and stop are multiplied back for
     * Date. Example: at 12:30 with entries News 12:00–13:00 and Film from 13:00 the line reads
     * "Now: News (12:00–13:00)  •  Next: Film". With no match the position text stays.
     */
    private fun loadEpg(item: ContentItem) {
        val sid = item.streamId ?: return
        val pl = SessionStore.playlist(this) as? Playlist.Xtream ?: return
        val client = xtreamClient ?: XtreamClient(pl.host, pl.username, pl.password).also { xtreamClient = it }
        val token = item.stableId()
        epgToken = token
        client.shortEpg(sid) { epg ->
            runOnUiThread {
                if (epgToken != token) return@runOnUiThread
                val now = System.currentTimeMillis() / 1000
                val current = epg.firstOrNull { now >= it.start && now < it.stop }
                val next = epg.firstOrNull { it.start > now }
                if (current != null || next != null) {
                    val fmt = SimpleDateFormat("HH:mm", Locale.getDefault())
                    val sb = StringBuilder()
                    current?.let { sb.append("Now: ").append(it.title).append(" (")
                        .append(fmt.format(Date(it.start * 1000))).append("–")
                        .append(fmt.format(Date(it.stop * 1000))).append(")") }
                    next?.let { if (sb.isNotEmpty()) sb.append("  •  "); sb.append("Next: ").append(it.title) }
                    tvPreviewMeta.text = sb.toString()
                }
            }
        }
    }

    /**
     * A repeat of the URL already in the preview is ignored. previewUrl is set before either
     * engine starts, because every watchdog, retry and listener compares against it to detect a
     * channel change.
     */
    private fun startPreview(item: ContentItem) {
        val url = item.playUrl
        if (url.isNullOrEmpty() || url == previewUrl) return
        previewUrl = url
        previewSoftwareRetries = 0
        stopPreviewSoftware()
        playingItem = item
        channelAdapter.setPlaying(item.stableId())
        tvPreviewName.text = item.name
        val pos = channels.indexOf(item)
        // Example: the third of 40 shown channels reads "Channel 3 of 40" until an EPG reply
        // replaces it.
        tvPreviewMeta.text = if (pos >= 0) "Channel ${pos + 1} of ${channels.size}" else ""
        updatePreviewFav()
        loadEpg(item)
        val pref = AppPrefs.playerEngine
        // A known-good variant decides the engine; otherwise the user's preference.
        val hinted = if (StreamHint.goodVariant(url) != null) {
            if (StreamHint.prefersSoftware(url)) Engine.SOFTWARE else Engine.EXO
        } else null
        when (hinted ?: EnginePolicy.first(pref)) {
            Engine.EXO -> startPreviewExo(url)
            else -> startPreviewSoftwareOrOffline()
        }
    }

    /**
     * Each new URL resets the variant walk and the one-time decoder retry.
     */
    private fun startPreviewExo(url: String) {
        ensurePreviewPlayer()
        if (previewPlayer == null) { showPreviewOffline(); return }
        tvPreviewNote.visibility = View.GONE
        pbPreview.visibility = View.VISIBLE
        // Walk the stream variants; errors and the watchdog step to the next
        // one, then to the software engine.
        previewVariants = StreamVariants.variantsFor(url)
        previewVariantIndex = 0
        previewDecoderRetried = false
        playPreviewVariant()
    }

    /**
     * The old item is stopped and cleared before the next variant loads, and each variant gets its
     * own fresh watchdog.
     */
    private fun playPreviewVariant() {
        if (previewUsingSoftware) return
        val player = previewPlayer ?: return
        val v = previewVariants.getOrNull(previewVariantIndex) ?: return
        player.stop(); player.clearMediaItems()
        player.setMediaItem(MediaItem.Builder().setUri(v.url).setMimeType(v.mimeType).build())
        player.prepare(); player.playWhenReady = true
        armPreviewWatchdog()
    }

    /**
     * A variant not READY after 10 s moves on: next variant, then the software engine once per
     * URL, then offline. Example: three variants that all stall take 30 s before the software
     * engine is tried.
     */
    private fun armPreviewWatchdog() {
        previewWatchdog?.let { handler.removeCallbacks(it) }
        val wd = Runnable {
            if (previewUsingSoftware) return@Runnable
            val player = previewPlayer
            if (player != null && player.playbackState != Player.STATE_READY) {
                if (previewVariantIndex + 1 < previewVariants.size) { previewVariantIndex++; playPreviewVariant() }
                else if (previewEngineSwitchUrl != previewUrl) { previewEngineSwitchUrl = previewUrl; startPreviewSoftwareOrOffline() }
                else showPreviewOffline()
            }
        }
        previewWatchdog = wd
        handler.postDelayed(wd, 10_000)
    }

    /**
     * Clearing previewUrl lets a click on the same channel pass startPreview's repeat check and
     * try again; clearing the forms base makes the rescue ladder rebuild.
     */
    private fun showPreviewOffline() {
        previewWatchdog?.let { handler.removeCallbacks(it) }
        pbPreview.visibility = View.GONE
        tvPreviewNote.visibility = View.VISIBLE
        previewPlayer?.stop()
        previewUrl = null // allow retry
        previewSoftwareFormsBase = null
    }

    /**
     * Once the software engine has failed, ExoPlayer gets the URL back if the one switch is
     * unused, otherwise the preview goes offline.
     */
    private fun previewRescueOrOffline() {
        val url = previewUrl
        stopPreviewSoftware()
        if (url != null && previewEngineSwitchUrl != url) {
            previewEngineSwitchUrl = url
            startPreviewExo(url)
        } else showPreviewOffline()
    }

    /**
     * Up to two delayed restarts of the same form, after 1.5 s and then 3 s. The runnable does
     * nothing if the channel changed meanwhile, and stopPreviewSoftware runs first because the
     * start function refuses to run while the software flag is set.
     */
    private fun retryPreviewSoftware(): Boolean {
        if (previewSoftwareRetries >= 2) return false
        val url = previewUrl ?: return false
        previewSoftwareRetries++
        pbPreview.visibility = View.VISIBLE
        tvPreviewNote.visibility = View.GONE
        val delay = if (previewSoftwareRetries == 1) 1500L else 3000L
        previewRetryRunnable?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            if (previewUrl != url) return@Runnable
            stopPreviewSoftware()
            startPreviewSoftwareOrOffline()
        }
        previewRetryRunnable = r
        handler.postDelayed(r, delay)
        return true
    }

    // Form ladder: after the retries on one form, step to the next rescue form.
    private fun advancePreviewSoftwareForm(): Boolean {
        if (!previewUsingSoftware) return false
        if (previewSoftwareFormIndex + 1 >= previewSoftwareForms.size) return false // ladder exhausted
        val url = previewUrl ?: return false
        // The count is set to 2 below, so retryPreviewSoftware refuses retries on the new form and
        // a failure there steps straight on to the next form after 800 ms.
        previewSoftwareFormIndex++
        previewSoftwareRetries = 2
        pbPreview.visibility = View.VISIBLE
        tvPreviewNote.visibility = View.GONE
        previewRetryRunnable?.let { handler.removeCallbacks(it) }
        val r = Runnable {
            if (previewUrl != url) return@Runnable
            stopPreviewSoftware()
            startPreviewSoftwareOrOffline()
        }
        previewRetryRunnable = r
        handler.postDelayed(r, 800)
        return true
    }

    /**
     * Does nothing when software is already active, which is why every retry stops first. The
     * player instance is reused when it exists. Preference 1 selects the ANDROID engine, anything
     * else SOFTWARE, and a failed creation goes offline. ExoPlayer is stopped and its view hidden
     * behind the software box.
     */
    private fun startPreviewSoftwareOrOffline() {
        val url = previewUrl
        if (url == null || previewUsingSoftware) {
            if (!previewUsingSoftware) showPreviewOffline()
            return
        }
        // Rebuild the rescue forms only for a new base URL: retries of the
        // same base must KEEP the walk position (the form that already buffered).
        if (previewSoftwareFormsBase != url) {
            previewSoftwareForms = SoftwareRescue.orderedForms(url, StreamHint.goodVariant(url))
            previewSoftwareFormsBase = url
            previewSoftwareFormIndex = 0
        }
        val preferred = if (AppPrefs.playerEngine == 1) Engine.ANDROID else Engine.SOFTWARE
        val player = previewSoftware ?: try {
            SoftwarePlayers.create(this, previewVlcBox, previewSoftwareCallback, preferred)
        } catch (_: Throwable) { null }
        if (player == null) { showPreviewOffline(); return }
        previewSoftware = player
        player.setPreviewMode(true)
        previewUsingSoftware = true
        previewWatchdog?.let { handler.removeCallbacks(it) }
        previewPlayer?.stop()
        previewView.visibility = View.INVISIBLE
        previewVlcBox.visibility = View.VISIBLE
        pbPreview.visibility = View.VISIBLE
        tvPreviewNote.visibility = View.GONE
        player.setFitMode(AppPrefs.screenFit)
        // Plays the current rescue form, or the raw URL when the ladder is empty.
        player.play(previewSoftwareForms.getOrNull(previewSoftwareFormIndex) ?: url)
        // Bound the spinner: still buffering after 12s -> retry, next form, or rescue.
        previewSoftwareWatchdog?.let { handler.removeCallbacks(it) }
        val wd = Runnable {
            // A visible spinner means onPlaying has not fired since the start.
            if (previewUsingSoftware && pbPreview.visibility == View.VISIBLE) {
                if (retryPreviewSoftware() || advancePreviewSoftwareForm()) return@Runnable
                previewRescueOrOffline()
            }
        }
        previewSoftwareWatchdog = wd
        handler.postDelayed(wd, 12_000)
    }

    /**
     * Stops but keeps the software instance so the next start reuses it; the initialized checks
     * let it run before the views are bound.
     */
    private fun stopPreviewSoftware() {
        previewSoftwareWatchdog?.let { handler.removeCallbacks(it) }; previewSoftwareWatchdog = null
        previewRetryRunnable?.let { handler.removeCallbacks(it) }; previewRetryRunnable = null
        previewUsingSoftware = false
        try { previewSoftware?.stop() } catch (_: Exception) {}
        if (::previewVlcBox.isInitialized) previewVlcBox.visibility = View.GONE
        if (::previewView.isInitialized) previewView.visibility = View.VISIBLE
    }

    /**
     * Built once and kept until releasePreviewPlayer. Audio prefers the device language. The load
     * control keeps 4–12 s of buffer and starts after 700 ms, or 2 s after a rebuffer, so previews
     * start quickly.
     */
    private fun ensurePreviewPlayer() {
        if (previewPlayer != null) return
        val trackSelector = DefaultTrackSelector(this).apply {
            setParameters(buildUponParameters()
                .setPreferredAudioLanguage(Locale.getDefault().language).build())
        }.also { previewTrackSelector = it }
        previewPlayer = ExoPlayer.Builder(this)
            .setRenderersFactory(PlayerSupport.renderersFactory(this))
            .setMediaSourceFactory(PlayerSupport.mediaSourceFactory(this))
            .setTrackSelector(trackSelector)
            .setLoadControl(DefaultLoadControl.Builder()
                .setBufferDurationsMs(4_000, 12_000, 700, 2_000).build())
            .build().also { newPlayer ->
            newPlayer.addListener(object : Player.Listener {
                override fun onTracksChanged(tracks: Tracks) {
                    rescuePreviewAudio(tracks)
                    // Audio that can't be rescued: switch the preview to the
                    // software engine.
                    val u = previewUrl
                    // The switch is posted instead of made inside the listener, and its conditions
                    // are checked again when it runs, since the channel or engine may have changed
                    // in between.
                    if (u != null && previewEngineSwitchUrl != u && AudioRescue.hopeless(previewAudioFlat(tracks))) {
                        handler.post {
                            if (!previewUsingSoftware && previewUrl == u && previewEngineSwitchUrl != u) {
                                previewEngineSwitchUrl = u
                                startPreviewSoftwareOrOffline()
                            }
                        }
                    }
                }
                override fun onPlaybackStateChanged(state: Int) {
                    when (state) {
                        // Reaching READY or ENDED stops the variant watchdog and clears the
                        // spinner.
                        Player.STATE_READY, Player.STATE_ENDED -> {
                            previewWatchdog?.let { handler.removeCallbacks(it) }
                            pbPreview.visibility = View.GONE
                            tvPreviewNote.visibility = View.GONE
                        }
                    }
                    if (state == Player.STATE_READY) {
                        // Records the variant that played so later previews of this URL can start
                        // from it.
                        previewVariants.getOrNull(previewVariantIndex)
                            ?.let { StreamHint.put(previewUrl ?: "", it.url, false) }
                    }
                }
                override fun onPlayerError(error: PlaybackException) {
                    if (previewUsingSoftware) return
                    val code = error.errorCode
                    // Decoder errors get one retry first, then the variant
                    // walk, then the software engine.
                    if (code in 4000..4999 && !previewDecoderRetried) {
                        previewDecoderRetried = true
                        handler.postDelayed({ if (previewPlayer != null) playPreviewVariant() }, 1_000)
                    } else if (previewVariantIndex + 1 < previewVariants.size) {
                        previewVariantIndex++; playPreviewVariant()
                    } else if (previewEngineSwitchUrl != previewUrl) {
                        previewEngineSwitchUrl = previewUrl
                        startPreviewSoftwareOrOffline()
                    } else showPreviewOffline()
                }
            })
        }
        previewView.player = previewPlayer
    }

    // Flat list of the audio tracks, as AudioRescue scores them.
    private fun previewAudioFlat(tracks: Tracks): ArrayList<AudioRescue.Track> {
        val flat = ArrayList<AudioRescue.Track>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) flat.add(AudioRescue.Track(group.getTrackFormat(i).sampleMimeType, group.isTrackSelected(i), group.isTrackSupported(i)))
        }
        return flat
    }

    /**
     * owners runs parallel to flat, so the index AudioRescue.pick returns maps back to its track
     * group and track; a negative pick leaves selection alone, otherwise an override forces that
     * track.
     */
    private fun rescuePreviewAudio(tracks: Tracks) {
        val ts = previewTrackSelector ?: return
        val flat = ArrayList<AudioRescue.Track>(); val owners = ArrayList<Pair<Tracks.Group, Int>>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                flat.add(AudioRescue.Track(group.getTrackFormat(i).sampleMimeType, group.isTrackSelected(i), group.isTrackSupported(i)))
                owners.add(group to i)
            }
        }
        val pick = AudioRescue.pick(flat)
        if (pick < 0) return
        val (group, index) = owners[pick]
        ts.setParameters(ts.parameters.buildUpon()
            .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, index)).build())
    }

    /**
     * Unlike releasePreviewPlayer, keeps both player instances and only stops them.
     */
    private fun stopPreview() {
        pendingPreview?.let { handler.removeCallbacks(it) }
        previewWatchdog?.let { handler.removeCallbacks(it) }
        stopPreviewSoftware()
        previewUrl = null
        previewPlayer?.stop()
        tvPreviewNote.visibility = View.GONE
        tvPreviewName.text = ""
    }

    /**
     * The first OK on a channel previews it; a second OK on the same channel opens it fullscreen.
     */
    private fun onChannelClick(item: ContentItem, position: Int) {
        focusedItem = item
        if (playingItem != null && item.stableId() == playingItem?.stableId()) {
            openFullscreen(item) // OK on the playing channel = fullscreen
        } else {
            startPreview(item)
        }
    }

    /**
     * An external player is tried first when enabled; if it fails, playback falls through to
     * PlayerActivity. The preview is released first so its decoders are freed. The queue is the
     * filtered list so next and previous follow it; an item not in that list is queued alone.
     */
    private fun openFullscreen(item: ContentItem) {
        val url = item.playUrl
        if (url.isNullOrEmpty()) return
        if (AppPrefs.liveExternal && PlayLauncher.openExternal(this, url)) return
        releasePreviewPlayer()
        val pos = channels.indexOf(item)
        if (pos >= 0) {
            PlayerQueueStore.items = channels
            startActivity(PlayerActivity.intentQueued(this, pos))
        } else {
            PlayerQueueStore.items = listOf(item)
            startActivity(PlayerActivity.intentQueued(this, 0))
        }
    }

    private var seenRefreshGeneration = -1
    /**
     * Records the generation it handled so onResume doesn't reload the same refresh again.
     */
    private val contentRefreshListener: () -> Unit = {
        // Content changed in the background: rebuild the sidebar.
        seenRefreshGeneration = ContentRefresh.generation
        if (!isFinishing) {
            loadSidebar()
        }
    }

    /**
     * Unregistered here so the global refresh source does not keep calling a destroyed screen.
     */
    override fun onDestroy() {
        ContentRefresh.removeListener(contentRefreshListener)
        super.onDestroy()
    }

    /**
     * onPause released both players, so previewUrl is cleared to get past startPreview's repeat
     * check and replay the channel.
     */
    override fun onResume() {
        super.onResume()
        // Catch a refresh that happened while this screen was in the background.
        if (ContentRefresh.generation != seenRefreshGeneration) {
            seenRefreshGeneration = ContentRefresh.generation
            loadSidebar()
        }
        applyPreviewFit()
        val item = playingItem ?: return
        if (previewPlayer == null && previewSoftware == null) {
            previewUrl = null
            startPreview(item)
        }
    }

    /**
     * The label names the action the button performs, not the current state.
     */
    private fun updatePreviewFav() {
        val item = playingItem ?: run { btnPreviewFav.text = ""; return }
        btnPreviewFav.setText(if (UserDataStore.isFavourite(this, "live", item)) R.string.remove_from_favourites else R.string.add_to_favourites)
    }

    /**
     * When Favourites is on screen, clearing currentCategoryId gets past loadCategory's early
     * return so the list reloads; the temporary Category's name is unused. Elsewhere only the
     * stars are redrawn. Either way the Favourites row's count follows.
     */
    private fun toggleFavourite(item: ContentItem) {
        val nowFav = UserDataStore.toggleFavourite(this, "live", item)
        updatePreviewFav()
        sidebarAdapter.updateCounts(mapOf(ID_FAVOURITES to UserDataStore.favourites(this, "live").size))
        Toast.makeText(this, if (nowFav) R.string.added_to_favourites else R.string.removed_from_favourites, Toast.LENGTH_SHORT).show()
        if (currentCategoryId == ID_FAVOURITES) { // we're viewing Favourites -> refresh list + count
            currentCategoryId = null
            loadCategory(Category(ID_FAVOURITES, ""))
        } else channelAdapter.notifyDataSetChanged()
    }

    /**
     * Frees both engines and cancels their timers; previewUrl is cleared so the next start
     * replays.
     */
    private fun releasePreviewPlayer() {
        pendingPreview?.let { handler.removeCallbacks(it) }
        previewWatchdog?.let { handler.removeCallbacks(it) }
        previewSoftwareWatchdog?.let { handler.removeCallbacks(it) }; previewSoftwareWatchdog = null
        previewPlayer?.release()
        previewPlayer = null
        previewView.player = null
        try { previewSoftware?.release() } catch (_: Exception) {}; previewSoftware = null
        previewUsingSoftware = false
        previewUrl = null
    }

    override fun onPause() {
        super.onPause()
        releasePreviewPlayer()
    }

    /**
     * Settings value 1 maps to zoom, 2 to fill, and anything else to fit; the software player
     * receives the same value through setFitMode.
     */
    private fun applyPreviewFit() {
        previewView.resizeMode = when (AppPrefs.screenFit) {
            1 -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            2 -> AspectRatioFrameLayout.RESIZE_MODE_FILL
            else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
        }
    }

}
