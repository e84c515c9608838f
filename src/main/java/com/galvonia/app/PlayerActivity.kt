/*
 * Runs a full-screen video player that plays a single URL, a queued list or a channel list passed
 * as JSON, on either an ExoPlayer instance or a SoftwarePlayer controller. startPlayback clears
 * all per-source state and picks the first engine from EnginePolicy, or from a StreamHint when one
 * disagrees with the policy. ExoPlayer errors climb a ladder: same-variant retries, then the next
 * variant, then one switch to the software engine. Software failures rotate URL forms through
 * SoftwareRescue before ExoPlayer gets one attempt. Every timer (watchdogs, freeze sampler,
 * deferred seek, resume saver, auto-hide) is a Runnable on the single main-thread uiHandler, so
 * each one that is armed again first removes its previous instance. Touch and key events are
 * intercepted at dispatch level to drive the overlay, zapping, seeking and brightness/volume
 * swipes.
 */
package com.galvonia.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.SeekBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import coil.load
import java.util.Locale
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

/**
 * Player screen, backed by either an app-owned ExoPlayer or the app-owned
 * software engine:
 *  - Retry ladder with backoff on errors, plus stall, start and freeze watchdogs.
 *  - Player creation is guarded so a failure to build one shows an error
 *    instead of closing the activity.
 */
class PlayerActivity : AppCompatActivity() {

    /**
     * Intent extra keys written by the three builders below and read back in onCreate, playSingle,
     * playChannel, setupSessionUi and intentIsVod.
     */
    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_CHANNELS_JSON = "extra_channels_json"
        private const val EXTRA_START_INDEX = "extra_start_index"
        private const val EXTRA_USE_QUEUE = "extra_use_queue"
        private const val EXTRA_ENGINE = "extra_engine"
        private const val EXTRA_HISTORY_TYPE = "extra_history_type"
        private const val EXTRA_HISTORY_ID = "extra_history_id"
        private const val EXTRA_HISTORY_IMAGE = "extra_history_image"

        /**
         * Builds an intent for one URL. With no history type and no channel JSON, intentIsVod
         * falls to its fallback and treats the stream as on-demand, and recordHistory skips the
         * entry.
         */
        fun intentSingle(context: Context, url: String, title: String,
                         historyType: String? = null, historyId: String? = null,
                         image: String? = null, engineOverride: Int = -1): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .apply {
                    // Negative overrides, including the default -1, leave the extra out, so
                    // onCreate falls back to AppPrefs.playerEngine.
                    if (engineOverride >= 0) putExtra(EXTRA_ENGINE, engineOverride)
                    if (historyType != null) putExtra(EXTRA_HISTORY_TYPE, historyType)
                    if (historyId != null) putExtra(EXTRA_HISTORY_ID, historyId)
                    if (image != null) putExtra(EXTRA_HISTORY_IMAGE, image)
                }

        /** Opens the queued playlist, starting at [startIndex]. */
        fun intentQueued(context: Context, startIndex: Int, historyType: String = "live",
                         engineOverride: Int = -1): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_USE_QUEUE, true)
                .apply {
                    // The channel data does not travel in the intent: onCreate reads
                    // PlayerQueueStore.items, and if that store is empty it falls through to the
                    // JSON and single-URL extras.
                    if (engineOverride >= 0) putExtra(EXTRA_ENGINE, engineOverride)
                }
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_HISTORY_TYPE, historyType)

        /**
         * Serialises the items under the keys name, url, image, id and cat, which must match what
         * parseChannels reads; null fields become empty strings, which parseChannels turns back
         * into null, and it drops entries whose url is empty.
         */
        fun intentChannels(context: Context, items: List<ContentItem>, startIndex: Int): Intent {
            val arr = JSONArray()
            items.forEach { item ->
                arr.put(JSONObject().apply {
                    put("name", item.name)
                    put("url", item.playUrl ?: "")
                    put("image", item.imageUrl ?: "")
                    put("id", item.streamId ?: "")
                    put("cat", item.categoryId ?: "")
                })
            }
            // The history type is fixed to live, so setupSessionUi marks the session live whenever
            // the parsed list is non-empty.
            return Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_CHANNELS_JSON, arr.toString())
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_HISTORY_TYPE, "live")
        }
    }

    private lateinit var playerView: PlayerView
    private lateinit var playerRoot: FrameLayout
    private lateinit var loadingBox: LinearLayout
    private lateinit var pbPlayer: ProgressBar
    private lateinit var tvPlayerStatus: TextView
    private lateinit var tvNowPlaying: TextView
    private lateinit var tvGesture: TextView
    private lateinit var hudBox: View
    private lateinit var hudLabel: TextView
    private lateinit var hudBar: ProgressBar
    private lateinit var hudPct: TextView
    private lateinit var btnFit: ImageButton
    /**
     * Used by the right-half vertical swipe to read and set STREAM_MUSIC volume.
     */
    private lateinit var audioManager: AudioManager

    /**
     * ExoPlayer engine; null after releasePlayer, after a failed creation, and while the software
     * engine runs, because startSoftwarePlayback releases it.
     */
    private var player: ExoPlayer? = null
    /**
     * Software controller, kept across software retries and reused unless the requested Engine
     * differs from softwareControllerEngine.
     */
    private var software: SoftwarePlayer? = null
    /** Engine backing the current software session. */
    private var softwareEngine: Engine = Engine.SOFTWARE
    /**
     * Engine the current software controller was created with; startSoftwarePlayback compares it
     * with the requested engine to decide whether to release and recreate the controller.
     */
    private var softwareControllerEngine: Engine? = null
    /**
     * Created on the first EPG load and reused for later channels.
     */
    private var playerXtreamClient: XtreamClient? = null
    /**
     * Identifies the latest EPG request; a reply whose token no longer matches is dropped, so a
     * slow answer for an earlier channel cannot overwrite the current one.
     */
    private var playerEpgToken: String? = null
    /**
     * True while the software engine is the active path; retry, seek, position, gesture and menu
     * code branches on this flag.
     */
    private var usingSoftware = false
    /**
     * Set by onPlaying and cleared on each software start; the start watchdog and the freeze
     * sampler both check it.
     */
    private var softwarePlaying = false
    /**
     * Counts software retries for the status text, the backoff delay and the start watchdog's
     * shorter window after the first try.
     */
    private var softwareRetries = 0
    /** Last position we saw advance in software playback, for the freeze sampler. */
    private var lastSoftwarePos = -1L
    /**
     * Uptime of the last buffering report below 100%; -1 means none since the last startPlayback.
     */
    private var lastBufferingNoteMs = -1L
    private var freezeSampler: Runnable? = null
    /**
     * Limits the freeze sampler's in-place restart to one per source.
     */
    private var freezeRestartUsed = false
    private var softwareStartWatchdog: Runnable? = null
    private var playerListener: Player.Listener? = null
    /**
     * Set by showPlayFailed so onResume does not reopen a source that already failed;
     * startPlayback clears it.
     */
    private var playbackFailed = false
    /**
     * Allows one stall-watchdog reload per source before the watchdog escalates to the engine
     * switch.
     */
    private var stallReloadUsed = false
    /**
     * Once set, rescueAudio stops touching the audio selection; the Default entry in
     * showAudioDialog clears it again.
     */
    private var audioOverrideSet = false
    /**
     * While true, touch gestures and all keys except unlock and volume are suppressed, and
     * btnUnlock is shown.
     */
    private var controlsLocked = false
    internal var controlsShown = false
    /**
     * Saved resume position in ms, loaded by armResume and consumed once by tryApplyResume.
     */
    private var pendingResumeMs: Long = 0
    private var resumeApplied = false
    private var resumeId: String? = null
    private var resumeType: String? = null

    // --- In-player channel panel ---
    private lateinit var controlsRoot: FrameLayout
    private lateinit var infoBar: LinearLayout
    private lateinit var btnList: ImageButton
    private lateinit var btnSearch: ImageButton
    private lateinit var btnFav: ImageButton
    private lateinit var btnCenterPlay: ImageButton
    private lateinit var btnCenterPrev: ImageButton
    private lateinit var btnCenterNext: ImageButton
    private lateinit var btnCenterRew: ImageButton
    private lateinit var btnCenterFf: ImageButton
    private lateinit var btnUnlock: ImageButton
    private lateinit var imgLogo: ImageView
    private lateinit var tvGroupLine: TextView
    private lateinit var tvChannelTitle: TextView
    private lateinit var tvEpgNow: TextView
    private lateinit var tvEpgNext: TextView
    private lateinit var tvLiveBadge: TextView
    private lateinit var vodSeekRow: LinearLayout
    private lateinit var seekVod: SeekBar
    private lateinit var tvSeekPos: TextView
    private lateinit var tvSeekDur: TextView
    /**
     * True while the user drags the seek bar or scrubs with the D-pad; updateSeekUi leaves the bar
     * alone and hideControls keeps the overlay up.
     */
    private var userSeeking = false
    private lateinit var channelPanel: LinearLayout
    /**
     * Tracks channel panel visibility; while open it blocks control auto-hide and touch gestures,
     * and BACK closes it.
     */
    private var panelOpen = false
    private lateinit var etPanelSearch: EditText
    private lateinit var lvChannels: ListView
    private lateinit var panelAdapter: PanelAdapter

    /**
     * Current playlist; empty for a single URL, which makes sessionLive false and disables
     * zapping.
     */
    private var channels: List<PlayChannel> = emptyList()
    /**
     * Index into channels of the playing entry; -1 until playChannel runs.
     */
    private var channelIndex = -1
    /**
     * ExoPlayer candidate URLs for currentPlayUrl from StreamVariants, tried in order by
     * onStreamError.
     */
    private var variants: List<StreamVariants.Variant> = emptyList()
    private var variantIndex = 0
    /**
     * Same-variant retries used so far; reset for each new variant and when a frame renders.
     */
    private var variantRetries = 0
    /**
     * Decoder-error step: 0 before any decoder error, 1 after the quick retry, 2 after the
     * rebuild; further decoder errors fall through to the generic ladder.
     */
    private var decoderRetries = 0
    /**
     * Ordered URL forms for the software engine, built by SoftwareRescue for softwareFormsBase.
     */
    private var softwareForms: List<String> = emptyList()
    // URL form rotation used by the software-engine retries.
    private var softwareFormsBase: String? = null
    /**
     * Index of the form now playing in softwareForms; advanced when SoftwareRescue answers
     * NEXT_FORM.
     */
    private var softwareFormIndex = 0
    /**
     * Allows one automatic hand-over between engines per source, in either direction;
     * startPlayback resets it.
     */
    private var engineSwitchUsed = false
    /**
     * Failures on the current form, passed to SoftwareRescue.nextStep and reset when the next form
     * is tried or playback succeeds.
     */
    private var softwareFormFailures = 0
    /**
     * Local mirror of the software engine's pause state, flipped by togglePlayPause; the freeze
     * sampler does not count frozen samples while it is set.
     */
    private var softwarePaused = false
    /**
     * All timers and deferred actions run on this main-looper handler; onDestroy clears every
     * callback and message posted to it.
     */
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideNowPlaying = Runnable { tvNowPlaying.visibility = View.GONE }
    /**
     * Displayed video size for the LIVE badge; for ExoPlayer the width already includes the pixel
     * aspect ratio.
     */
    private var lastVideoW = 0
    private var lastVideoH = 0
    /**
     * URL of the current source; the key for StreamHint and variant lookups, and what onResume
     * reopens when no engine is alive.
     */
    private var currentPlayUrl = ""
    /**
     * True only with a channel list and history type live; it selects the live or VOD UI, the seek
     * behaviour and the value passed to setVodContent.
     */
    private var sessionLive = false

    /** Engine preference from the intent. */
    private var enginePref = 3
    /** Requested playback speed (1f = normal). */
    private var playbackSpeed = 1f

    /**
     * Pending runnables for the buffering-stall and first-frame checks; null when not armed.
     */
    private var stallWatchdog: Runnable? = null
    private var firstFrameWatchdog: Runnable? = null

    // ---------------- Rate-limited seeking ----------------
    // VOD: at most one real seek per seek window. Requests inside the window
    // are deferred; the latest target is issued once the window ends.
    // LIVE: requestSeek() issues every seek immediately.
    // Seek de-spam: manual seeks are held, then only the final target is issued.
    private var pendingSeekTarget: Long? = null // last pressed; null when no skip is queued
    private var lastSeekTarget: Long? = null // last seek actually issued (clamp base)
    private var seekBusyUntilMs = 0L // don't age-out the issued seek before this
    /**
     * Length of the VOD seek window from Config; each issued seek blocks the next one for this
     * long.
     */
    private val seekWindowMs: Long = Config.vodSeekIntervalMs
    /**
     * Runs when the window ends: issues the latest deferred target, clears it and any remote
     * scrub, then redraws the seek bar.
     */
    private val pendingSeekRunnable = Runnable {
        pendingSeekTarget?.let { issueSeek(it) }
        pendingSeekTarget = null
        remoteScrubbing = false
        updateSeekUi()
    }
    // Remote scrubbing state.
    private var remoteScrubbing = false
    /**
     * D-pad scrub position in ms, moved in remoteScrubStepMs steps and clamped to the duration.
     */
    private var scrubTargetMs = 0L
    private val remoteScrubStepMs = 10_000L
    // Separate clock for toggle-spam detection.
    private var lastToggleAtMs = 0L

    /**
     * Consecutive freeze-sampler samples without progress; three trigger a restart or the failure
     * ladder.
     */
    private var frozenTicks = 0
    private var lastToggleTime = -1L
    /**
     * Event times of the last handled move and up events; a second delivery with the same
     * eventTime is ignored.
     */
    private var lastMoveEventTime = -1L
    private var lastUpEventTime = -1L
    /**
     * Event time of ACTION_DOWN; an up within 300 ms with no swipe counts as a tap.
     */
    private var tapDownTime = 0L

    // Reusable runnables.
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * Fades the info bar out after a flash; the end action checks the flags again because controls
     * may be shown during the 180 ms fade, and restores alpha to 1 once the bar is gone.
     */
    private val hideInfoRunnable = Runnable {
        if (!controlsShown && !controlsLocked) {
            infoBar.animate().cancel()
            infoBar.animate().alpha(0f).setDuration(180L)
                .withEndAction {
                    if (!controlsShown && !controlsLocked) {
                        infoBar.visibility = View.GONE
                        infoBar.alpha = 1f
                    }
                }.start()
        }
    }
    /**
     * Reposts itself every 500 ms through tickProgress while the controls are visible.
     */
    private val progressTick = Runnable { tickProgress() }
    // --- Swipe gestures (volume / brightness / seek) ----------------------
    private var gDownX = 0f; private var gDownY = 0f
    /**
     * Brightness, volume and position captured at ACTION_DOWN; swipes are applied relative to
     * these baselines, not added up move by move.
     */
    private var gStartVolume = 0; private var gStartBrightness = 0.5f
    private var gStartPosition = 0L; private var gSeekTarget = 0L
    /**
     * Current swipe class, decided once when the finger passes the slop and kept until up or
     * cancel.
     */
    private var gMode = GMode.NONE
    /**
     * Three times the system touch slop, set in installGestures.
     */
    private var gestureSlopPx = 0
    /** True between ACTION_DOWN and the end of the gesture sequence. */
    private var gestureSequenceActive = false

    /**
     * The info bar's own padding, captured on the first inset pass (-1 means not captured yet), so
     * later passes add insets to the original values instead of stacking them.
     */
    private var infoPadStart0 = -1; private var infoPadTop0 = 0
    private var infoPadEnd0 = 0; private var infoPadBottom0 = 0
    /**
     * Hides both the seek text and the brightness/volume HUD.
     */
    private val hideGesture = Runnable { tvGesture.visibility = View.GONE; hudBox.visibility = View.GONE }
    /** Channel playlist category id → human name. */
    private var categoryNames: Map<String, String> = emptyMap()
    /**
     * Set after names load, or at once for M3U playlists; a null result leaves it false so a later
     * session setup asks again.
     */
    private var categoryNamesLoaded = false
    /**
     * The single pending retry, rebuild or software-retry runnable; each scheduler removes the
     * previous one so only one is queued, and startPlayback and onStop cancel it.
     */
    private var retryRunnable: Runnable? = null
    /**
     * Repeating 10 s position saver for VOD and series; null for live.
     */
    private var resumeSaver: Runnable? = null

    /**
     * Callbacks from the software engine; they drive the loading UI, the watchdogs, hint recording
     * and the failure ladder.
     */
    private val softwareCallback = object : SoftwarePlayerCallback {
        override fun onVideoSize(width: Int, height: Int) {
            lastVideoW = width
            lastVideoH = height
            updateLiveBadge()
        }

        // Success on the software path: clears the retry counters, disarms the start watchdog,
        // applies any pending resume seek and begins freeze sampling.
        override fun onPlaying() {
            softwarePlaying = true
            softwareRetries = 0
            softwareFormFailures = 0
            // Remember the software form that actually played.
            StreamHint.put(currentPlayUrl, softwareForms.getOrNull(softwareFormIndex) ?: currentPlayUrl, true)
            disarmSoftwareStartWatchdog()
            applySoftwareAspect()
            tryApplyResume()
            stampNowPlayingBadge()
            hideLoading()
            startFreezeSampler()
        }

        // Both software watchdogs are stopped before handleSoftwareFailure so neither can also
        // fire for the same failure.
        override fun onError() {
            if (isFinishing) return
            disarmSoftwareStartWatchdog()
            stopFreezeSampler()
            handleSoftwareFailure()
        }

        // Every report below 100% is timestamped for the freeze sampler, but the loading overlay
        // only reacts before the first onPlaying, so mid-playback buffering does not cover the
        // picture.
        override fun onBuffering(percent: Float) {
            if (isFinishing) return
            noteSoftwareBuffering(percent)
            if (softwarePlaying) return
            if (percent < 100f) showLoading(getString(R.string.connecting)) else hideLoading()
        }
    }

    /**
     * Binds views, builds the ExoPlayer and its listener, then picks the source in priority order:
     * queued store, channel JSON, single URL; with none of them the activity finishes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // The intent override wins; otherwise the saved app preference.
        enginePref = intent.getIntExtra(EXTRA_ENGINE, AppPrefs.playerEngine)
        Immersive.apply(this)
        playerView = findViewById(R.id.playerView)
        playerRoot = findViewById(R.id.playerRoot)
        loadingBox = findViewById(R.id.playerLoading)
        pbPlayer = findViewById(R.id.pbPlayer)
        tvPlayerStatus = findViewById(R.id.tvPlayerStatus)
        tvNowPlaying = findViewById(R.id.tvNowPlaying)
        tvGesture = findViewById(R.id.tvGestureOverlay)
        hudBox = findViewById(R.id.hudBox)
        hudLabel = findViewById(R.id.hudLabel)
        hudBar = findViewById(R.id.hudBar)
        hudPct = findViewById(R.id.hudPct)
        btnFit = findViewById(R.id.btnScreenFit)
        controlsRoot = findViewById(R.id.controlsRoot)
        infoBar = findViewById(R.id.infoBar)
        btnList = findViewById(R.id.btnList)
        btnSearch = findViewById(R.id.btnSearch)
        btnFav = findViewById(R.id.btnFav)
        btnCenterPlay = findViewById(R.id.btnCenterPlay)
        btnCenterPrev = findViewById(R.id.btnCenterPrev)
        btnCenterNext = findViewById(R.id.btnCenterNext)
        btnCenterRew = findViewById(R.id.btnCenterRew)
        btnCenterFf = findViewById(R.id.btnCenterFf)
        imgLogo = findViewById(R.id.imgChannelLogo)
        tvGroupLine = findViewById(R.id.tvGroupLine)
        tvChannelTitle = findViewById(R.id.tvChannelTitle)
        tvEpgNow = findViewById(R.id.tvEpgNow)
        tvEpgNext = findViewById(R.id.tvEpgNext)
        tvLiveBadge = findViewById(R.id.tvLiveBadge)
        vodSeekRow = findViewById(R.id.vodSeekRow)
        seekVod = findViewById(R.id.seekVod)
        tvSeekPos = findViewById(R.id.tvSeekPos)
        tvSeekDur = findViewById(R.id.tvSeekDur)
        channelPanel = findViewById(R.id.channelPanel)
        etPanelSearch = findViewById(R.id.etPanelSearch)
        lvChannels = findViewById(R.id.lvChannels)
        btnUnlock = findViewById(R.id.btnUnlock)
        panelAdapter = PanelAdapter()
        lvChannels.adapter = panelAdapter
        installSafeAreaInsets()
        audioManager = getSystemService(Context.AUDIO_SERVICE) as AudioManager

        // A failed build shows a toast and finishes; the return inside the catch leaves onCreate,
        // so nothing later runs with a null player.
        player = try {
            createPlayer()
        } catch (t: Throwable) {
            Toast.makeText(this, R.string.player_start_failed, Toast.LENGTH_LONG).show()
            finish(); return
        }
        // The listener is kept in playerListener so attachPlayer can add the same object to every
        // rebuilt ExoPlayer.
        playerListener = object : Player.Listener {
            // Rescue audio; if no audio track is decodable, hand over to the software player.
            override fun onTracksChanged(tracks: Tracks) {
                rescueAudio(tracks)
                // Switch outside this listener callback; recheck once posted.
                if (!engineSwitchUsed && AudioRescue.hopeless(audioFlat(tracks))) {
                    uiHandler.post { if (!engineSwitchUsed && !usingSoftware) switchToSoftwarePlayer() }
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // Non-square pixels widen the reported width, e.g. 960x1080 with ratio 2.0 is
                    // shown as 1920x1080.
                    val par = if (videoSize.pixelWidthHeightRatio > 0) videoSize.pixelWidthHeightRatio else 1f
                    lastVideoW = (videoSize.width * par).toInt()   // displayed width
                    lastVideoH = videoSize.height
                    updateLiveBadge()
                    // Reapply the fit once the video size is known.
                    if (AppPrefs.displayMode == AppPrefs.MODE_ZOOM) applyScreenFit()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // READY is where ExoPlayer first applies a pending resume seek.
                if (state == Player.STATE_READY) tryApplyResume()
                // Any state other than BUFFERING disarms the stall watchdog, so it only acts on
                // buffering that lasts the whole delay.
                if (state == Player.STATE_BUFFERING) armStallWatchdog() else disarmStallWatchdog()
            }

            override fun onIsPlayingChanged(isPlaying: Boolean) { updatePlayIcon() }

            override fun onRenderedFirstFrame() {
                disarmFirstFrameWatchdog()
                // First frame rendered: video is real, reset both failure
                // ladders so a later hiccup gets a fresh, full set of tries.
                variantRetries = 0
                decoderRetries = 0
                // Remember the variant that rendered.
                variants.getOrNull(variantIndex)?.let { StreamHint.put(currentPlayUrl, it.url, false) }
                stampNowPlayingBadge()
                hideLoading()
            }

            // Every ExoPlayer error goes through the retry ladder in onStreamError.
            override fun onPlayerError(error: PlaybackException) { onStreamError(error) }
        }
        // Non-null here because the catch above returns.
        attachPlayer(player!!)

        // The built-in controller is off; the activity's own overlay, keys and gestures replace
        // it.
        playerView.useController = false
        wireControlButtons()
        applyScreenFit()
        applySpeed()
        installGestures()

        // Queued mode reads the playlist from PlayerQueueStore; an empty store falls through to
        // the JSON and URL extras.
        val useQueue = intent.getBooleanExtra(EXTRA_USE_QUEUE, false)
        if (useQueue) {
            val inMemory = PlayerQueueStore.items
            if (inMemory.isNotEmpty()) {
                channels = inMemory.map {
                    PlayChannel(it.name, it.playUrl.orEmpty(), it.imageUrl, it.streamId, it.categoryId)
                }
                // Clamps the start index into range, e.g. 7 with 5 channels becomes 4.
                val start = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceIn(0, channels.size - 1)
                playChannel(start)
                return
            }
        }
        val json = intent.getStringExtra(EXTRA_CHANNELS_JSON)
        if (!json.isNullOrEmpty()) {
            channels = parseChannels(json)
            val start = intent.getIntExtra(EXTRA_START_INDEX, 0)
            // If parsing yields nothing, from bad JSON or entries without url, the code falls
            // through to the single-URL extras.
            if (channels.isNotEmpty()) { playChannel(start.coerceIn(0, channels.size - 1)); return }
        }
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // With no URL at all the activity closes.
        if (url.isNotEmpty()) playSingle(url, title) else finish()
    }

    /**
     * onStop releases both engines, so returning here restarts the current source from scratch; a
     * source that ended on the failure screen is not retried.
     */
    override fun onResume() {
        super.onResume()
        Immersive.apply(this)
        // Re-open the current source when no engine is alive.
        if (!isFinishing && !playbackFailed && player == null && software == null
            && currentPlayUrl.isNotEmpty()
        ) startPlayback(currentPlayUrl)
    }

    /**
     * Builds an ExoPlayer with the app's renderers and media-source factories, a track selector
     * that prefers the device language for audio, and buffer sizes chosen by content type and
     * memory.
     */
    private fun createPlayer(): ExoPlayer {
        val selector = DefaultTrackSelector(this).apply {
            setParameters(
                buildUponParameters().setPreferredAudioLanguage(Locale.getDefault().language).build()
            )
        }
        val lowRam = isLowRamDevice()
        // vod and lowRam select one of four profiles given as min buffer, max buffer, start buffer
        // and rebuffer in ms; e.g. live on a normal device gets 25 000 / 90 000 / 1 000 / 5 000,
        // VOD on a low-RAM device 15 000 / 60 000 / 1 500 / 3 000.
        val vod = intentIsVod()
        // Deeper buffer for VOD, while low-RAM devices keep the footprint down.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                if (vod && lowRam) 15_000 else if (vod) 30_000 else if (lowRam) 12_000 else 25_000, // min
                if (vod && lowRam) 60_000 else if (vod) 120_000 else if (lowRam) 40_000 else 90_000, // max
                if (vod && lowRam) 1_500 else if (vod) 2_500 else if (lowRam) 800 else 1_000,        // start
                if (vod && lowRam) 3_000 else if (!vod && lowRam) 3_500 else 5_000                   // re-buffer
            )
            .build()
        // The player has no view or listener yet; attachPlayer wires both.
        return ExoPlayer.Builder(this)
            .setRenderersFactory(PlayerSupport.renderersFactory(this))
            .setMediaSourceFactory(PlayerSupport.mediaSourceFactory(this))
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .build()
    }

    /** Keep the controls + info bar inside the screen's rounded-corner / camera-cutout safe area. */
    private fun installSafeAreaInsets() {
        // Reads system-bar and cutout insets even while the bars are hidden, so the padding stays
        // the same when immersive mode shows or hides the bars.
        ViewCompat.setOnApplyWindowInsetsListener(playerRoot) { _, insets ->
            val b = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            )
            applySafeAreaInsets(b.left, b.top, b.right, b.bottom)
            // The insets are returned unconsumed, so child views still receive them.
            insets
        }
        // Forces an initial pass so the padding is in place before any later inset change.
        ViewCompat.requestApplyInsets(playerRoot)
    }

    /** Pad the controls column (all edges) + info bar (start/end/bottom) so nothing sits under a cutout. */
    internal fun applySafeAreaInsets(left: Int, top: Int, right: Int, bottom: Int) {
        // Padding on controlsRoot is replaced outright by the insets, while the info bar adds them
        // to its captured padding, e.g. a start padding of 16 px plus a 40 px cutout gives 56 px.
        controlsRoot.setPadding(left, top, right, bottom)
        if (infoPadStart0 < 0) {
            infoPadStart0 = infoBar.paddingStart; infoPadTop0 = infoBar.paddingTop
            infoPadEnd0 = infoBar.paddingEnd; infoPadBottom0 = infoBar.paddingBottom
        }
        infoBar.setPaddingRelative(infoPadStart0 + left, infoPadTop0, infoPadEnd0 + right, infoPadBottom0 + bottom)
    }

    /** Movies/series get the generous buffer; live keeps it modest. */
    internal fun intentIsVod(): Boolean = when (intent.getStringExtra(EXTRA_HISTORY_TYPE)) {
        "vod", "series" -> true
        "live" -> false
        else -> !intent.hasExtra(EXTRA_CHANNELS_JSON) // fallback: no channel list == on-demand
    }

    /**
     * Binds the view and the shared listener; used for the first player, for rebuilds and for the
     * player created in startExoPlayback.
     */
    private fun attachPlayer(exo: ExoPlayer) {
        playerView.player = exo
        playerListener?.let { exo.addListener(it) }
    }

    /** Replace the player with a fresh one and play the current variant again. */
    private fun rebuildPlayer() {
        // If a fresh player cannot be built it returns with player null, and queued retry
        // runnables then skip themselves because they check player.
        if (isFinishing) return
        releasePlayer()
        val fresh = runCatching { createPlayer() }.getOrNull() ?: return
        player = fresh
        attachPlayer(fresh)
        playVariant()
    }

    // ----- Single URL -----

    private fun playSingle(url: String, title: String) {
        // Only vod or series with an id load a resume position; a missing history type is treated
        // as live.
        armResume(intent.getStringExtra(EXTRA_HISTORY_TYPE) ?: "live", intent.getStringExtra(EXTRA_HISTORY_ID))
        // setupSessionUi runs before startPlayback because startSoftwarePlayback passes
        // !sessionLive to setVodContent.
        setupSessionUi()
        startPlayback(url)
        if (title.isNotEmpty()) showNowPlaying(title)
        updateInfoForSingle(title, intent.getStringExtra(EXTRA_HISTORY_IMAGE))
        recordHistory(intent.getStringExtra(EXTRA_HISTORY_TYPE), title, url,
            intent.getStringExtra(EXTRA_HISTORY_IMAGE), intent.getStringExtra(EXTRA_HISTORY_ID))
    }

    // ----- Channel list (live) -----

    private fun playChannel(index: Int) {
        // Out-of-range indexes are ignored, so callers can pass unchecked values.
        if (index < 0 || index >= channels.size) return
        channelIndex = index
        val ch = channels[index]
        val type = intent.getStringExtra(EXTRA_HISTORY_TYPE) ?: "live"
        // Each channel arms its own resume record keyed by the channel id.
        armResume(type, ch.id)
        setupSessionUi()
        startPlayback(ch.url)
        // Shows the 1-based number with the name, e.g. index 0 becomes "1. Name".
        showNowPlaying("${index + 1}. ${ch.name}")
        updateInfoForChannel(index, ch)
        // Live channels flash the info bar for 3 s unless the overlay is already shown.
        if (sessionLive) flashInfoBar()
        recordHistory(type, ch.name, ch.url, ch.image, ch.id)
    }

    // ----- Playback core (engine policy) -----

    private fun startPlayback(url: String) {
        // Every counter, watchdog, pending retry and seek from the previous source is cleared
        // first, so nothing queued for it can act on the new URL.
        currentPlayUrl = url
        playbackFailed = false
        resetSeekState(); stallReloadUsed = false; freezeRestartUsed = false
        softwareRetries = 0
        // Clearing softwareFormsBase makes the next startSoftwarePlayback rebuild the form list,
        // even for a URL played before.
        softwareFormsBase = ""; softwareFormIndex = 0; softwareFormFailures = 0
        lastBufferingNoteMs = -1L
        softwarePaused = false
        disarmStallWatchdog(); disarmSoftwareStartWatchdog(); stopFreezeSampler()
        retryRunnable?.let { uiHandler.removeCallbacks(it) }; retryRunnable = null
        engineSwitchUsed = false; disarmFirstFrameWatchdog()

        val pref = enginePref
        // A remembered hint for this URL overrides the policy's first engine.
        if (StreamHint.goodVariant(url) != null) {
            if (StreamHint.prefersSoftware(url) && EnginePolicy.first(pref) != Engine.SOFTWARE) {
                startSoftwarePlayback(Engine.SOFTWARE); return
            } else if (!StreamHint.prefersSoftware(url) && EnginePolicy.first(pref) == Engine.SOFTWARE) {
                startExoPlayback(); return
            }
        }
        // The Engine value is handed to SoftwarePlayers.create, and a different value from last
        // time recreates the controller.
        when (val first = EnginePolicy.first(pref)) {
            // Android/Software both run the app-owned software engine.
            Engine.ANDROID, Engine.SOFTWARE -> startSoftwarePlayback(first)
            Engine.EXO -> startExoPlayback()
        }
    }

    /** Engage the app-owned ExoPlayer pipeline for the current URL. */
    private fun startExoPlayback() {
        // Stops the software engine without releasing it, so a later return to software can reuse
        // the controller.
        stopSoftware()
        // Armed first, so a missing first frame within 8 s still triggers the switch; it only arms
        // when enginePref is 3.
        armFirstFrameWatchdog()
        if (player == null) {
            player = runCatching { createPlayer() }.getOrNull()
            // If creation fails, the failure screen is shown and the method returns from inside
            // the elvis.
            attachPlayer(player ?: run { showPlayFailed(0); return })
        }
        playerView.visibility = View.VISIBLE
        // The variant list is recomputed on every ExoPlayer start and playback begins at index 0.
        variants = StreamVariants.variantsFor(currentPlayUrl)
        variantIndex = 0
        // A remembered good variant is tried first by starting at its index; index 0 is already
        // the default, hence only i > 0 changes it.
        StreamHint.goodVariant(currentPlayUrl)?.let { hint ->
            val i = variants.indexOfFirst { it.url == hint }
            if (i > 0) variantIndex = i
        }
        // Fresh ladders for this source.
        variantRetries = 0; decoderRetries = 0
        applySpeed()
        playVariant()
    }

    /**
     * The software engine failed. While [SoftwareRescue] allows it, retry after
     * a delay (moving to the next URL form when told to), then ExoPlayer gets
     * one shot, and only then the error screen.
     */
    private fun handleSoftwareFailure() {
        if (isFinishing) return
        if (usingSoftware) {
            // Each call adds one failure on the current form; SoftwareRescue decides from form
            // index, failure count and form count whether to retry the form, move to the next one
            // or give up.
            softwareFormFailures++
            val step = SoftwareRescue.nextStep(softwareFormIndex, softwareFormFailures, softwareForms.size)
            if (step != SoftwareRescue.Step.GIVE_UP) {
                // Moving to a new form resets its failure count.
                if (step == SoftwareRescue.Step.NEXT_FORM) { softwareFormIndex++; softwareFormFailures = 0 }
                softwareRetries++
                disarmSoftwareStartWatchdog()
                stopFreezeSampler()
                // Shows the attempt number, e.g. after the first retry softwareRetries is 1 and
                // the text shows attempt 2.
                showLoading(getString(R.string.connecting_retry, softwareRetries + 1))
                retryRunnable?.let { uiHandler.removeCallbacks(it) }
                val run = Runnable {
                    // The runnable checks usingSoftware again, since the engine may have changed
                    // before it runs.
                    if (!isFinishing && usingSoftware) startSoftwarePlayback(softwareEngine)
                }
                // A form change retries after 800 ms; a same-form retry waits StreamRetry's
                // backoff for the retry count.
                uiHandler.postDelayed(run,
                    if (step == SoftwareRescue.Step.NEXT_FORM) 800L
                    else StreamRetry.delayMs(softwareRetries))
                retryRunnable = run
                return
            }
        }
        // Ladder exhausted on the software engine → one ExoPlayer shot before the
        // error screen.
        if (usingSoftware && !engineSwitchUsed) {
            // Marking the switch as used means that if ExoPlayer then fails too, onStreamError
            // skips its own switch back and ends on the failure screen.
            engineSwitchUsed = true
            startExoPlayback(); return
        }
        // Reached when ExoPlayer was already tried, or when this runs while the software path is
        // not active.
        showPlayFailed(0)
    }

    /** Records a software-engine buffering report below 100%. */
    internal fun noteSoftwareBuffering(percent: Float) {
        // Reports of exactly 100% do not refresh the timestamp.
        if (percent < 100f) lastBufferingNoteMs = SystemClock.uptimeMillis()
    }

    /** Did the software engine report <100% buffering in the last 10 s? */
    internal fun softwareRecentlyBuffering(): Boolean {
        val t = lastBufferingNoteMs
        // t > 0 excludes the -1 reset value; e.g. a report at uptime 50 000 counts as recent until
        // 60 000.
        return t > 0 && SystemClock.uptimeMillis() - t < 10_000L
    }

    // ----- Robustness: retry ladder + stall watchdog -----

    /** VOD gets a looser stall threshold. */
    internal fun stallWatchdogDelayMs(): Long = if (intentIsVod()) 45_000L else 30_000L

    /** The software engine's first attempt uses a generous window; retries
     *  fail fast so the ladder advances in bounded time. */
    internal fun softwareStartWatchdogDelayMs(retriesSoFar: Int): Long =
        if (retriesSoFar == 0) 25_000L else 12_000L

    /**
     * After the delay, if ExoPlayer is still buffering, the first stall reloads the same variant
     * and arms again, the second hands over to the software engine once, and a later one stops the
     * player and shows the failure screen.
     */
    private fun armStallWatchdog() {
        disarmStallWatchdog()
        val run = Runnable {
            // Does nothing once the software path is active; that path has its own watchdogs.
            if (isFinishing || usingSoftware) return@Runnable
            val exo = player ?: return@Runnable
            val buffering = exo.playbackState == Player.STATE_BUFFERING
            if (!buffering) return@Runnable
            // The reload is followed by an explicit arm so the next stall on this source is
            // checked again.
            if (!stallReloadUsed) { stallReloadUsed = true; showLoading(getString(R.string.connecting)); playVariant(); armStallWatchdog() }
            else if (!engineSwitchUsed) { switchToSoftwarePlayer() }
            else { exo.stop(); showPlayFailed(0) }
        }
        uiHandler.postDelayed(run, stallWatchdogDelayMs())
        stallWatchdog = run
    }

    private fun disarmStallWatchdog() { stallWatchdog?.let { uiHandler.removeCallbacks(it) }; stallWatchdog = null }

    /** If the software engine is still not playing when the window runs out,
     *  treat it like a failure so the ladder moves on. */
    private fun armSoftwareStartWatchdog() {
        // The delay is 25 s on the first try and 12 s on retries, taken from the current
        // softwareRetries.
        disarmSoftwareStartWatchdog()
        val run = Runnable {
            // Does nothing once onPlaying has fired.
            if (isFinishing || !usingSoftware || softwarePlaying) return@Runnable
            handleSoftwareFailure() // rotate a form / fall back
        }
        uiHandler.postDelayed(run, softwareStartWatchdogDelayMs(softwareRetries))
        softwareStartWatchdog = run
    }

    private fun disarmSoftwareStartWatchdog() { softwareStartWatchdog?.let { uiHandler.removeCallbacks(it) }; softwareStartWatchdog = null }

    /**
     * A stalled software player looks like a frozen image, so: every 5 s sample
     * the position; if it has not advanced for 3 consecutive samples, restart
     * the media once, and if that fails or it freezes again, hand over to the
     * failure ladder. Paused playback is not counted.
     */
    private fun startFreezeSampler() {
        // Starting again resets the baseline, so a new session counts from its own first sample.
        stopFreezeSampler()
        lastSoftwarePos = -1L; frozenTicks = 0
        // A self-reposting runnable; it stops when the activity finishes, the software path ends
        // or playback is no longer marked playing.
        val run = object : Runnable {
            override fun run() {
                if (isFinishing || !usingSoftware || !softwarePlaying) return
                if (!softwarePaused) {
                    // A position read that throws counts as 0, which looks frozen against any
                    // earlier positive position.
                    val pos = try { software?.position() ?: 0L } catch (e: Exception) { 0L }
                    // Buffering isn't a freeze — don't tick while the engine recently reported buffering.
                    if (softwareRecentlyBuffering()) {
                        frozenTicks = 0
                        if (pos > lastSoftwarePos) lastSoftwarePos = pos
                    } else if (lastSoftwarePos < 0) {
                        // The first sample after a reset only records the baseline.
                        lastSoftwarePos = pos
                    } else if (pos > lastSoftwarePos + 500) {
                        // Progress must exceed 500 ms per 5 s sample, e.g. 10 000 to 10 400 still
                        // counts as frozen; only samples with a positive baseline are counted.
                        lastSoftwarePos = pos; frozenTicks = 0
                    } else if (lastSoftwarePos > 0) {
                        // Position frozen while playing: after 3 samples restart the
                        // stream once; a second freeze goes to the failure ladder.
                        frozenTicks++
                        if (frozenTicks >= 3) {
                            // Three frozen samples span about 15 s; the counters are reset before
                            // acting so any restart begins a new observation.
                            frozenTicks = 0; lastSoftwarePos = -1L
                            if (!freezeRestartUsed) {
                                freezeRestartUsed = true
                                showLoading(getString(R.string.connecting))
                                try {
                                    // Replays currentPlayUrl and returns without reposting; the
                                    // next onPlaying callback starts a new sampler.
                                    software?.play(currentPlayUrl)
                                } catch (e: Exception) {
                                    // A restart that throws goes straight to the failure ladder.
                                    handleSoftwareFailure()
                                }
                                return
                            }
                            // A second freeze stops sampling and lets the failure ladder retry or
                            // switch engines.
                            stopFreezeSampler(); handleSoftwareFailure(); return
                        }
                    }
                }
                // Reposts only when none of the branches above returned.
                uiHandler.postDelayed(this, 5_000L)
            }
        }
        // First sample after 5 s.
        uiHandler.postDelayed(run, 5_000L)
        freezeSampler = run
    }

    private fun stopFreezeSampler() {
        freezeSampler?.let { uiHandler.removeCallbacks(it) }
        freezeSampler = null
    }

    /**
     * Releases ExoPlayer entirely, then reuses or creates the software controller; if creation
     * fails the failure screen is shown.
     */
    private fun startSoftwarePlayback(engine: Engine) {
        releasePlayer()
        softwareEngine = engine
        // A controller built for a different Engine is released so the new one matches the
        // requested engine.
        if (software != null && softwareControllerEngine != engine) releaseSoftware()
        val controller = software ?: try {
            SoftwarePlayers.create(this, playerRoot, softwareCallback, engine).also {
                software = it
                softwareControllerEngine = engine
            }
        } catch (_: Throwable) { null }
        if (controller == null) {
            showPlayFailed(0)
            return
        }
        // Flags are set before play() so callbacks arriving during it see the software path as
        // active.
        usingSoftware = true
        softwarePlaying = false
        playerView.visibility = View.GONE
        applySoftwareAspect()
        applySpeed()
        showLoading(getString(R.string.connecting))
        // Armed before play so a connection that never reports onPlaying still moves the ladder
        // on.
        armSoftwareStartWatchdog()
        // The ordered forms are rebuilt only for a new URL; retries for the same URL keep the list
        // and the current index.
        if (softwareFormsBase != currentPlayUrl) {
            softwareForms = SoftwareRescue.orderedForms(currentPlayUrl, StreamHint.goodVariant(currentPlayUrl))
            softwareFormsBase = currentPlayUrl
            softwareFormIndex = 0
            softwareFormFailures = 0
        }
        // Live channel sessions pass false; single streams and non-live lists pass true.
        controller.setVodContent(!sessionLive)
        // Falls back to the raw URL if the index has run past the form list.
        controller.play(softwareForms.getOrNull(softwareFormIndex) ?: currentPlayUrl)
    }

    /**
     * Stops playback but keeps the controller for reuse; returns at once when the software path
     * was not active.
     */
    private fun stopSoftware() {
        if (!usingSoftware) return
        usingSoftware = false
        softwarePlaying = false
        disarmSoftwareStartWatchdog()
        stopFreezeSampler()
        try {
            software?.stop()
        } catch (_: Exception) {
        }
    }

    /**
     * Releases the controller and forgets its engine so the next software start creates a new one;
     * used by onStop and on engine changes.
     */
    private fun releaseSoftware() {
        usingSoftware = false
        disarmSoftwareStartWatchdog()
        stopFreezeSampler()
        try {
            software?.release()
        } catch (_: Exception) {
        }
        software = null
        softwareControllerEngine = null
    }

    private fun applySoftwareAspect() {
        applySoftwareZoom()
        software?.setFitMode(ScreenModes.softwareFit(AppPrefs.displayMode))
    }

    /** Zoom profile for the active software view; no-op for media3. */
    private fun applySoftwareZoom() {
        // Only a software view held in a FrameLayout is resized; otherwise nothing changes.
        val view = software?.videoView() ?: return
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        val rw = playerRoot.width
        val rh = playerRoot.height
        // Display mode 3 scales the video view by the configured zoom percentage.
        if (AppPrefs.displayMode == AppPrefs.MODE_ZOOM && rw > 0 && rh > 0) {
            // e.g. zoomLevelPercent 125 on a 1920x1080 root gives a 2400x1350 view, centred so the
            // root crops the edges.
            val f = AppPrefs.zoomLevelPercent / 100f
            lp.width = (rw * f).toInt()
            lp.height = (rh * f).toInt()
            lp.gravity = Gravity.CENTER
        } else {
            // Any other mode, or a root not yet laid out, fills the parent.
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
        }
        view.layoutParams = lp
    }

    /** Apply the current playback speed to whichever engine is active. */
    private fun applySpeed() {
        // A failing ExoPlayer speed change is ignored.
        try {
            player?.setPlaybackSpeed(playbackSpeed)
        } catch (_: Exception) {
        }
        software?.setSpeed(playbackSpeed)
    }

    /** With engine preference 3, switches to the software player if the watchdog is still armed after 8s. */
    private fun armFirstFrameWatchdog() {
        // Only enginePref 3 uses this watchdog; for other values it is just disarmed.
        disarmFirstFrameWatchdog()
        if (enginePref != 3) return
        // Fires after 8 s unless onRenderedFirstFrame or startPlayback disarmed it; it does
        // nothing if software is already active, the player is gone or the switch was used.
        val watchdog = Runnable {
            if (isFinishing || usingSoftware) return@Runnable
            if (player == null) return@Runnable
            if (!engineSwitchUsed) switchToSoftwarePlayer()
        }
        uiHandler.postDelayed(watchdog, 8_000L)
        firstFrameWatchdog = watchdog
    }

    private fun disarmFirstFrameWatchdog() {
        firstFrameWatchdog?.let { uiHandler.removeCallbacks(it) }
        firstFrameWatchdog = null
    }

    /**
     * One-shot media3→software switch fired only by the first-frame watchdog.
     */
    private fun switchToSoftwarePlayer() {
        // Marks the switch as used and stores a hint with the software flag for this URL, which
        // startPlayback reads through StreamHint.prefersSoftware on the next start.
        engineSwitchUsed = true
        disarmFirstFrameWatchdog()
        StreamHint.put(currentPlayUrl, currentPlayUrl, true)
        // Always Engine.SOFTWARE, even when the policy had chosen ANDROID.
        startSoftwarePlayback(Engine.SOFTWARE)
    }

    /** Set up the "continue watching" record for this MOVIE/EPISODE: captures the saved position to
     * seek to once playback starts, and a periodic saver. No-op for live. */
    private fun armResume(type: String, id: String?) {
        resumeType = type
        resumeId = id
        resumeApplied = false
        // Only vod or series with an id have a saved position; everything else gets 0, which
        // tryApplyResume ignores.
        pendingResumeMs = if ((type == "vod" || type == "series") && id != null) {
            UserDataStore.positionOf(this, type, id)
        } else 0L
        // Restarts the saver, which removes any earlier one first.
        startResumeSaver()
    }

    /** Seek to the saved position once the player can actually seek, then resume normally. */
    private fun tryApplyResume() {
        // Positions up to 10 s are not restored, e.g. 8 000 ms is ignored while 95 000 ms seeks
        // once.
        if (resumeApplied || pendingResumeMs <= 10_000L) return
        // Marked applied before seeking, so a seek that throws is not tried again.
        resumeApplied = true
        val target = pendingResumeMs
        pendingResumeMs = 0L
        try {
            if (usingSoftware) software?.seekTo(target) else player?.seekTo(target)
        } catch (_: Exception) {
        }
    }

    /** Periodically persist the playback position (~every 10s) for continue-watching. */
    private fun startResumeSaver() {
        resumeSaver?.let { uiHandler.removeCallbacks(it) }
        // Live sessions get no saver.
        if (resumeType != "vod" && resumeType != "series") {
            resumeSaver = null
            return
        }
        val saver = object : Runnable {
            override fun run() {
                if (isFinishing) return
                saveResumePosition()
                // Reposts every 10 s until the activity finishes.
                uiHandler.postDelayed(this, 10_000L)
            }
        }
        uiHandler.postDelayed(saver, 10_000L)
        resumeSaver = saver
    }

    private fun saveResumePosition() {
        val type = resumeType ?: return
        val id = resumeId ?: return
        if (type != "vod" && type != "series") return
        val pos = try {
            // A missing engine or a throwing read counts as position 0, which is never saved.
            if (usingSoftware) software?.position() ?: 0L else player?.currentPosition ?: 0L
        } catch (_: Exception) {
            0L
        }
        val dur = try {
            if (usingSoftware) software?.length() ?: -1L else player?.duration ?: -1L
        } catch (_: Exception) { -1L }
        when {
            // Within 15 s of the end the entry is cleared as finished, e.g. duration 3 600 000
            // with position 3 590 000; otherwise positions over 10 s are saved. ExoPlayer reports
            // an unknown duration as C.TIME_UNSET, a negative value, which skips the finished
            // check.
            dur > 0 && pos >= dur - 15_000 -> UserDataStore.clearPosition(this, type, id) // finished
            pos > 10_000L -> UserDataStore.savePosition(this, type, id, pos)
        }
    }

    /**
     * Connects the overlay buttons, the channel panel list and search, and the VOD seek bar; most
     * handlers end with pokeControls to restart the 2 s auto-hide.
     */
    private fun wireControlButtons() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnLanguageTop).setOnClickListener {
            showLanguageMenu(); pokeControls()
        }
        // List and search open the same panel; search also focuses the filter field and asks for
        // the keyboard.
        btnList.setOnClickListener { openChannelPanel(focusSearch = false) }
        btnSearch.setOnClickListener { openChannelPanel(focusSearch = true) }
        btnFav.setOnClickListener { toggleCurrentFavourite() }
        findViewById<ImageButton>(R.id.btnLock).setOnClickListener { lockControls() }
        btnFit.setOnClickListener { showScreenModeMenu() }
        btnUnlock.setOnClickListener { unlockControls() }

        btnCenterPlay.setOnClickListener { togglePlayPause(); pokeControls() }
        btnCenterPrev.setOnClickListener { zap(-1) }
        btnCenterNext.setOnClickListener { zap(+1) }
        btnCenterRew.setOnClickListener { seekBy(-10_000L); pokeControls() }
        btnCenterFf.setOnClickListener { seekBy(+10_000L); pokeControls() }

        findViewById<TextView>(R.id.btnPanelClose).setOnClickListener { closeChannelPanel() }
        // Positions refer to the filtered entries; entry.index maps back to the full channel list.
        lvChannels.setOnItemClickListener { _, _, position, _ ->
            val entry = panelAdapter.entries.getOrNull(position) ?: return@setOnItemClickListener
            closeChannelPanel()
            playChannel(entry.index)
            showControls()
        }
        etPanelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filters as the text changes, only while the panel is open.
            override fun afterTextChanged(s: Editable?) { if (panelOpen) panelAdapter.refresh() }
        })

        seekVod.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // The bar works in seconds (updateSeekUi sets max from duration / 1000), so
                // progress is multiplied by 1000 for the time text.
                if (fromUser) tvSeekPos.text = fmtTime(progress * 1000L)
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {
                // Stops auto-hide while dragging.
                userSeeking = true; uiHandler.removeCallbacks(hideControlsRunnable)
            }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                userSeeking = false
                // The release point is converted to ms and goes through the VOD rate limiter.
                requestSeek((sb?.progress ?: 0) * 1000L)
                pokeControls()
            }
        })

        // Remote (D-pad) scrubbing of the VOD seekbar: left/right step it, OK/centre seeks there once,
        // Back cancels. Up/Down are left alone so normal focus traversal still moves off the bar.
        seekVod.setOnKeyListener { _, keyCode, event ->
            if (sessionLive || event.action != KeyEvent.ACTION_DOWN) return@setOnKeyListener false
            when (keyCode) {
                KeyEvent.KEYCODE_DPAD_LEFT, KeyEvent.KEYCODE_DPAD_RIGHT -> {
                    val dur = currentDurationMs()
                    // An unknown duration leaves the key to default handling.
                    if (dur <= 0) return@setOnKeyListener false
                    // The first arrow press anchors the scrub at the current playback position and
                    // stops updateSeekUi from moving the thumb.
                    if (!remoteScrubbing) {
                        remoteScrubbing = true
                        userSeeking = true
                        scrubTargetMs = currentPositionMs()
                        seekVod.max = (dur / 1000).toInt()
                    }
                    val step = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) remoteScrubStepMs else -remoteScrubStepMs
                    // e.g. three right presses from 40 s reach 70 s; the target is clamped to
                    // 0..duration.
                    scrubTargetMs = (scrubTargetMs + step).coerceIn(0L, dur)
                    seekVod.progress = (scrubTargetMs / 1000).toInt()
                    tvSeekPos.text = fmtTime(scrubTargetMs)
                    pokeControls()
                    // Arrows are consumed so the seek bar's own key stepping does not also move
                    // the thumb.
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    if (!remoteScrubbing) return@setOnKeyListener false
                    val target = scrubTargetMs
                    remoteScrubbing = false
                    userSeeking = false
                    // One seek is issued for the whole scrub.
                    requestSeek(target)
                    pokeControls()
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    if (!remoteScrubbing) return@setOnKeyListener false
                    // BACK ends the scrub without seeking and is consumed, so it does not close
                    // the activity.
                    cancelRemoteScrub()
                    true
                }
                else -> false
            }
        }
    }

    private fun controlsVisible(): Boolean = controlsShown

    /**
     * Shows the overlay and info bar, animating only on the change from hidden; when already shown
     * it just resets alpha, translation and timers.
     */
    private fun showControls() {
        if (controlsLocked) return
        val firstShow = !controlsShown
        controlsShown = true

        // Running fades from hideControls are cancelled first; their end actions also check
        // controlsShown.
        controlsRoot.animate().cancel()
        infoBar.animate().cancel()
        controlsRoot.visibility = View.VISIBLE
        infoBar.visibility = View.VISIBLE

        if (firstShow) {
            val dp = resources.displayMetrics.density
            controlsRoot.alpha = 0f
            infoBar.alpha = 0f
            // The info bar slides up 12 dp, e.g. 33 px at density 2.75.
            infoBar.translationY = 12f * dp
            controlsRoot.animate().alpha(1f).setDuration(180).start()
            infoBar.animate().alpha(1f).translationY(0f).setDuration(180).start()
        } else {
            controlsRoot.alpha = 1f
            infoBar.alpha = 1f
            infoBar.translationY = 0f
        }

        Immersive.show(this)

        // Controls override the info-bar auto-hide.
        uiHandler.removeCallbacks(hideInfoRunnable)
        pokeControls()
        updatePlayIcon()
        updateSeekUi()
        // Drive the timeline now that controls are visible.
        uiHandler.removeCallbacks(progressTick)
        // Starts the 500 ms timeline loop; the callback is removed first so only one loop runs.
        uiHandler.post(progressTick)
    }

    /**
     * Restarts the 2 s auto-hide; while the channel panel is open none is scheduled, so the
     * overlay stays until the panel closes.
     */
    private fun pokeControls() {
        uiHandler.removeCallbacks(hideControlsRunnable)
        if (!panelOpen) uiHandler.postDelayed(hideControlsRunnable, 2000)
    }

    private fun hideControls() {
        // Never drop the overlay while the user is seeking.
        uiHandler.removeCallbacks(hideControlsRunnable)
        if (userSeeking) { pokeControls(); return }
        // Cleared before the fades, so a showControls during the 160 ms fade stops their end
        // actions from hiding the views.
        controlsShown = false
        controlsRoot.animate().cancel()
        infoBar.animate().cancel()
        controlsRoot.animate().alpha(0f).setDuration(160)
            .withEndAction { if (!controlsShown) { controlsRoot.visibility = View.GONE; controlsRoot.alpha = 1f } }
            .start()
        infoBar.animate().alpha(0f).setDuration(160)
            .withEndAction { if (!controlsShown) { infoBar.visibility = View.GONE; infoBar.alpha = 1f } }
            .start()
        // Leaving the overlay hidden should still guarantee immersive mode.
        Immersive.apply(this)
    }

    private fun toggleControls() {
        if (controlsLocked) return
        if (controlsVisible()) hideControls() else showControls()
    }

    // Flashes the info bar briefly.
    // Skipped while the full overlay is shown or locked.
    private fun flashInfoBar() {
        if (controlsVisible() || controlsLocked) return
        infoBar.animate().cancel()
        infoBar.visibility = View.VISIBLE
        infoBar.alpha = 0f
        infoBar.animate().alpha(1f).setDuration(180).start()
        uiHandler.removeCallbacks(hideInfoRunnable)
        // Fades out after 3 s through hideInfoRunnable unless controls appear meanwhile.
        uiHandler.postDelayed(hideInfoRunnable, 3000)
    }

    // ---------------- Playback session UI ----------------

    // Live shows list/search/favorites and the EPG lines; VOD/Series gets the
    // rew/ff buttons and the seek row. Prev/next only with more than one channel.
    private fun setupSessionUi() {
        val type = intent.getStringExtra(EXTRA_HISTORY_TYPE) ?: "live"
        // A single URL tagged live is not a live session here because channels is empty; it gets
        // the VOD layout and rate-limited seeking.
        sessionLive = channels.isNotEmpty() && type == "live"
        val vod = !sessionLive
        btnCenterRew.visibility = if (vod) View.VISIBLE else View.GONE
        btnCenterFf.visibility = if (vod) View.VISIBLE else View.GONE
        val queued = channels.size > 1
        btnCenterPrev.visibility = if (queued) View.VISIBLE else View.GONE
        btnCenterNext.visibility = if (queued) View.VISIBLE else View.GONE
        btnList.visibility = if (sessionLive) View.VISIBLE else View.GONE
        btnSearch.visibility = if (sessionLive) View.VISIBLE else View.GONE
        btnFav.visibility = if (sessionLive) View.VISIBLE else View.GONE
        vodSeekRow.visibility = if (vod) View.VISIBLE else View.GONE
        tvLiveBadge.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvEpgNow.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvEpgNext.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvGroupLine.visibility = if (sessionLive) View.VISIBLE else View.GONE
        // Group names are only fetched for live sessions.
        if (sessionLive) loadCategoryNames()
    }

    private fun togglePlayPause() {
        // A deferred seek is dropped so it cannot jump after the play/pause change.
        cancelPendingSeek()
        if (usingSoftware) {
            software?.togglePause()
            // The software pause state is tracked by flipping this flag, not read back from the
            // controller.
            softwarePaused = !softwarePaused
        } else {
            val p = player ?: return
            // isPlaying is false while buffering, so a press during buffering calls play() rather
            // than pause().
            if (p.isPlaying) p.pause() else p.play()
        }
        updatePlayIcon()
    }

    private fun updatePlayIcon() {
        if (!::btnCenterPlay.isInitialized) return
        // ExoPlayer counts as playing while playWhenReady is set and it has not ended, so the
        // pause icon stays during buffering.
        val playing = if (usingSoftware) !softwarePaused
        else player?.let { it.playWhenReady && it.playbackState != Player.STATE_ENDED } ?: false
        btnCenterPlay.setImageResource(if (playing) R.drawable.ic_p_pause else R.drawable.ic_p_play)
    }

    /**
     * Live seeks go straight through. For VOD, a seek outside the window is issued at once and
     * opens a new window; a request inside it, or while one is queued, replaces the pending target
     * and reschedules the flush for the window's end. E.g. with seekWindowMs 1 000 and presses at
     * 0, 300 and 700 ms, the first is issued at once and the third at 1 000 ms, while the second
     * is dropped.
     */
    private fun requestSeek(targetMs: Long) {
        if (sessionLive) { issueSeek(targetMs); return }
        val now = SystemClock.uptimeMillis()
        if (pendingSeekTarget != null || now < seekBusyUntilMs) {
            // Inside the window: defer. The latest target wins.
            pendingSeekTarget = targetMs
            uiHandler.removeCallbacks(pendingSeekRunnable)
            uiHandler.postDelayed(pendingSeekRunnable,
                (seekBusyUntilMs - now).coerceAtLeast(0L))
        } else {
            issueSeek(targetMs)
        }
    }

    /**
     * Engine errors are swallowed; the window opens either way, and lastSeekTarget becomes the
     * base for relative seeks inside it.
     */
    private fun issueSeek(targetMs: Long) {
        try {
            if (usingSoftware) software?.seekTo(targetMs) else player?.seekTo(targetMs)
        } catch (e: Exception) { /* ignore */ }
        lastSeekTarget = targetMs
        seekBusyUntilMs = SystemClock.uptimeMillis() + seekWindowMs
    }

    private fun cancelPendingSeek() {
        pendingSeekTarget = null
        uiHandler.removeCallbacks(pendingSeekRunnable)
    }

    /**
     * Called by startPlayback so a new source starts with no window, no pending target and no
     * scrub.
     */
    private fun resetSeekState() {
        cancelPendingSeek()
        lastSeekTarget = null
        seekBusyUntilMs = 0L
        remoteScrubbing = false
        userSeeking = false
    }

    /**
     * Position from whichever engine is active; 0 when there is none.
     */
    private fun currentPositionMs(): Long =
        if (usingSoftware) software?.position() ?: 0L else player?.currentPosition ?: 0L

    /**
     * -1 without an engine; ExoPlayer may also report a negative unset value, which callers treat
     * as unknown.
     */
    private fun currentDurationMs(): Long =
        if (usingSoftware) software?.length() ?: -1L else player?.duration ?: -1L

    // Ends a remote scrub and hands the timeline back to playback.
    private fun cancelRemoteScrub() {
        remoteScrubbing = false
        userSeeking = false
        updateSeekUi()
    }

    // Relative seek: anchored on the pending target, or on the last target while
    // a seek is still in its window, otherwise on the current position.
    private fun seekBy(deltaMs: Long) {
        val now = SystemClock.uptimeMillis()
        // e.g. two quick +10 s presses from 60 s: the first issues 70 s, the second anchors on
        // lastSeekTarget 70 s and queues 80 s, instead of using a position the engine has not
        // reached yet.
        val base = pendingSeekTarget
            ?: (if (now < seekBusyUntilMs) lastSeekTarget else null)
            ?: (if (usingSoftware) software?.position() else player?.currentPosition)
            ?: return
        val dur = currentDurationMs()
        // Clamped at 0 and, when the duration is known, at the end.
        var target = (base + deltaMs).coerceAtLeast(0)
        if (dur > 0) target = target.coerceAtMost(dur)
        requestSeek(target)
    }

    /**
     * Stops itself once the controls are hidden; showControls starts it again.
     */
    private fun tickProgress() {
        if (!controlsVisible()) return
        updateSeekUi()
        uiHandler.postDelayed(progressTick, 500)
    }

    private fun updateSeekUi() {
        // Live sessions have no seek row; the init check covers calls before onCreate binds the
        // views.
        if (sessionLive || !::seekVod.isInitialized) return
        val dur: Long
        val pos: Long
        if (usingSoftware) {
            dur = software?.length() ?: -1L
            pos = software?.position() ?: 0L
        } else {
            dur = player?.duration ?: -1L
            pos = player?.currentPosition ?: 0L
        }
        if (dur > 0) {
            // The bar uses whole seconds, e.g. a duration of 5 400 500 ms gives max 5400.
            val total = (dur / 1000L).toInt()
            seekVod.max = total
            // While the user drags or scrubs, the thumb and position text are left to them.
            if (!userSeeking) seekVod.progress = (pos / 1000L).toInt().coerceIn(0, total)
            tvSeekDur.text = fmtTime(dur)
        }
        if (!userSeeking) tvSeekPos.text = fmtTime(pos)
    }

    /**
     * Formats as H:MM:SS from one hour up and MM:SS below, e.g. 3 725 000 ms gives 1:02:05 and 65
     * 000 gives 01:05; negatives show 00:00.
     */
    private fun fmtTime(ms: Long): String {
        val s = (ms / 1000).coerceAtLeast(0L)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%02d:%02d", m, sec)
    }

    /**
     * Uses the loaded category name; before names arrive, a raw id containing letters is shown as
     * is, and a purely numeric id shows no group.
     */
    private fun groupNameFor(ch: PlayChannel): String? {
        val cid = ch.categoryId.orEmpty()
        if (cid.isEmpty()) return null
        return categoryNames[cid]
            ?: if (cid.any { it.isLetter() }) cid else null
    }

    private fun updateInfoForChannel(index: Int, ch: PlayChannel) {
        tvChannelTitle.text = ch.name
        val grp = groupNameFor(ch)
        // e.g. index 4 in group News shows "5 • Group : News"; without a group just "5".
        tvGroupLine.text = if (grp != null) "${index + 1} • Group : $grp" else "${index + 1}"
        if (!ch.image.isNullOrEmpty()) {
            imgLogo.load(ch.image)
        } else {
            imgLogo.setImageResource(R.drawable.ic_placeholder)
        }
        // Reset quality readout on new channel
        lastVideoW = 0; lastVideoH = 0
        updateLiveBadge()
        updateFavButton()
        loadPlayerEpg(ch)
        // Refreshes the open panel so the highlight moves to the new channel.
        if (panelOpen) panelAdapter.refresh()
    }

    /** Title and logo only, for a single stream. */
    private fun updateInfoForSingle(title: String, image: String?) {
        tvChannelTitle.text = title
        if (!image.isNullOrEmpty()) {
            imgLogo.load(image)
        } else {
            imgLogo.setImageResource(R.drawable.ic_placeholder)
        }
    }

    /**
     * M3U playlists are marked loaded without a request, so raw ids stay in use; the view update
     * in the callback goes through runOnUiThread, whatever thread delivers the result.
     */
    private fun loadCategoryNames() {
        if (categoryNamesLoaded) return
        val pl = SessionStore.playlist(this) ?: return
        if (pl is Playlist.M3u) { categoryNamesLoaded = true; return }
        ContentRepository.categories(pl, "live") { cats, _ ->
            if (cats == null) return@categories
            // A null result returns before this line and leaves the flag false, so a later session
            // setup asks again.
            categoryNames = cats.associate { it.id to it.name }
            categoryNamesLoaded = true
            // Refresh the group line now that names are available
            val ch = channels.getOrNull(channelIndex) ?: return@categories
            if (sessionLive) runOnUiThread {
                val grp = groupNameFor(ch)
                tvGroupLine.text = if (grp != null) "${channelIndex + 1} • Group : $grp" else "${channelIndex + 1}"
            }
        }
    }

    /** Update live quality readout on the LIVE badge. */
    private fun updateLiveBadge() {
        // e.g. 1920x1080 shows "● LIVE | 1920x1080"; sizes are zeroed per channel, so the bare
        // label shows until a size arrives.
        if (!this::tvLiveBadge.isInitialized) return
        if (!sessionLive) return
        tvLiveBadge.text = if (lastVideoW > 0 && lastVideoH > 0)
            "● LIVE | ${lastVideoW}x${lastVideoH}"
        else
            "● LIVE"
    }

    /** Load both Now and Next titles for the channel. */
    private fun loadPlayerEpg(ch: PlayChannel) {
        // Both lines are reset first, so a channel without EPG never keeps the previous channel's
        // titles.
        tvEpgNow.text = getString(R.string.no_information)
        tvEpgNext.text = getString(R.string.no_information)
        if (!sessionLive) return
        val sid = ch.id.orEmpty(); if (sid.isEmpty()) return
        // Only Xtream playlists have an EPG source here; other playlist types keep the
        // no-information text.
        val pl = SessionStore.playlist(this) as? Playlist.Xtream ?: return
        val client = playerXtreamClient ?: XtreamClient(pl.host, pl.username, pl.password)
            .also { playerXtreamClient = it }
        // The token combines stream id and name; the callback compares it with playerEpgToken to
        // drop replies for an earlier channel.
        val token = "$sid|${ch.name}"
        playerEpgToken = token
        client.shortEpg(sid) { entries ->
            runOnUiThread {
                if (playerEpgToken != token) return@runOnUiThread
                // Entry times are compared in seconds; the current entry has start ≤ now < stop,
                // and next is the first entry in list order that starts after now.
                val now = System.currentTimeMillis() / 1000
                val cur = entries.firstOrNull { now >= it.start && now < it.stop }
                val next = entries.firstOrNull { it.start > now }
                if (cur != null) tvEpgNow.text = cur.title
                if (next != null) tvEpgNext.text = next.title
            }
        }
    }

    /**
     * Builds the ContentItem used for favourite lookups and keys; an empty id is passed as null.
     */
    private fun contentItemFor(ch: PlayChannel): ContentItem =
        ContentItem(name = ch.name, imageUrl = ch.image, categoryId = ch.categoryId,
            streamId = ch.id?.takeIf { it.isNotEmpty() }, playUrl = ch.url)

    private fun updateFavButton() {
        val ch = channels.getOrNull(channelIndex) ?: return
        val fav = UserDataStore.isFavourite(this, "live", contentItemFor(ch))
        // The button takes a different tint when the channel is a favourite.
        btnFav.imageTintList =
            ColorStateList.valueOf(if (fav) 0xFFFF5252.toInt() else 0xFFFFFFFF.toInt())
    }

    /**
     * Toggles in the store, then refreshes the button and any open panel so the star row stays in
     * step.
     */
    private fun toggleCurrentFavourite() {
        val ch = channels.getOrNull(channelIndex) ?: return
        UserDataStore.toggleFavourite(this, "live", contentItemFor(ch))
        updateFavButton()
        if (panelOpen) panelAdapter.refresh()
        pokeControls()
    }

    // ---- Lock ----

    private fun lockControls() {
        // Closes the panel and the overlay; afterwards dispatchKeyEvent and the touch interceptor
        // ignore input except unlock and volume.
        controlsLocked = true
        closeChannelPanel()
        hideControls()
        btnUnlock.visibility = View.VISIBLE
    }

    private fun unlockControls() {
        controlsLocked = false
        btnUnlock.visibility = View.GONE
        // Unlocking shows the controls right away so the user sees the state has changed.
        showControls()
    }

    // ---- Channel panel ----

    private fun openChannelPanel(focusSearch: Boolean) {
        // Live only; the hide timer is cancelled so the overlay stays while the user browses.
        if (!sessionLive) return
        panelOpen = true
        uiHandler.removeCallbacks(hideControlsRunnable)
        panelAdapter.refresh()
        channelPanel.visibility = View.VISIBLE
        // Scroll to the playing channel
        val pos = panelAdapter.positionOfChannel(channelIndex)
        // Nothing is selected if the search text filters out the playing channel.
        if (pos >= 0) lvChannels.setSelection(pos)
        if (focusSearch) {
            etPanelSearch.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(etPanelSearch, InputMethodManager.SHOW_IMPLICIT)
        } else {
            lvChannels.requestFocus()
        }
        pokeControls()
    }

    private fun closeChannelPanel() {
        // Returns early when already closed, so lockControls can call it unconditionally.
        if (!panelOpen) return
        panelOpen = false
        channelPanel.visibility = View.GONE
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(etPanelSearch.windowToken, 0)
        pokeControls()
    }

    // ---- Retry / failure ----

    private fun playVariant() {
        // Reloads ExoPlayer from scratch with the current variant: stop, clear items, set the URL
        // with its mime type, prepare and play. Does nothing without a player or when the index is
        // past the list.
        val exo = player ?: return
        val v = variants.getOrNull(variantIndex) ?: return
        showLoading(getString(R.string.connecting))
        exo.stop()
        exo.clearMediaItems()
        val item = MediaItem.Builder()
            .setUri(v.url)
            .setMimeType(v.mimeType)
            .build()
        exo.setMediaItem(item)
        exo.prepare()
        exo.playWhenReady = true
    }

    /**
     * Ladder order: decoder quick retry, decoder rebuild, same-variant retries up to
     * StreamRetry.sameVariantRetries(code), next variant after 500 ms, one switch to software,
     * then the failure screen with the code.
     */
    private fun onStreamError(error: PlaybackException) {
        if (player == null) return
        if (isFinishing) return

        val code = error.errorCode
        val maxSame = StreamRetry.sameVariantRetries(code)

        // Decoder errors: one short retry, then a player rebuild
        if (code in 4000..4999 && decoderRetries == 0) {
            // A first decoder error retries after 1.2 s; a second one rebuilds the player; any
            // later one falls through to the generic steps below.
            decoderRetries = 1
            showLoading(getString(R.string.connecting))
            scheduleRetry(1200L)
            return
        }
        if (code in 4000..4999 && decoderRetries == 1) {
            decoderRetries = 2
            showLoading(getString(R.string.connecting))
            scheduleRebuild()
            return
        }

        // Retry the same variant
        if (variantRetries < maxSame) {
            // The status shows the value after the increment plus one, e.g. the second retry shows
            // 3.
            variantRetries++
            showLoading(getString(R.string.connecting_retry, variantRetries + 1))
            scheduleRetry(StreamRetry.delayMs(variantRetries))
            return
        }

        // Next variant
        if (variantIndex + 1 < variants.size) {
            // Moving on resets both counters, so the new variant gets a full ladder.
            variantIndex++
            variantRetries = 0
            decoderRetries = 0
            showLoading(getString(R.string.connecting))
            scheduleRetry(500)
            return
        }

        // Last resort: switch to the software player
        if (!engineSwitchUsed) {
            switchToSoftwarePlayer()
            return
        }

        // The error code is shown with the failure text.
        showPlayFailed(code)
    }

    /** Re-create the player after a short delay. */
    private fun scheduleRebuild() {
        // Shares retryRunnable with scheduleRetry, so scheduling one cancels any other queued
        // attempt.
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        val r = Runnable { if (!isFinishing) rebuildPlayer() }
        uiHandler.postDelayed(r, 1000L)
        retryRunnable = r
    }

    /** Wait, then retry playback on the current player. */
    private fun scheduleRetry(delayMs: Long) {
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        // Skipped if the player was released in the meantime.
        val r = Runnable { if (player != null && !isFinishing) playVariant() }
        uiHandler.postDelayed(r, delayMs)
        retryRunnable = r
    }

    private fun showLoading(msg: String) {
        tvPlayerStatus.text = msg
        // The spinner is turned back on because showPlayFailed hides it.
        pbPlayer.visibility = View.VISIBLE
        loadingBox.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingBox.visibility = View.GONE
    }

    /** Keep the loading scrim visible but swap the spinner for a failure message. */
    private fun showPlayFailed(errorCode: Int) {
        // playbackFailed stops onResume from restarting; the scrim stays with the base text,
        // followed by the code in parentheses when it is non-zero.
        playbackFailed = true
        val base = getString(R.string.play_failed)
        tvPlayerStatus.text = if (errorCode != 0) "$base ($errorCode)" else base
        pbPlayer.visibility = View.GONE
        loadingBox.visibility = View.VISIBLE
    }

    /** Zap to the next (+1) / previous (-1) channel. */
    private fun zap(step: Int) {
        // Wraps around, e.g. with 5 channels, -1 from index 0 gives (0 - 1 + 5) % 5 = 4, and +1
        // from 4 gives 0.
        if (channels.isEmpty()) return
        val n = channels.size
        val next = (channelIndex + step + n) % n
        playChannel(next)
    }

    /**
     * Reads the array written by intentChannels; non-object entries and entries with an empty url
     * are skipped, empty optional strings become null, and malformed JSON yields an empty list.
     */
    private fun parseChannels(json: String): List<PlayChannel> = try {
        val arr = org.json.JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url")
                if (url.isEmpty()) continue
                add(
                    PlayChannel(
                        o.optString("name"),
                        url,
                        o.optString("image").ifEmpty { null },
                        o.optString("id").ifEmpty { null },
                        o.optString("cat").ifEmpty { null },
                    )
                )
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Client-side watch history. */
    private fun recordHistory(type: String?, name: String, url: String, image: String?, id: String?) {
        // Nothing is recorded without a type or a URL.
        if (type.isNullOrEmpty() || url.isEmpty()) return
        UserDataStore.addRecent(
            this, type,
            ContentItem(name = name, imageUrl = image, playUrl = url, streamId = id)
        )
    }

    /**
     * The title shows for 3 s; stampNowPlayingBadge may extend that.
     */
    private fun showNowPlaying(title: String) {
        tvNowPlaying.text = title
        tvNowPlaying.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideNowPlaying)
        uiHandler.postDelayed(hideNowPlaying, 3000)
    }

    /** Re-append the current screen mode to the (toast) now-playing title. */
    private fun stampNowPlayingBadge() {
        // Strips any earlier mode suffix before adding the current one, so repeated calls do not
        // stack, e.g. "3. News  •  Fit" becomes "3. News  •  Fill" after a mode change.
        val base = tvNowPlaying.text?.toString()?.substringBefore("  •  ")?.trim().orEmpty()
        // Returns when no title is set, e.g. a single stream opened with an empty title.
        if (base.isEmpty()) return
        val label = when (AppPrefs.displayMode) {
            AppPrefs.MODE_FILL -> "Fill"
            AppPrefs.MODE_STRETCH -> "Stretch"
            AppPrefs.MODE_ZOOM -> "Zoom " + ScreenModes.zoomLabel(AppPrefs.zoomLevelPercent)
            else -> "Fit"
        }
        tvNowPlaying.text = base + "  •  " + label
        tvNowPlaying.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideNowPlaying)
        uiHandler.postDelayed(hideNowPlaying, 3000)
    }

    // Remote keys:
    //  - D-pad arrows -> previous/next channel (when controls are hidden)
    //  - CH+ / CH- / Page+/- / media next/previous -> zap
    //  - OK / Enter / Center -> show controls (when hidden)
    //  - Play / Pause media keys -> play-pause
    //  - Rewind / Fast-forward -> -10s / +10s seek
    //  - MENU / Guide -> language/subtitle menu
    //  - BACK (4) -> close the channel panel if open
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; up events pass through untouched.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // Child lock: while controls are locked, BACK/OK unlock and volume keys
        // pass through; everything else is swallowed.
        if (controlsLocked) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    unlockControls(); return true
                }
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE -> return super.dispatchKeyEvent(event)
                else -> return true
            }
        }
        // With the panel open, BACK closes it before any other handling.
        if (panelOpen && event.keyCode == KeyEvent.KEYCODE_BACK) {
            closeChannelPanel(); return true
        }
        when (event.keyCode) {
            // Arrows zap only with a playlist and hidden controls; with controls visible they fall
            // through to focus navigation. Up zaps forward and Down backward.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (channels.isNotEmpty() && !controlsVisible()) { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (channels.isNotEmpty() && !controlsVisible()) { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_UP -> if (channels.isNotEmpty() && !controlsVisible()) { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (channels.isNotEmpty() && !controlsVisible()) { zap(-1); return true }
            // These zap whenever there is a playlist, even with the controls shown.
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_MEDIA_NEXT ->
                if (channels.isNotEmpty()) { zap(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                if (channels.isNotEmpty()) { zap(-1); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                // Seeks, then shows the controls or restarts their timer so the result is visible.
                seekBy(-10_000); if (controlsVisible()) pokeControls() else showControls(); return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(10_000); if (controlsVisible()) pokeControls() else showControls(); return true
            }
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                // With controls visible or the panel open, OK falls through to the focused view.
                if (!controlsVisible() && !panelOpen) { showControls(); btnCenterPlay.requestFocus(); return true }
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                togglePlayPause()
                if (controlsVisible()) pokeControls() else showControls()
                return true
            }
            KeyEvent.KEYCODE_MENU -> { showLanguageMenu(); return true }
            KeyEvent.KEYCODE_GUIDE -> { showLanguageMenu(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    // ---------- Audio track rescue ----------------------------------------

    private fun trackSelector(): DefaultTrackSelector? =
        player?.trackSelector as? DefaultTrackSelector

    /**
     * Flattens the audio tracks of all groups in group order into the form AudioRescue reads; used
     * for the hopeless check in onTracksChanged.
     */
    private fun audioFlat(tracks: Tracks): ArrayList<AudioRescue.Track> {
        val list = ArrayList<AudioRescue.Track>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                list.add(
                    AudioRescue.Track(
                        mime = group.getTrackFormat(i).sampleMimeType,
                        selected = group.isTrackSelected(i),
                        supported = group.isTrackSupported(i)
                    )
                )
            }
        }
        return list
    }

    /**
     * Lets AudioRescue pick an audio track; if it picks one, that track is
     * forced as the audio override.
     */
    private fun rescueAudio(tracks: Tracks) {
        // Skipped once an override has been set, so a choice made in the audio dialogs is not
        // replaced on later track changes.
        if (audioOverrideSet) return
        val ts = trackSelector() ?: return
        val flat = ArrayList<AudioRescue.Track>()
        val trackRefs = ArrayList<Pair<Tracks.Group, Int>>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                flat.add(
                    AudioRescue.Track(
                        mime = group.getTrackFormat(i).sampleMimeType,
                        selected = group.isTrackSelected(i),
                        supported = group.isTrackSupported(i)
                    )
                )
                trackRefs.add(group to i)
            }
        }
        // flat and trackRefs are filled in the same loop order, so the index AudioRescue returns
        // points at the same group/track pair in trackRefs. A negative index means no override.
        val idx = AudioRescue.pick(flat)
        if (idx < 0) return
        val (group, i) = trackRefs[idx]
        // Merges the override into the existing parameters, keeping the preferred language and
        // other settings.
        ts.setParameters(
            ts.parameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                .build()
        )
    }

    /**
     * Apply the saved screen mode: set the ExoPlayer resize mode and, for Zoom,
     * scale the whole PlayerView around the centre of the player root.
     */
    private fun applyScreenFit() {
        val mode = AppPrefs.displayMode
        // ExoPlayer's resize mode covers fit, fill and stretch; zoom also resizes the view itself.
        playerView.resizeMode = ScreenModes.exoResizeMode(mode)
        val lp = playerView.layoutParams as? android.widget.FrameLayout.LayoutParams
        if (lp != null) {
            if (mode == AppPrefs.MODE_ZOOM) {
                // Scale the whole PlayerView by the chosen zoom level, centred in
                // the root; retry after layout if the root has no size yet.
                val rw = playerRoot.width
                val rh = playerRoot.height
                if (rw > 0 && rh > 0) {
                    // e.g. 110% on a 1280x720 root gives a 1408x792 PlayerView, centred, cropping
                    // 64 px on each side.
                    val scale = AppPrefs.zoomLevelPercent / 100f
                    lp.width = (rw * scale).toInt()
                    lp.height = (rh * scale).toInt()
                    lp.gravity = android.view.Gravity.CENTER
                    playerView.layoutParams = lp
                } else {
                    // Before layout the root has no size, so the method runs again after the next
                    // layout pass.
                    playerView.post { if (!isFinishing) applyScreenFit() }
                }
            } else if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                lp.height != ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                // Full size is restored only when it had been changed, avoiding a needless
                // relayout.
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = android.view.Gravity.CENTER
                playerView.layoutParams = lp
            }
        }
        // In software decode, re-apply the aspect fit.
        if (usingSoftware) applySoftwareAspect()
    }

    private fun showScreenModeMenu() {
        // Dialog entries 3 to 6 map to these zoom levels.
        val zoomLevels = intArrayOf(100, 110, 125, 150)
        val labels: Array<CharSequence> = arrayOf(
            getString(R.string.fit_mode),
            getString(R.string.fill_mode),
            getString(R.string.stretch_mode),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[0]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[1]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[2]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[3]),
        )
        // Preselects the current mode, e.g. zoom at 125% gives 3 + 2 = 5; a zoom level not in the
        // list selects the first zoom entry.
        val checked = when (AppPrefs.displayMode) {
            AppPrefs.MODE_FILL -> 1
            AppPrefs.MODE_STRETCH -> 2
            AppPrefs.MODE_ZOOM ->
                3 + zoomLevels.indexOf(AppPrefs.zoomLevelPercent).coerceAtLeast(0)
            else -> 0
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.screen_mode)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                when (which) {
                    // Non-zoom choices keep the saved zoom level.
                    0 -> applyDisplayMode(AppPrefs.MODE_FIT, AppPrefs.zoomLevelPercent)
                    1 -> applyDisplayMode(AppPrefs.MODE_FILL, AppPrefs.zoomLevelPercent)
                    2 -> applyDisplayMode(AppPrefs.MODE_STRETCH, AppPrefs.zoomLevelPercent)
                    else -> applyDisplayMode(AppPrefs.MODE_ZOOM, zoomLevels[which - 3])
                }
                dialog.dismiss()
            }
            .show()
        pokeControls()
    }

    /** Persist a display mode + zoom level, then re-apply the fit. */
    private fun applyDisplayMode(mode: Int, levelPercent: Int) {
        // Persists mode, zoom level and the legacy fit value, then applies them to both engines.
        AppPrefs.setDisplayMode(this, mode)
        AppPrefs.setZoomLevelPercent(this, levelPercent)
        AppPrefs.setScreenFit(this, ScreenModes.legacyFit(mode))
        applyScreenFit()
    }

    /**
     * On the software path the menu uses the controller's own track lists.
     */
    private fun showLanguageMenu() {
        // Software decode has its own language menu.
        if (usingSoftware) { showSoftwareLanguageMenu(); return }
        val items = arrayOf(getString(R.string.audio_track), getString(R.string.subtitles))
        AlertDialog.Builder(this)
            .setTitle(R.string.language_options)
            .setItems(items) { _, which ->
                if (which == 0) showAudioDialog() else showSubtitleDialog()
            }
            .show()
    }

    // --- track groups -------------------------------------------------------

    private class TrackOption(
        val label: String,
        val group: Tracks.Group?,
        val trackIndex: Int,      // index within group
        val selected: Boolean,
    )


    /**
     * Lists the supported tracks of one type across groups in group order; the fallback number is
     * the running list size, so unlabeled tracks are numbered 1, 2, and so on.
     */
    private fun collectTrackOptions(type: Int): List<TrackOption> {
        val exo = player ?: return emptyList()
        val out = mutableListOf<TrackOption>()
        val groups = exo.currentTracks.groups
        for (group in groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                val label = trackLabel(format, out.size)
                out.add(
                    TrackOption(label, group, i, group.isTrackSelected(i))
                )
            }
        }
        return out
    }

    private fun trackLabel(format: Format, fallbackIndex: Int): String {
        // Language codes become English names, e.g. "de" gives German; "und" (undetermined) and
        // empty codes are ignored.
        val lang = format.language
            ?.takeIf { it.isNotEmpty() && it != "und" }
            ?.let { runCatching { Locale(it).getDisplayLanguage(Locale.ENGLISH) }.getOrNull() ?: it }
        val name = format.label?.takeIf { it.isNotEmpty() }
        // distinct() avoids a label that just repeats the language; parts are joined with a dash,
        // e.g. "German — Stereo".
        val parts = listOfNotNull(lang, name).distinct()
        return if (parts.isEmpty()) getString(R.string.track_unknown, fallbackIndex + 1)
        else parts.joinToString(" — ")
    }

    // --- audio track selection ---------------------------------------------

    private fun showAudioDialog() {
        val selector = trackSelector() ?: return
        val options = collectTrackOptions(C.TRACK_TYPE_AUDIO)
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.track_default))
            options.forEach { add(it.label) }
        }
        // Default is checked unless an override was set, then the selected track, shifted by one
        // for the Default row.
        val checked = if (!audioOverrideSet) 0
        else options.indexOfFirst { it.selected }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.audio_track)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val builder = selector.parameters.buildUpon()
                if (which == 0) {
                    // Default removes the override and lets the selector's language preference
                    // choose.
                    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    audioOverrideSet = false
                } else {
                    val opt = options[which - 1]
                    val group = opt.group ?: return@setSingleChoiceItems
                    builder.setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, opt.trackIndex)
                    )
                    audioOverrideSet = true
                }
                selector.setParameters(builder.build())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- subtitle track selection ------------------------------------------

    private fun showSubtitleDialog() {
        val selector = trackSelector() ?: return
        val options = collectTrackOptions(C.TRACK_TYPE_TEXT)
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.subtitles_off))
            options.forEach { add(it.label) }
        }
        // A failed read counts as subtitles enabled.
        val isDisabled = runCatching {
            selector.parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        }.getOrDefault(false)
        val checked = if (isDisabled) 0
        else options.indexOfFirst { it.selected }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.subtitles)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val builder = selector.parameters.buildUpon()
                if (which == 0) {
                    // Off both disables the text type and clears overrides; choosing a track first
                    // enables the type again.
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                } else {
                    val opt = options[which - 1]
                    val group = opt.group ?: return@setSingleChoiceItems
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    builder.setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, opt.trackIndex)
                    )
                }
                selector.setParameters(builder.build())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- software decoding audio / subtitle menus --------------------------

    private fun showSoftwareLanguageMenu() {
        val items = arrayOf<CharSequence>(
            getString(R.string.audio_track),
            getString(R.string.subtitles),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.language_options)
            .setItems(items) { _, which ->
                if (which == 0) showSoftwareAudioDialog() else showSoftwareSubtitleDialog()
            }
            .show()
    }

    private fun showSoftwareAudioDialog() {
        val c = software ?: return
        val tracks = c.audioTracks()
        if (tracks.isEmpty()) return
        // Falls back to the first entry when the current id is not listed.
        val currentIndex = tracks.indexOfFirst { it.id == c.currentAudioTrack() }.coerceAtLeast(0)
        val labels = tracks.map { it.name as CharSequence }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.audio_track)
            .setSingleChoiceItems(labels, currentIndex) { dialog, which ->
                c.setAudioTrack(tracks[which].id)
                // Setting the flag here also stops rescueAudio from overriding audio if ExoPlayer
                // later takes over.
                audioOverrideSet = true
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    private fun showSoftwareSubtitleDialog() {
        val c = software ?: return
        val tracks = c.subtitleTracks()
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.subtitles_off))
            tracks.forEach { add(it.name) }
        }
        val currentId = c.currentSubtitleTrack()
        // A negative current id means subtitles are off; an id not in the list also selects Off.
        val checked = if (currentId < 0) 0
            else tracks.indexOfFirst { it.id == currentId }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.subtitles)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                if (which == 0) c.setSubtitleTrack(-1) else c.setSubtitleTrack(tracks[which - 1].id)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- player gestures ---------------------------------------------------

    // IGNORED: horizontal drag that can't seek (live or unknown duration); stays until the gesture ends.
    private enum class GMode { NONE, VERTICAL, SEEK, IGNORED }

    private fun installGestures() {
        // A drag must pass three times the standard touch slop, so small finger movement during a
        // tap still counts as a tap.
        gestureSlopPx = ViewConfiguration.get(this).scaledTouchSlop * 3
    }

    // All player gestures flow through one place, regardless of which view the Android
    // touch system ultimately delivers the events to. Intercept at the very top of the
    // pipeline instead. Events that land on an actively-interactive control (e.g.
    // the seek bar) are left alone so normal widget dragging still works.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Gesture handling runs inside runCatching, so an exception there never blocks event
        // delivery, and every event then goes to super as usual.
        runCatching {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Only start tracking a gesture sequence if the touch didn't land on a
                    // real interactive control (seek bar, buttons, unlock pill, ...) --
                    // otherwise let those consume the event exactly as if this interceptor
                    // didn't exist.
                    gestureSequenceActive =
                        !controlsLocked && !panelOpen && !hitsInteractiveControl(ev.rawX, ev.rawY)
                    if (gestureSequenceActive) onPlayerGesture(ev)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (gestureSequenceActive) onPlayerGesture(ev)
                    // Cleared after the last event, so the next sequence needs its own
                    // ACTION_DOWN.
                    gestureSequenceActive = false
                }
                else -> {
                    if (gestureSequenceActive) onPlayerGesture(ev)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    /**
     * Recursively tests visible views: a clickable view whose on-screen rectangle holds the raw
     * point is a hit, a hidden view hides its whole subtree, and non-clickable containers are
     * searched through their children.
     */
    private fun hitsControl(x: Float, y: Float, v: View): Boolean {
        if (v.visibility != View.VISIBLE) return false
        if (v.isClickable) {
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            if (x >= loc[0] && x < loc[0] + v.width && y >= loc[1] && y < loc[1] + v.height) {
                return true
            }
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                if (hitsControl(x, y, v.getChildAt(i))) return true
            }
        }
        return false
    }

    private fun hitsInteractiveControl(x: Float, y: Float): Boolean {
        // Before onCreate binds the views, nothing counts as a control.
        if (!::controlsRoot.isInitialized) return false
        // Hidden views return false, so with the overlay hidden the whole screen is gesture area.
        return hitsControl(x, y, controlsRoot) ||
            hitsControl(x, y, infoBar) ||
            hitsControl(x, y, btnUnlock) ||
            hitsControl(x, y, channelPanel)
    }

    private fun onPlayerGesture(event: MotionEvent) {
        if (controlsLocked) return
        // Gestures need ExoPlayer or the active software path; with neither the event is ignored,
        // and on the software path p is null.
        val p = player ?: if (usingSoftware) null else return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gDownX = event.x
                gDownY = event.y
                gMode = GMode.NONE
                // Baselines that later moves are measured against.
                gStartBrightness = currentBrightness()
                gStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                gStartPosition = if (p != null) p.currentPosition.coerceAtLeast(0L)
                    else software?.position() ?: 0L
                tapDownTime = event.eventTime
            }
            // ACTION_UP and ACTION_CANCEL are handled the same way: a swipe can be cancelled
            // by the system partway through rather than delivered cleanly as ACTION_UP.
            // Finish the gesture right here instead of leaving the interaction half-resolved.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A second delivery of the same up event is ignored.
                if (event.eventTime == lastUpEventTime) return
                lastUpEventTime = event.eventTime
                // A tap is an up within 300 ms of the down with no swipe classified.
                if (gMode == GMode.NONE && event.eventTime - tapDownTime < 300L) {
                    // Rate-limit toggles.
                    val now = android.os.SystemClock.uptimeMillis()
                    // Toggles closer than 400 ms apart are dropped, so a double tap toggles once.
                    if (now - lastToggleAtMs >= 400L) {
                        lastToggleAtMs = now
                        lastToggleTime = event.eventTime
                        toggleControls()
                    }
                }
                // A horizontal seek swipe commits its target once, on release, through the rate
                // limiter.
                if (gMode == GMode.SEEK) requestSeek(gSeekTarget)
                if (gMode == GMode.VERTICAL || gMode == GMode.SEEK) {
                    uiHandler.removeCallbacks(hideGesture)
                    // The brightness/volume HUD stays 1 s after release, the seek text 0.5 s.
                    uiHandler.postDelayed(hideGesture, if (gMode == GMode.VERTICAL) 1000L else 500L)
                }
                gMode = GMode.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.eventTime == lastMoveEventTime) return   // dedup safety net
                lastMoveEventTime = event.eventTime

                val dx = event.x - gDownX
                val dy = event.y - gDownY
                // Duration from ExoPlayer when positive, else from the software engine; null when
                // neither knows it.
                val duration = p?.duration?.takeIf { it > 0 }
                    ?: software?.length()?.takeIf { it > 0 }
                // Liveness comes from ExoPlayer when present; on the software path a missing
                // duration counts as live.
                val live = p?.isCurrentMediaItemLive ?: (duration == null)
                if (gMode == GMode.NONE &&
                    (abs(dx) > gestureSlopPx || abs(dy) > gestureSlopPx)) {
                    gMode = when {
                        // Ties go to vertical, e.g. dx 50 and dy 50 past the slop is a brightness
                        // or volume swipe.
                        abs(dy) >= abs(dx) -> GMode.VERTICAL
                        live || duration == null -> GMode.IGNORED   // live stream: ignore horizontal
                        else -> GMode.SEEK
                    }
                }
                when (gMode) {
                    GMode.VERTICAL -> applyVerticalGesture(playerRoot.height, dy)
                    GMode.SEEK -> if (duration != null) previewSeekGesture(playerRoot.width, dx, duration)
                    GMode.NONE, GMode.IGNORED -> {}
                }
            }
        }
    }

    /**
     * One entry of the in-player playlist; id is the stream id used for EPG, favourites, history
     * and resume, and categoryId the group key.
     */
    private data class PlayChannel(
        val name: String, val url: String,
        val image: String?, val id: String?, val categoryId: String? = null
    )

    // ---- Channel panel ----

    @SuppressLint("NotifyDataSetChanged")
    private inner class PanelAdapter : BaseAdapter() {
        /**
         * Filtered view of channels; each entry keeps its index in the full list.
         */
        var entries: List<PanelEntry> = emptyList()
        /**
         * Favourite keys cached at refresh, so getView does a set lookup instead of reading the
         * store for every row.
         */
        private var favKeys: Set<String> = emptySet()

        /**
         * Rebuilds the favourite keys and the filter: case-insensitive substring match on the
         * trimmed query, with an empty query showing every channel.
         */
        fun refresh() {
            favKeys = UserDataStore.favourites(this@PlayerActivity, "live")
                .map { UserDataStore.keyOf("live", it) }.toSet()
            val query = etPanelSearch.text?.toString()?.trim()?.lowercase() ?: ""
            entries = channels.mapIndexed { i, ch -> PanelEntry(i, ch) }
                .filter { query.isEmpty() || it.ch.name.lowercase().contains(query) }
            notifyDataSetChanged()
        }

        fun positionOfChannel(channelIdx: Int): Int = entries.indexOfFirst { it.index == channelIdx }

        override fun getCount() = entries.size
        override fun getItem(position: Int) = entries[position]
        /**
         * Item ids are full-list indexes and so stay stable across filtering.
         */
        override fun getItemId(position: Int) = entries[position].index.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            // Rows are recycled through convertView; every field is set each time so a recycled
            // row keeps no old state.
            val view = convertView
                ?: LayoutInflater.from(this@PlayerActivity).inflate(R.layout.item_player_channel, parent, false)
            val entry = entries[position]
            view.findViewById<TextView>(R.id.tvRowNum).text = (entry.index + 1).toString()
            val tvName = view.findViewById<TextView>(R.id.tvRowName)
            tvName.text = entry.ch.name
            // The playing channel gets a distinct text colour.
            tvName.setTextColor(if (entry.index == channelIndex) 0xFFFF7A18.toInt() else 0xFFFFFFFF.toInt())
            val key = UserDataStore.keyOf("live", contentItemFor(entry.ch))
            view.findViewById<TextView>(R.id.tvRowStar).visibility =
                if (key in favKeys) View.VISIBLE else View.GONE
            return view
        }
    }

    private data class PanelEntry(val index: Int, val ch: PlayChannel)

    // ---- Up/Down-swipe gestures: brightness (left) and volume (right) ----

    private fun currentBrightness(): Float {
        /**
         * A negative window brightness means the window follows the system, so the system setting
         * on its 0..255 scale is converted, e.g. 128 gives about 0.50; read errors fall back to
         * 125, and the result is clamped to 0.02..1.
         */
        val w = window.attributes.screenBrightness
        if (w >= 0f) return w
        val system = try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) { 125 }
        return (system / 255f).coerceIn(0.02f, 1f)
    }

    /** vHeight/vWidth = view size; dx/dy = displacement from gesture start. */
    private fun applyVerticalGesture(vHeight: Int, dy: Float) {
        if (vHeight <= 0) return
        // e.g. on a 1000 px tall root a 375 px upward swipe gives delta 0.5: brightness 0.3
        // becomes 0.8, or volume 6 of 15 becomes 13.5, rounded to 14.
        val delta = -dy / (vHeight * 0.75f) // full swipe across 75% of the height -> 0..1
        // The side depends on where the finger went down, measured against the display width.
        if (gDownX < resources.displayMetrics.widthPixels / 2f) {
            // Left half: brightness
            val b = (gStartBrightness + delta).coerceIn(0.02f, 1f)
            val attrs = window.attributes
            // Only this window's brightness changes; the system setting is untouched.
            attrs.screenBrightness = b
            window.attributes = attrs
            showHud("Brightness", (b * 100).roundToInt())
        } else {
            // Right half: volume
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            val target = (gStartVolume + delta * max).roundToInt().coerceIn(0, max)
            // Skips the system call when the rounded volume has not changed; flag 0 shows no
            // system volume UI.
            if (target != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                @Suppress("DEPRECATION")
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            }
            // Integer percentage, e.g. 7 of 15 gives 46%.
            val pct = if (max > 0) target * 100 / max else 0
            showHud("Volume", pct)
        }
    }

    /** Shows the brightness/volume HUD with a label and a percentage. */
    private fun showHud(label: String, pct: Int) {
        hudLabel.text = label
        hudBar.progress = pct.coerceIn(0, 100)
        hudPct.text = "$pct%"
        if (hudBox.visibility != View.VISIBLE) hudBox.visibility = View.VISIBLE
        // The pending hide is removed so the HUD stays during the swipe; the release posts a new
        // one.
        uiHandler.removeCallbacks(hideGesture)
    }

    /** Shows the seek offset and target time for a horizontal swipe. */
    private fun previewSeekGesture(vWidth: Int, dx: Float, duration: Long) {
        if (vWidth <= 0 || duration <= 0) return
        val delta = (dx / vWidth * 180_000f).toLong() // swipe the width = scrub ±3 minutes
        // e.g. on a 1920 px wide root a 480 px swipe right is +45 s from the start position,
        // clamped to 0..duration.
        gSeekTarget = (gStartPosition + delta).coerceIn(0L, duration)
        val sign = if (delta >= 0) "+" else "−"
        showGestureText("$sign${formatTime(abs(delta))}  →  ${formatTime(gSeekTarget)}")
    }

    private fun showGestureText(text: String) {
        tvGesture.text = text
        if (tvGesture.visibility != View.VISIBLE) tvGesture.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideGesture)
    }

    /**
     * Unlike fmtTime, minutes below an hour are not zero-padded, e.g. 45 000 ms gives 0:45 and 3
     * 725 000 gives 1:02:05.
     */
    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    // ---- Lifecycle ----

    private fun releasePlayer() {
        // The view is detached before the player is released.
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
    }

    /**
     * Saves the position, cancels the resume saver, watchdogs and pending retry, and releases both
     * engines; onResume reopens the current source.
     */
    override fun onStop() {
        super.onStop()
        saveResumePosition()
        resumeSaver?.let { uiHandler.removeCallbacks(it) }
        resumeSaver = null
        disarmFirstFrameWatchdog()
        disarmStallWatchdog()
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        retryRunnable = null
        releasePlayer()
        releaseSoftware()
    }

    override fun onDestroy() {
        // Clears every pending runnable and message on the handler, including auto-hide, samplers
        // and deferred seeks.
        uiHandler.removeCallbacksAndMessages(null)
        releasePlayer()
        super.onDestroy()
    }
}
