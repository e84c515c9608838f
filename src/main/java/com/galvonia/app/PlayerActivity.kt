package com.galvonia.app

import android.content.Context
import android.media.AudioManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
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
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_CHANNELS_JSON = "extra_channels_json"
        const val EXTRA_ENGINE = "extra_engine"
        const val EXTRA_HISTORY_ID = "extra_history_id"
        const val EXTRA_HISTORY_IMAGE = "extra_history_image"
        const val EXTRA_HISTORY_TYPE = "extra_history_type"
        const val EXTRA_START_INDEX = "extra_start_index"
        const val EXTRA_TITLE = "extra_title"
        const val EXTRA_URL = "extra_url"
        const val EXTRA_USE_QUEUE = "extra_use_queue"
    }

    private lateinit var playerView: PlayerView
    private lateinit var playerRoot: FrameLayout
    private lateinit var loadingBox: LinearLayout
    private lateinit var pbPlayer: ProgressBar
    private lateinit var tvPlayerStatus: TextView
    private lateinit var tvNowPlaying: TextView
    private lateinit var tvGesture: TextView
    private var hudBox: View? = null
    private lateinit var hudLabel: TextView
    private lateinit var hudBar: ProgressBar
    private lateinit var hudPct: TextView
    private lateinit var btnFit: ImageButton
    private lateinit var audioManager: AudioManager

    private var player: ExoPlayer? = null
    private var software: SoftwarePlayer? = null
    /** Engine backing the current software session. */
    private var softwareEngine: Engine = Engine.SOFTWARE
    private var softwareControllerEngine: Engine? = null
    private var playerXtreamClient: XtreamClient? = null
    private var playerEpgToken: String? = null
    private var usingSoftware = false
    private var softwarePlaying = false
    private var softwareRetries = 0
    /** Last position we saw advance in software playback, for the freeze sampler. */
    private var lastSoftwarePos = -1L
    private var lastBufferingNoteMs = -1L
    private var freezeSampler: Runnable? = null
    private var freezeRestartUsed = false
    private var softwareStartWatchdog: Runnable? = null
    private var playerListener: Player.Listener? = null
    private var playbackFailed = false
    private var stallReloadUsed = false
    private var audioOverrideSet = false
    private var controlsLocked = false
    internal var controlsShown = false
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
    private var userSeeking = false
    private var channelPanel: LinearLayout? = null
    private var panelOpen = false
    private lateinit var etPanelSearch: EditText
    private lateinit var lvChannels: ListView
    private lateinit var panelAdapter: PanelAdapter

    private var channels: List<PlayChannel> = emptyList()
    /**
     * The index starts at -1, which is outside any list index.
     */
    private var channelIndex = -1
    private var variants: List<StreamVariants.Variant> = emptyList()
    private var variantIndex = 0
    private var variantRetries = 0
    private var decoderRetries = 0
    private var softwareForms: List<String> = emptyList()
    private var softwareFormsBase = ""
    private var softwareFormIndex = 0
    private var engineSwitchUsed = false
    private var softwareFormFailures = 0
    private var softwarePaused = false
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideNowPlaying = Runnable { tvNowPlaying.visibility = View.GONE }
    private var lastVideoW = 0
    private var lastVideoH = 0
    private var currentPlayUrl = ""
    private var sessionLive = false

    /** Engine preference from the intent. */
    private var enginePref = 3
    /** Requested playback speed (1f = normal). */
    private var playbackSpeed = 1f

    private var stallWatchdog: Runnable? = null
    private var firstFrameWatchdog: Runnable? = null

    // Seek de-spam: manual seeks are held, then only the final target is issued.
    private var pendingSeekTarget: Long? = null // last pressed; null when no skip is queued
    private var lastSeekTarget: Long? = null // last seek actually issued (clamp base)
    private var seekBusyUntilMs = 0L // don't age-out the issued seek before this
    private val seekWindowMs = 1200L
    /**
     * The queued target is cleared before issuing, so any press after this point queues a new seek
     * instead of being folded into this one.
     */
    private val pendingSeekRunnable = Runnable {
        val target = pendingSeekTarget ?: return@Runnable
        pendingSeekTarget = null
        issueSeek(target)
    }
    // Remote scrubbing state.
    private var remoteScrubbing = false
    private var scrubTargetMs = 0L
    /**
     * Each remote scrub step moves the target by 10 seconds.
     */
    private val remoteScrubStepMs = 10_000L
    // Separate clock for toggle-spam detection.
    private var lastToggleAtMs = 0L

    private var frozenTicks = 0
    private var lastToggleTime = -1L
    private var lastMoveEventTime = -1L
    private var lastUpEventTime = -1L
    private var tapDownTime = 0L

    // Reusable runnables.
    private val hideControlsRunnable = Runnable { hideControls() }
    /**
     * The info bar is hidden only when the full controls are not showing, so a delayed hide cannot
     * remove it from visible controls.
     */
    private val hideInfoRunnable = Runnable { if (!controlsShown) infoBar.visibility = View.GONE }
    private val progressTick = Runnable { tickProgress() }
    // --- Swipe gestures (volume / brightness / seek) ----------------------
    private var gDownX = 0f; private var gDownY = 0f
    private var gStartVolume = 0; private var gStartBrightness = 0.5f
    private var gStartPosition = 0L; private var gSeekTarget = 0L
    private var gMode = 0
    private var gestureSlopPx = 0
    /** True between ACTION_DOWN and the end of the gesture sequence. */
    private var gestureSequenceActive = false

    private var infoPadStart0 = -1; private var infoPadTop0 = 0
    private var infoPadEnd0 = 0; private var infoPadBottom0 = 0
    private val hideGesture = Runnable { tvGesture.visibility = View.GONE; hudBox?.visibility = View.GONE }
    /** Channel playlist category id → human name. */
    private var categoryNames: Map<String, String> = emptyMap()
    private var categoryNamesLoaded = false
    private var retryRunnable: Runnable? = null
    private var resumeSaver: Runnable? = null

    private val softwareCallback = object : SoftwarePlayerCallback {
        override fun onVideoSize(width: Int, height: Int) {
            lastVideoW = width
            lastVideoH = height
            updateLiveBadge()
        }

        override fun onPlaying() {
            // Reaching playback resets the software retry and form-failure counters, so a later
            // failure starts a fresh set of tries.
            softwarePlaying = true
            softwareRetries = 0
            softwareFormFailures = 0
            // Remember the software form that actually played.
            StreamHint.put(currentPlayUrl, softwareForms.getOrNull(softwareFormIndex) ?: currentPlayUrl, true)
            // The start watchdog is disarmed before anything else, so it cannot fire after
            // playback has begun.
            disarmSoftwareStartWatchdog()
            applySoftwareAspect()
            tryApplyResume()
            stampNowPlayingBadge()
            hideLoading()
            startFreezeSampler()
        }

        override fun onError() {
            // Errors that arrive while the activity is finishing are ignored, so no retry or
            // fallback starts on the way out.
            if (isFinishing) return
            // The start watchdog and the freeze sampler are stopped before failure handling, so
            // they cannot trigger a second recovery for the same error.
            disarmSoftwareStartWatchdog()
            stopFreezeSampler()
            handleSoftwareFailure()
        }

        override fun onBuffering(percent: Float) {
            if (isFinishing) return
            noteSoftwareBuffering(percent)
            // Once software playback has started, buffering updates are only recorded and no
            // longer bring back the loading overlay.
            if (softwarePlaying) return
            // Below 100% the connecting overlay is shown, and at 100% it is hidden.
            if (percent < 100f) showLoading(getString(R.string.connecting)) else hideLoading()
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_player)
        // If the intent has no engine extra, the stored preference is used.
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

        // If the player cannot be built, the user is told and the activity ends. The early return
        // keeps the rest of setup from running without a player.
        player = try {
            createPlayer()
        } catch (t: Throwable) {
            Toast.makeText(this, R.string.player_start_failed, Toast.LENGTH_LONG).show()
            finish(); return
        }
        playerListener = object : Player.Listener {
            // Rescue audio; if no audio track is decodable, hand over to the software player.
            override fun onTracksChanged(tracks: Tracks) {
                rescueAudio(tracks)
                // Switch outside this listener callback; recheck once posted.
                if (!engineSwitchUsed && AudioRescue.hopeless(audioFlat(tracks))) {
                    // The engine switch is posted rather than run inside the track callback. By
                    // the time it runs, a switch may already have happened, so both flags are
                    // checked again.
                    uiHandler.post { if (!engineSwitchUsed && !usingSoftware) switchToSoftwarePlayer() }
                }
            }

            override fun onVideoSizeChanged(videoSize: VideoSize) {
                // Zero-sized reports are ignored, so the last known dimensions and the fit are
                // kept.
                if (videoSize.width > 0 && videoSize.height > 0) {
                    // A non-positive pixel aspect ratio is treated as square pixels (1f).
                    val par = if (videoSize.pixelWidthHeightRatio > 0) videoSize.pixelWidthHeightRatio else 1f
                    // For example, a 720-wide frame with a pixel ratio of 1.5 is stored as 1080,
                    // while the height stays unscaled.
                    lastVideoW = (videoSize.width * par).toInt()   // displayed width
                    lastVideoH = videoSize.height
                    updateLiveBadge()
                    // Reapply the fit once the video size is known.
                    if (AppPrefs.displayMode == 3) applyScreenFit()
                }
            }

            override fun onPlaybackStateChanged(state: Int) {
                // The saved resume position is applied once the player is ready to seek.
                if (state == Player.STATE_READY) tryApplyResume()
                // Any state other than buffering disarms the stall watchdog, so it only runs
                // during buffering.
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

            override fun onPlayerError(error: PlaybackException) { onStreamError(error) }
        }
        // This cannot be null here, because the failure path above returned.
        attachPlayer(player!!)

        // The built-in controller is disabled because this activity draws and wires its own
        // controls.
        playerView.useController = false
        wireControlButtons()
        applyScreenFit()
        applySpeed()
        installGestures()

        val useQueue = intent.getBooleanExtra(EXTRA_USE_QUEUE, false)
        // The in-memory queue takes precedence. If it is empty, loading falls through to the JSON
        // list and then to the single URL.
        if (useQueue) {
            val inMemory = PlayerQueueStore.getItems()
            if (inMemory.isNotEmpty()) {
                channels = inMemory.map {
                    // A missing play URL becomes an empty string, not null.
                    PlayChannel(it.name, it.playUrl.orEmpty(), it.imageUrl, it.streamId, it.categoryId)
                }
                // coerceIn throws when the maximum is below the minimum. The list is known to be
                // non-empty here, so the range is at least 0..0, and any out-of-range start index
                // is clamped to a valid one.
                val start = intent.getIntExtra(EXTRA_START_INDEX, 0).coerceIn(0, channels.size - 1)
                playChannel(start)
                return
            }
        }
        val json = intent.getStringExtra(EXTRA_CHANNELS_JSON)
        if (!json.isNullOrEmpty()) {
            channels = parseChannels(json)
            val start = intent.getIntExtra(EXTRA_START_INDEX, 0)
            // The clamp runs only after the emptiness check, so an unparseable or empty list falls
            // through to the single-URL path.
            if (channels.isNotEmpty()) { playChannel(start.coerceIn(0, channels.size - 1)); return }
        }
        val url = intent.getStringExtra(EXTRA_URL).orEmpty()
        val title = intent.getStringExtra(EXTRA_TITLE).orEmpty()
        // With no queue, no list and no URL there is nothing to play, so the activity closes.
        if (url.isNotEmpty()) playSingle(url, title) else finish()
    }

    override fun onResume() {
        super.onResume()
        Immersive.apply(this)
        // Re-open the current source when no engine is alive.
        if (!isFinishing && !playbackFailed && player == null && software == null
            && currentPlayUrl.isNotEmpty()
        ) startPlayback(currentPlayUrl)
    }

}
