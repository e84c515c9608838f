package com.galvonia.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.ViewCompat
import androidx.core.view.WindowInsetsCompat
import androidx.media3.common.Player
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView
import java.util.Locale

/**
 * Player screen, backed by either an app-owned ExoPlayer or the app-owned
 * software engine:
 *  - Retry ladder with backoff on errors, plus stall, start and freeze watchdogs.
 *  - Player creation is guarded so a failure to build one shows an error
 *    instead of closing the activity.
 */
class PlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null
    /** App-owned software player. */
    private var software: SoftwarePlayer? = null
    private var usingSoftware = false
    private var softwarePlaying = false
    private var softwarePaused = false
    private var softwareRetries = 0
    // URL form rotation used by the software-engine retries.
    private var softwareFormsBase: String? = null
    private var softwareForms: List<String> = emptyList()
    private var softwareFormIndex = 0
    private var softwareFormFailures = 0
    // Last time the software engine reported buffering below 100%.
    private var lastBufferingNoteMs = -1L
    private var currentPlayUrl = ""
    private lateinit var playerRoot: FrameLayout
    private lateinit var playerView: PlayerView
    private var controlsRoot: FrameLayout? = null
    private lateinit var infoBar: LinearLayout
    private var infoPadStart0 = -1
    private var infoPadTop0 = 0
    private var infoPadEnd0 = 0
    private var infoPadBottom0 = 0
    private var channels: List<PlayChannel> = emptyList()
    private var channelIndex = 0
    private var sessionLive = false

    private var retryRunnable: Runnable? = null
    private var stallWatchdog: Runnable? = null
    private val uiHandler = Handler(Looper.getMainLooper())
    private var playerListener: Player.Listener? = null

    // Robustness state
    private var variants: List<StreamVariants.Variant> = emptyList()
    private var variantIndex = 0
    private var variantRetries = 0
    private var softwareStartWatchdog: Runnable? = null
    private var engineSwitchUsed = false
    private var stallReloadUsed = false
    private var decoderRetries = 0
    private var playbackFailed = false
    // Frozen-image detector: a periodic position sample during software playback.
    private var freezeSampler: Runnable? = null
    private var lastSoftwarePos = -1L
    private var frozenTicks = 0
    private var freezeRestartUsed = false
    // Engine policy preference passed to EnginePolicy.
    private var enginePref = 3
    // Engine used when a software retry restarts playback.
    private var softwareEngine = Engine.SOFTWARE

    private fun createPlayer(): ExoPlayer {
        val selector = DefaultTrackSelector(this).apply {
            // Audio tracks in the device locale's language are preferred.
            setParameters(
                buildUponParameters().setPreferredAudioLanguage(Locale.getDefault().language).build()
            )
        }
        val lowRam = isLowRamDevice(this)
        // Buffer durations in ms as min/max/start/re-buffer. VOD on low RAM gets
        // 15,000/60,000/1,500/3,000; live on a normal device gets 25,000/90,000/1,000/5,000.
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
        return ExoPlayer.Builder(this)
            .setRenderersFactory(PlayerSupport.renderersFactory(this))
            .setMediaSourceFactory(PlayerSupport.mediaSourceFactory(this))
            .setTrackSelector(selector)
            .setLoadControl(loadControl)
            .build()
    }

    /** Keep the controls + info bar inside the screen's rounded-corner / camera-cutout safe area. */
    private fun installSafeAreaInsets() {
        // Insets are read ignoring visibility, so padding stays put when the system bars hide or
        // show.
        ViewCompat.setOnApplyWindowInsetsListener(playerRoot) { _, insets ->
            val b = insets.getInsetsIgnoringVisibility(
                WindowInsetsCompat.Type.systemBars() or WindowInsetsCompat.Type.displayCutout()
            )
            applySafeAreaInsets(b.left, b.top, b.right, b.bottom)
            // The insets are returned unconsumed so child views still receive them.
            insets
        }
        ViewCompat.requestApplyInsets(playerRoot)
    }

    /** Pad the controls column (all edges) + info bar (start/end/bottom) so nothing sits under a cutout. */
    internal fun applySafeAreaInsets(left: Int, top: Int, right: Int, bottom: Int) {
        // Insets that arrive before the controls exist are ignored.
        val root = controlsRoot ?: return
        root.setPadding(left, top, right, bottom)
        // The original padding is captured once, with -1 marking "not yet", so later insets add to
        // the base instead of piling up. Base 16 plus left 40 always gives 56.
        if (infoPadStart0 < 0) {
            infoPadStart0 = infoBar.paddingStart; infoPadTop0 = infoBar.paddingTop
            infoPadEnd0 = infoBar.paddingEnd; infoPadBottom0 = infoBar.paddingBottom
        }
        infoBar.setPaddingRelative(infoPadStart0 + left, infoPadTop0, infoPadEnd0 + right, infoPadBottom0 + bottom)
    }

    /** Movies/series get the generous buffer; live keeps it modest. */
    internal fun intentIsVod(): Boolean = when (intent.getStringExtra("extra_history_type")) {
        "vod", "series" -> true
        "live" -> false
        else -> !intent.hasExtra("extra_channels_json") // fallback: no channel list == on-demand
    }

    private fun attachPlayer(exo: ExoPlayer) {
        playerView.player = exo
        // Each new player gets the same listener, because rebuilds replace the instance.
        playerListener?.let { exo.addListener(it) }
    }

    /** Replace the player with a fresh one and play the current variant again. */
    private fun rebuildPlayer() {
        if (isFinishing) return
        releasePlayer()
        // If building fails, nothing is attached or played.
        val fresh = runCatching { createPlayer() }.getOrNull() ?: return
        player = fresh
        attachPlayer(fresh)
        playVariant()
    }

    // ----- Single URL -----

    private fun playSingle(url: String, title: String) {
        armResume(intent.getStringExtra("extra_history_type"), intent.getStringExtra("extra_history_id"))
        setupSessionUi()
        startPlayback(url)
        if (title.isNotEmpty()) showNowPlaying(title)
        updateInfoForSingle(title, intent.getStringExtra("extra_history_image"))
        recordHistory(intent.getStringExtra("extra_history_type"), title, url,
            intent.getStringExtra("extra_history_image"), intent.getStringExtra("extra_history_id"))
    }

    // ----- Channel list (live) -----

    private fun playChannel(index: Int) {
        // An out-of-range index is ignored and channelIndex is left unchanged.
        if (index < 0 || index >= channels.size) return
        channelIndex = index
        val ch = channels[index]
        // When no type is given, the channel is recorded as "live".
        val type = intent.getStringExtra("extra_history_type") ?: "live"
        armResume(type, ch.id)
        setupSessionUi()
        startPlayback(ch.url)
        // Channels are shown numbered from 1.
        showNowPlaying("${index + 1}. ${ch.name}")
        updateInfoForChannel(index, ch)
        if (sessionLive) flashInfoBar()
        recordHistory(type, ch.name, ch.url, ch.image, ch.id)
    }

    // ----- Playback core (engine policy) -----

    private fun startPlayback(url: String) {
        currentPlayUrl = url
        playbackFailed = false
        // Per-URL budgets (stall reload, freeze restart, engine switch) start over, and the
        // previous URL's timers are cancelled so they cannot act on this one.
        resetSeekState(); stallReloadUsed = false; freezeRestartUsed = false
        softwareRetries = 0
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
        when (val first = EnginePolicy.first(pref)) {
            // Android/Software both run the app-owned software engine.
            Engine.ANDROID, Engine.SOFTWARE -> startSoftwarePlayback(first)
            Engine.EXO -> startExoPlayback()
        }
    }

    /** Engage the app-owned ExoPlayer pipeline for the current URL. */
    private fun startExoPlayback() {
        stopSoftware()
        armFirstFrameWatchdog()
        if (player == null) {
            player = runCatching { createPlayer() }.getOrNull()
            // If building fails, the error is shown and player stays null, so the next call tries
            // to build again.
            attachPlayer(player ?: run { showPlayFailed(0); return })
        }
        playerView.visibility = View.VISIBLE
        variants = StreamVariants.variantsFor(currentPlayUrl)
        variantIndex = 0
        StreamHint.goodVariant(currentPlayUrl)?.let { hint ->
            val i = variants.indexOfFirst { it.url == hint }
            // Not found (-1) and index 0 both leave the default of 0.
            if (i > 0) variantIndex = i
        }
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
            softwareFormFailures++
            val step = SoftwareRescue.nextStep(softwareFormIndex, softwareFormFailures, softwareForms.size)
            if (step != SoftwareRescue.Step.GIVE_UP) {
                // Moving to a new form clears its failure count. softwareRetries keeps growing
                // across forms and drives both the backoff and the attempt label.
                if (step == SoftwareRescue.Step.NEXT_FORM) { softwareFormIndex++; softwareFormFailures = 0 }
                softwareRetries++
                disarmSoftwareStartWatchdog()
                stopFreezeSampler()
                // The label shows the next attempt number, so the first retry shows 2.
                showLoading(getString(R.string.connecting_retry, softwareRetries + 1))
                // Only one retry stays queued, because a start-watchdog failure can land while a
                // retry is pending.
                retryRunnable?.let { uiHandler.removeCallbacks(it) }
                val run = Runnable {
                    // By the time this fires the activity may be finishing or ExoPlayer may have
                    // taken over.
                    if (!isFinishing && usingSoftware) startSoftwarePlayback(softwareEngine)
                }
                // A form switch waits a fixed 800 ms. Retries on the same form use StreamRetry
                // backoff.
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
            // One engine switch per startPlayback. The stall watchdog spends the same flag when it
            // switches the other way.
            engineSwitchUsed = true
            startExoPlayback(); return
        }
        // Reached when ExoPlayer was already running, or when its one shot has been spent.
        showPlayFailed(0)
    }

    /** Records a software-engine buffering report below 100%. */
    internal fun noteSoftwareBuffering(percent: Float) {
        if (percent < 100f) lastBufferingNoteMs = SystemClock.uptimeMillis()
    }

    /** Did the software engine report <100% buffering in the last 10 s? */
    internal fun softwareRecentlyBuffering(): Boolean {
        val t = lastBufferingNoteMs
        // The check t > 0 excludes the -1 "never" value. For example, a note at 50,000 ms is still
        // recent at 59,999 ms but not at 60,000 ms.
        return t > 0 && SystemClock.uptimeMillis() - t < 10_000L
    }

    // ----- Robustness: retry ladder + stall watchdog -----

    /** VOD gets a looser stall threshold. */
    internal fun stallWatchdogDelayMs(): Long = if (intentIsVod()) 45_000L else 30_000L

    /** The software engine's first attempt uses a generous window; retries
     *  fail fast so the ladder advances in bounded time. */
    internal fun softwareStartWatchdogDelayMs(retriesSoFar: Int): Long =
        if (retriesSoFar == 0) 25_000L else 12_000L

    private fun armStallWatchdog() {
        disarmStallWatchdog()
        val run = Runnable {
            if (isFinishing || usingSoftware) return@Runnable
            val exo = player ?: return@Runnable
            // Only STATE_BUFFERING counts as a stall. Idle, ready and ended are left alone.
            val buffering = exo.playbackState == Player.STATE_BUFFERING
            if (!buffering) return@Runnable
            // The first stall reloads the variant and re-arms. The next goes to the software
            // engine while the switch is unused, otherwise to the error screen.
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
        disarmSoftwareStartWatchdog()
        val run = Runnable {
            // The watchdog does nothing once the engine reports playing.
            if (isFinishing || !usingSoftware || softwarePlaying) return@Runnable
            handleSoftwareFailure() // rotate a form / fall back
        }
        // The window depends on the retry count when it is armed: 25 s on the first attempt, 12 s
        // afterwards.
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
        stopFreezeSampler()
        lastSoftwarePos = -1L; frozenTicks = 0
        val run = object : Runnable {
            override fun run() {
                // Once playback stops or the engine changes, the sampler stops reposting itself.
                if (isFinishing || !usingSoftware || !softwarePlaying) return
                if (!softwarePaused) {
                    // A missing engine or a throwing position() reads as 0.
                    val pos = try { software?.position() ?: 0L } catch (e: Exception) { 0L }
                    // Buffering isn't a freeze — don't tick while the engine recently reported buffering.
                    if (softwareRecentlyBuffering()) {
                        frozenTicks = 0
                        // While buffering, the baseline only moves forward and the tick count
                        // stays at zero.
                        if (pos > lastSoftwarePos) lastSoftwarePos = pos
                    } else if (lastSoftwarePos < 0) {
                        lastSoftwarePos = pos
                    } else if (pos > lastSoftwarePos + 500) {
                        lastSoftwarePos = pos; frozenTicks = 0
                    } else if (lastSoftwarePos > 0) {
                        // Position frozen while playing: after 3 samples restart the
                        // stream once; a second freeze goes to the failure ladder.
                        frozenTicks++
                        if (frozenTicks >= 3) {
                            // Reset so the next sample sets a fresh baseline. After the one
                            // restart this sample returns without reposting itself, so sampling
                            // ends until startFreezeSampler runs again.
                            frozenTicks = 0; lastSoftwarePos = -1L
                            if (!freezeRestartUsed) {
                                freezeRestartUsed = true
                                showLoading(getString(R.string.connecting))
                                try {
                                    software?.play(currentPlayUrl)
                                } catch (e: Exception) {
                                    handleSoftwareFailure()
                                }
                                return
                            }
                            stopFreezeSampler(); handleSoftwareFailure(); return
                        }
                    }
                }
                // Paused playback keeps sampling but never ticks.
                uiHandler.postDelayed(this, 5_000L)
            }
        }
        uiHandler.postDelayed(run, 5_000L)
        freezeSampler = run
    }

    private fun stopFreezeSampler() {
        freezeSampler?.let { uiHandler.removeCallbacks(it) }
        freezeSampler = null
    }

}
