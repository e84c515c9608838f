package com.galvonia.app

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout
import org.videolan.libvlc.LibVLC
import org.videolan.libvlc.Media
import org.videolan.libvlc.MediaPlayer

/**
 * Software (libVLC) player. Renders into [parent] through its own SurfaceView,
 * inserted below the parent's other views.
 *
 * libVLC's event thread is bounced back to the main thread for the callbacks.
 */
class VlcPlayerController(
    context: Context,
    private val parent: FrameLayout,
    private val callback: SoftwarePlayerCallback
) : SoftwarePlayer {

    // Container gives us keep-screen-on + visibility control and holds the
    // surface with the cover stacked above it.
    private val container = FrameLayout(context).apply {
        // Match-parent so the container always spans the whole parent; applySize() reads its width
        // and height.
        layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        setBackgroundColor(0xFF000000.toInt())
        setClipChildren(true)   // the surface floats inside and gets cropped
        setKeepScreenOn(true)   // keep the screen on while video is shown
        visibility = View.GONE
    }

    // The SurfaceView libVLC renders into. Sized by applySize() once the real
    // video + container dimensions are known.
    private val surfaceView = SurfaceView(context).apply {
        // Starts at 0x0 so nothing is drawn until applySize() has real container dimensions.
        layoutParams = FrameLayout.LayoutParams(0, 0, Gravity.CENTER)
    }

    // Black cover shown over a new play until the first frame has had time to settle.
    private val coverView = View(context)

    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Each pending reveal captures this value, so a reveal scheduled for an earlier play() cannot
     * hide the cover of a newer one.
     */
    private var playGen = 0                  // bumped per play(); guards cover reveal
    private var revealRunnable: Runnable? = null
    private var vodContent = false           // set by the host; gates HW decode + caching options
    private var previewMode = false
    private var playingNotified = false
    private var released = false

    private var videoW = 0
    private var videoH = 0
    private var lastAspectApplied: String? = null
    private var aspectAppliedSet = false

    /**
     * Per-media options added in play() override these global defaults for each stream.
     */
    private val libVlc: LibVLC = try {
        LibVLC(context, arrayListOf(
            "--network-caching=1200",
            "--http-reconnect",
            "--clock-jitter=0",
            "--avcodec-skiploopfilter=1",
            "--no-stats"
        ))
    } catch (e: Exception) {
        // Fallback with no args if the options were rejected.
        LibVLC(context)
    }
    private val player: MediaPlayer = MediaPlayer(libVlc)

    init {
        // Index 0 puts the video behind every sibling already in the parent, so overlays stay on
        // top.
        parent.addView(container, 0)  // BELOW all other views
        surfaceView.layoutParams = FrameLayout.LayoutParams(0, 0, Gravity.CENTER)
        container.addView(surfaceView)
        // Cover sits ABOVE the surface; revealed after the first frame.
        coverView.setBackgroundColor(0xFF000000.toInt())
        coverView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT)
        // Added after the surface, so it draws above it until revealed.
        container.addView(coverView)

        // Container size changes alter the surface and buffer sizes, so every relayout re-runs
        // sizing.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applySize() }

        // Attach the surface to the vout, and capture the video's size when it's
        // known so applySize() can size to the true aspect.
        val vout = player.vlcVout
        vout.setVideoView(surfaceView)
        // Runs on libVLC's thread. Zero sizes are ignored so the last known size is kept.
        vout.attachViews { _, _, _, w, h, _, _ ->
            if (w > 0 && h > 0) {
                videoW = w; videoH = h
                // View sizing must run on the main thread.
                mainHandler.post { applySize() }
                // Report the video's size to the host.
                mainHandler.post { callback.onVideoSize(w, h) }
            }
        }

        // Start with best-fit scaling and no forced aspect ratio.
        try {
            player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT)
            player.setAspectRatio(null)
            lastAspectApplied = null
            aspectAppliedSet = true
        } catch (_: Exception) {}

        // Events arrive on libVLC's thread; each handler posts to the main thread before touching
        // views or the host.
        player.setEventListener { ev ->
            if (ev == null) return@setEventListener
            when (ev.type) {
                // Playing can fire again, for example on resume after pause; notifyPlayingOnce()
                // reports only the first per play().
                MediaPlayer.Event.Playing -> mainHandler.post {
                    notifyPlayingOnce()
                    applySize()
                }
                MediaPlayer.Event.Buffering -> mainHandler.post {
                    callback.onBuffering(ev.buffering)
                }
                MediaPlayer.Event.EncounteredError -> mainHandler.post { callback.onError() }
                else -> Unit
            }
        }
    }

    override fun setVodContent(vod: Boolean) { vodContent = vod }

    override fun setPreviewMode(preview: Boolean) { previewMode = preview }

    private fun notifyPlayingOnce() {
        if (!playingNotified && !released) {
            playingNotified = true
            callback.onPlaying()
            // Hide the cover once the first frame has had time to settle.
            scheduleReveal()
            // If libVLC has no audio track selected once the demuxer has tracks,
            // select the first one.
            mainHandler.postDelayed({
                // The delayed task can run after release(); the flag stops calls on a released
                // player.
                if (!released) try {
                    if (player.audioTrack < 0) {
                        val tracks = player.getAudioTracks()
                        if (!tracks.isNullOrEmpty()) {
                            player.setAudioTrack(tracks[0].id)
                        }
                    }
                } catch (_: Exception) {}
            }, 700)
        }
    }

    private fun scheduleReveal() {
        // Only one reveal may be pending at a time.
        cancelReveal()
        val gen = playGen
        // Shorter settle delay for VOD than for live streams.
        val settleMs = if (vodContent) 250L else 800L
        val r = Runnable {
            // A newer play() bumps playGen, so this stale task leaves the cover up.
            if (!released && gen == playGen) coverView.visibility = View.GONE
        }
        mainHandler.postDelayed(r, settleMs)
        revealRunnable = r
    }

    private fun cancelReveal() {
        revealRunnable?.let { mainHandler.removeCallbacks(it) }
        revealRunnable = null
    }

    /** Sizes the surface and its buffer from the container, the video size and
     *  [fitMode], and sets the aspect ratio for the stretching fit modes. */
    private fun applySize() {
        if (released) return
        val cw = container.width
        val ch = container.height
        // Not laid out yet; the layout listener calls again once the container has a size.
        if (cw <= 0 || ch <= 0) return
        val surf = VideoSizing.surfaceSize(cw, ch, videoW, videoH, fitMode)
        val w = surf[0]
        val h = surf[1]
        if (w <= 0 || h <= 0) return
        val lp = surfaceView.layoutParams as FrameLayout.LayoutParams
        // Assigning layoutParams requests a layout pass, so it is skipped when the size is
        // unchanged.
        if (lp.width != w || lp.height != h) {
            lp.width = w
            lp.height = h
            lp.gravity = Gravity.CENTER
            surfaceView.layoutParams = lp
        }
        // Buffer size for the surface holder and libVLC's window.
        val buf = VideoSizing.bufferSize(cw, ch, videoW, videoH, fitMode)
        val bw = buf[0]
        val bh = buf[1]
        try {
            // The holder and libVLC's window get the same dimensions so libVLC renders at the
            // buffer size.
            surfaceView.holder.setFixedSize(bw, bh)
            player.vlcVout.setWindowSize(bw, bh)
        } catch (_: Exception) {}

        // Fit modes 2, 3 and 4 pass the surface's exact "W:H" ratio so the picture
        // fills the whole surface; other modes clear the aspect ratio. Only applied
        // when it changes.
        val stretchAspect: String? =
            if (fitMode == 2 || fitMode == 3 || fitMode == 4) "$w:$h" else null
        // A 1920x800 surface in mode 2 gives "1920:800". aspectAppliedSet forces the first call
        // even when both values are null.
        if (!aspectAppliedSet || lastAspectApplied != stretchAspect) {
            try {
                player.setAspectRatio(stretchAspect)
                lastAspectApplied = stretchAspect
                aspectAppliedSet = true
            } catch (_: Exception) {}
        }
    }

    // Current fit mode, interpreted by VideoSizing in applySize().
    private var fitMode = 2

    override fun play(url: String) {
        if (released) return
        container.visibility = View.VISIBLE
        // Invalidates any reveal still queued from the previous play.
        playGen++
        cancelReveal()
        // Cover the blank period until the first frame settles.
        coverView.visibility = View.VISIBLE
        playingNotified = false
        // Cleared so sizing doesn't use the previous media's dimensions before the new size is
        // reported.
        videoW = 0; videoH = 0
        try {
            player.stop()
            val media = Media(libVlc, Uri.parse(url)).also { m ->
                // Hardware decoding for VOD only; live streams decode in software.
                m.setHWDecoderEnabled(vodContent, false)
            }
            // Reset scaling and aspect ratio for the new media.
            try {
                player.setVideoScale(MediaPlayer.ScaleType.SURFACE_BEST_FIT)
                player.setAspectRatio(null)
                lastAspectApplied = null
                aspectAppliedSet = true
            } catch (_: Exception) {}

            // Cache buffer and clock jitter by playback mode: VOD, live preview, live full screen.
            if (vodContent) {
                // Values are milliseconds and override the global 1200 ms caching for this media
                // only.
                media.addOption(":network-caching=8000")
                media.addOption(":clock-jitter=300")
            } else if (previewMode) {
                media.addOption(":network-caching=3000")
                media.addOption(":clock-jitter=0")
            } else {
                media.addOption(":network-caching=10000")
                media.addOption(":clock-jitter=0")
            }
            media.addOption(":http-reconnect")
            media.addOption(":http-user-agent=Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            player.media = media
            // Must follow the assignment above; releasing first would drop the only reference.
            media.release() // player holds its own ref
            player.play()
        } catch (e: Exception) {
            // Any failure while building or starting the media is reported as a single error; the
            // cover stays up.
            callback.onError()
        }
    }

    override fun stop() {
        cancelReveal()
        try { player.stop() } catch (_: Exception) {}
        // Lets the next Playing event notify the host again.
        playingNotified = false
        container.visibility = View.GONE
    }

    override fun release() {
        // Set first so main-thread tasks already queued (sizing, first-play notice, reveal) do
        // nothing.
        released = true
        cancelReveal()
        try {
            // Cleared before stopping so teardown posts no more events.
            player.setEventListener(null)
            player.stop()
            // Detach the vout from our view so libVLC releases cleanly.
            player.vlcVout.detachViews()
            player.release()
        } catch (_: Exception) {}
        // The LibVLC instance is released after the player built on it.
        try { libVlc.release() } catch (_: Exception) {}
        parent.removeView(container)
    }

    override fun togglePause() {
        try {
            if (player.isPlaying) player.pause() else player.play()
        } catch (_: Exception) {}
    }

    /**
     * -1 means the length is unknown or unavailable.
     */
    override fun length(): Long = try { player.length } catch (_: Exception) { -1L }

    override fun position(): Long = try { player.time } catch (_: Exception) { 0L }

    override fun seekTo(ms: Long) {
        try { player.setTime(ms) } catch (_: Exception) {}
    }

    override fun audioTracks(): List<SoftwareTrack> = try {
        // Tracks with no name get a generic label; a null list becomes empty.
        player.audioTracks?.map { SoftwareTrack(it.id, it.name ?: "Audio") } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    override fun currentAudioTrack(): Int = try { player.audioTrack } catch (_: Exception) { -1 }

    override fun setAudioTrack(id: Int) {
        try { player.setAudioTrack(id) } catch (_: Exception) {}
    }

    override fun subtitleTracks(): List<SoftwareTrack> = try {
        player.spuTracks?.map { SoftwareTrack(it.id, it.name ?: "Subtitle") } ?: emptyList()
    } catch (_: Exception) { emptyList() }

    override fun currentSubtitleTrack(): Int = try { player.spuTrack } catch (_: Exception) { -1 }

    override fun setSubtitleTrack(id: Int) {
        try { player.setSpuTrack(id) } catch (_: Exception) {}
    }

    // Routes through applySize(), the single sizing path.
    override fun setFitMode(mode: Int) {
        // Stored even if applySize() returns early, so the next layout pass uses it.
        fitMode = mode
        applySize()
    }

    override fun setSpeed(rate: Float) {
        try { player.setRate(rate) } catch (_: Exception) {}
    }

    override fun videoView(): View = container
}
