package com.galvonia.app

import android.os.Handler
import android.os.Looper
import android.text.Editable
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView

class PlayerActivity : AppCompatActivity() {

    private lateinit var btnCenterPrev: ImageButton
    private lateinit var btnCenterNext: ImageButton
    private lateinit var btnCenterRew: ImageButton
    private lateinit var btnCenterFf: ImageButton
    private lateinit var btnCenterPlay: ImageButton
    private lateinit var btnFav: ImageButton
    private lateinit var btnUnlock: ImageButton
    private lateinit var btnFit: ImageButton
    private lateinit var btnList: ImageButton
    private lateinit var btnSearch: ImageButton
    private lateinit var etPanelSearch: EditText
    private lateinit var lvChannels: ListView
    private lateinit var panelAdapter: PanelAdapter
    private lateinit var playerRoot: FrameLayout
    private lateinit var playerView: PlayerView
    private lateinit var seekVod: SeekBar
    private lateinit var tvSeekPos: TextView

    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }

    private var player: ExoPlayer? = null
    private var controlsShown: Boolean = false
    private var engineSwitchUsed: Boolean = false
    private var firstFrameWatchdog: Runnable? = null
    private var panelOpen: Boolean = false
    private var pendingResumeMs: Long = 0L
    private var remoteScrubbing: Boolean = false
    private var resumeApplied: Boolean = false
    private var resumeId: String? = null
    private var resumeSaver: Runnable? = null
    private var resumeType: String? = null
    private var sessionLive: Boolean = false
    private var userSeeking: Boolean = false
    private var usingSoftware: Boolean = false
    private var enginePref: Int = 3
    private val remoteScrubStepMs: Long = 10_000L

    private var softwareEngine: Engine = Engine.SOFTWARE
    private var software: SoftwarePlayer? = null
    private var softwareControllerEngine: Engine? = null
    private var softwarePlaying: Boolean = false
    private var softwareForms: List<String> = emptyList()
    private var softwareFormsBase: String? = null
    private var softwareFormIndex: Int = 0
    private var softwareFormFailures: Int = 0
    private var scrubTargetMs: Long = 0
    private var playbackSpeed: Float = 1f
    private var currentPlayUrl: String = ""

    private val softwareCallback = object : SoftwarePlayerCallback {
        override fun onBuffering(percent: Int) {
            // Playing state is updated before the early return so it stays accurate even while
            // finishing.
            softwarePlaying = false
            if (isFinishing || !usingSoftware) return
            if (percent < 100) showLoading(getString(R.string.stream_buffering)) else hideLoading()
        }

        override fun onPlaying() {
            softwarePlaying = true
            if (isFinishing) return
            hideLoading()
            softwareFormFailures = 0
            disarmSoftwareStartWatchdog()
            applySoftwareZoom()
            applySpeed()
            val activeForms = softwareForms
            val playingUrl = currentPlayUrl
            // Records the form that actually played for this URL; the next fresh start passes it
            // to orderedForms through StreamHint.goodVariant.
            if (playingUrl.isNotEmpty() && softwareFormIndex < activeForms.size) {
                StreamHint.put(playingUrl, activeForms[softwareFormIndex], sessionLive)
            }
            pushTracks()
        }

        override fun onError(message: String?) {
            softwarePlaying = false
            if (isFinishing || !usingSoftware) return
            disarmSoftwareStartWatchdog()
            stopFreezeSampler()
            val forms = softwareForms
            val base = currentPlayUrl
            // Advance to the next URL form on each error and give up once none remain; with three
            // forms, the third error shows the failure.
            if (base.isEmpty() || softwareFormIndex + 1 >= forms.size) {
                showPlayFailed(0)
                return
            }
            softwareFormIndex++
            softwareFormFailures++
            startSoftwarePlayback(softwareEngine)
        }

        override fun onEnded() {
            softwarePlaying = false
            if (isFinishing || !usingSoftware) return
            // The stop is deferred through the main handler, so state is checked again when it
            // runs.
            uiHandler.post {
                if (!isFinishing && usingSoftware) stopSoftware()
            }
        }
    }

    private fun startSoftwarePlayback(engine: Engine) {
        // Stops the media3 player first so the two engines never play at once.
        releasePlayer()
        softwareEngine = engine
        // The cached controller is reused only if it was built for the same engine; otherwise it
        // is released and recreated.
        if (software != null && softwareControllerEngine != engine) releaseSoftware()
        val player = software ?: try {
            SoftwarePlayers.create(this, playerRoot, softwareCallback, engine).also {
                software = it
                softwareControllerEngine = engine
            }
        } catch (_: Throwable) { null }
        if (player == null) {
            showPlayFailed(0)
            return
        }
        usingSoftware = true
        softwarePlaying = false
        playerView.visibility = View.GONE
        applySoftwareAspect()
        applySpeed()
        showLoading(getString(R.string.connecting))
        armSoftwareStartWatchdog()
        // The form list is rebuilt only when the URL changes, so a retry from onError keeps its
        // advanced index instead of restarting at form 0.
        if (softwareFormsBase != currentPlayUrl) {
            softwareForms = SoftwareRescue.orderedForms(currentPlayUrl, StreamHint.goodVariant(currentPlayUrl))
            softwareFormsBase = currentPlayUrl
            softwareFormIndex = 0
            softwareFormFailures = 0
        }
        player.setVodContent(!sessionLive)
        // Falls back to the bare URL when the form list is empty or the index is past its end.
        player.play(softwareForms.getOrNull(softwareFormIndex) ?: currentPlayUrl)
    }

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
        val view = software?.videoView() ?: return
        // Only FrameLayout params are adjusted; any other layout leaves the view untouched.
        val lp = view.layoutParams as? FrameLayout.LayoutParams ?: return
        val rw = playerRoot.width
        val rh = playerRoot.height
        // Display mode 3 scales the video view by the configured zoom percentage.
        if (AppPrefs.displayMode == 3 && rw > 0 && rh > 0) {
            val f = AppPrefs.zoomLevelPercent / 100f
            lp.width = (rw * f).toInt()
            lp.height = (rh * f).toInt()
            lp.gravity = Gravity.CENTER
        } else {
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT
            lp.gravity = Gravity.CENTER
        }
        view.layoutParams = lp
    }

    /** Apply the current playback speed to whichever engine is active. */
    private fun applySpeed() {
        try {
            player?.setPlaybackSpeed(playbackSpeed)
        } catch (_: Exception) {
        }
        software?.setSpeed(playbackSpeed)
    }

    /** With engine preference 3, switches to the software player if the watchdog is still armed after 8s. */
    private fun armFirstFrameWatchdog() {
        disarmFirstFrameWatchdog()
        // Only engine preference 3 gets the automatic fallback.
        if (enginePref != 3) return
        val watchdog = Runnable {
            if (isFinishing || usingSoftware) return@Runnable
            if (player == null) return@Runnable
            // The switch happens at most once per activity, so a failing software start cannot
            // bounce back.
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
        engineSwitchUsed = true
        disarmFirstFrameWatchdog()
        StreamHint.put(currentPlayUrl, currentPlayUrl, true)
        startSoftwarePlayback(Engine.SOFTWARE)
    }

    /** Set up the "continue watching" record for this MOVIE/EPISODE: captures the saved position to
     * seek to once playback starts, and a periodic saver. No-op for live. */
    private fun armResume(type: String, id: String?) {
        resumeType = type
        resumeId = id
        resumeApplied = false
        pendingResumeMs = if ((type == "vod" || type == "series") && id != null) {
            UserDataStore.positionOf(this, type, id)
        } else 0L
        startResumeSaver()
    }

    /** Seek to the saved position once the player can actually seek, then resume normally. */
    private fun tryApplyResume() {
        // Positions of 10s or less are never resumed, matching the save threshold in
        // saveResumePosition.
        if (resumeApplied || pendingResumeMs <= 10_000L) return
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
        // Cancels any earlier chain so only one saver runs per session.
        resumeSaver?.let { uiHandler.removeCallbacks(it) }
        if (resumeType != "vod" && resumeType != "series") {
            resumeSaver = null
            return
        }
        val saver = object : Runnable {
            override fun run() {
                if (isFinishing) return
                saveResumePosition()
                // Reposts itself every 10s; the chain ends once the activity is finishing.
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
            if (usingSoftware) software?.position() ?: 0L else player?.currentPosition ?: 0L
        } catch (_: Exception) {
            0L
        }
        val dur = try {
            if (usingSoftware) software?.length() ?: -1L else player?.duration ?: -1L
        } catch (_: Exception) { -1L }
        when {
            // Within the last 15s counts as finished, e.g. duration 3,600,000 ms clears at any
            // position from 3,585,000 ms. An unknown duration (-1) skips this check.
            dur > 0 && pos >= dur - 15_000 -> UserDataStore.clearPosition(this, type, id) // finished
            // A failed or missing position reads as 0 and is therefore never saved.
            pos > 10_000L -> UserDataStore.savePosition(this, type, id, pos)
        }
    }

    private fun wireControlButtons() {
        findViewById<View>(R.id.btnBack).setOnClickListener { finish() }
        findViewById<ImageButton>(R.id.btnLanguageTop).setOnClickListener {
            showLanguageMenu(); pokeControls()
        }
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
        lvChannels.setOnItemClickListener { _, _, position, _ ->
            val entry = panelAdapter.entries.getOrNull(position) ?: return@setOnItemClickListener
            // The panel is closed before the channel starts playing.
            closeChannelPanel()
            playChannel(entry.index)
            showControls()
        }
        etPanelSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            // Filtering runs only while the panel is open.
            override fun afterTextChanged(s: Editable?) { if (panelOpen) panelAdapter.refresh() }
        })

        seekVod.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(sb: SeekBar?, progress: Int, fromUser: Boolean) {
                // Seekbar progress is in whole seconds, hence the conversion to milliseconds.
                if (fromUser) tvSeekPos.text = fmtTime(progress * 1000L)
            }
            override fun onStartTrackingTouch(sb: SeekBar?) {
                // Setting userSeeking and cancelling the pending hide keeps the controls up while
                // dragging.
                userSeeking = true; uiHandler.removeCallbacks(hideControlsRunnable)
            }
            override fun onStopTrackingTouch(sb: SeekBar?) {
                userSeeking = false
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
                    // With no known duration the key is not consumed, so default focus handling
                    // applies.
                    if (dur <= 0) return@setOnKeyListener false
                    // The first left/right press starts from the current playback position and
                    // sizes the bar in seconds, e.g. 5,400,000 ms gives max 5400.
                    if (!remoteScrubbing) {
                        remoteScrubbing = true
                        userSeeking = true
                        scrubTargetMs = currentPositionMs()
                        seekVod.max = (dur / 1000).toInt()
                    }
                    val step = if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT) remoteScrubStepMs else -remoteScrubStepMs
                    // Clamped to the clip, e.g. 5s minus one 10s step gives 0.
                    scrubTargetMs = (scrubTargetMs + step).coerceIn(0L, dur)
                    seekVod.progress = (scrubTargetMs / 1000).toInt()
                    tvSeekPos.text = fmtTime(scrubTargetMs)
                    pokeControls()
                    true
                }
                KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    // OK and Back are consumed only during a scrub; otherwise they keep their
                    // normal meaning.
                    if (!remoteScrubbing) return@setOnKeyListener false
                    val target = scrubTargetMs
                    remoteScrubbing = false
                    userSeeking = false
                    requestSeek(target)
                    pokeControls()
                    true
                }
                KeyEvent.KEYCODE_BACK -> {
                    if (!remoteScrubbing) return@setOnKeyListener false
                    cancelRemoteScrub()
                    true
                }
                else -> false
            }
        }
    }

    private fun controlsVisible(): Boolean = controlsShown
}
