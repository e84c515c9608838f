/*
 * Plays a URL through the platform MediaPlayer and shows it in a SurfaceView centred inside a
 * black container, which is inserted behind the parent's other children. play() resets the player,
 * attaches the surface if it is already valid, sets the data source with a fixed User-Agent header
 * and prepares asynchronously. The prepared listener then starts playback, and either that start
 * or the first rendered frame reports onPlaying, at most once per play(). Container layout
 * changes, surface callbacks, video size changes and setFitMode all lead to applySize, which gets
 * the view size and buffer size from VideoSizing. Most player calls swallow exceptions; failures
 * in play(), in the start after prepare, or from the error listener reach callback.onError.
 */
package com.galvonia.app

import android.content.Context
import android.graphics.Color
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.media.PlaybackParams
import android.net.Uri
import android.os.Build
import android.view.Gravity
import android.view.SurfaceHolder
import android.view.SurfaceView
import android.view.View
import android.widget.FrameLayout

/**
 * SoftwarePlayer backed by the platform MediaPlayer.
 *
 * Rendered into a SurfaceView that sits on a black container.
 * We size the video surface ourselves to honour the chosen fit mode,
 * re-applying on every size change.
 */
class AndroidPlayerController(
    context: Context,
    private val parent: FrameLayout,
    private val callback: SoftwarePlayerCallback
) : SoftwarePlayer {

    // Black background behind the video surface.
    private val container = FrameLayout(context).apply {
        layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        setBackgroundColor(Color.BLACK)
        clipChildren = true
        keepScreenOn = true
        // Starts hidden; play() makes it visible and stop() hides it again.
        visibility = View.GONE
    }
    private val surfaceView = SurfaceView(context).apply {
        // Stays 0x0 until applySize runs with a laid-out container.
        layoutParams = FrameLayout.LayoutParams(0, 0, Gravity.CENTER)   // size set by applySize()
    }
    private val player = MediaPlayer()

    /**
     * Both the prepared listener and the rendering-start info can fire for one stream, so this
     * flag keeps onPlaying to a single call; play() and stop() clear it.
     */
    private var playingNotified = false
    /**
     * Once set by release(), play() returns at once, because the MediaPlayer can no longer be
     * used.
     */
    private var released = false

    /**
     * Zero until the size listener reports positive dimensions; play() clears them for each new
     * stream.
     */
    private var videoW = 0
    private var videoH = 0
    /**
     * Passed unchanged to VideoSizing; setFitMode replaces it and re-sizes.
     */
    private var fitMode = 2

    // Tracks we picked — pre-API 29 fallback for reading the current track.
    private var lastAudioTrack = -1
    /**
     * -1 means no track picked; these are read only when getSelectedTrack is unavailable or finds
     * nothing.
     */
    private var lastSubtitleTrack = -1

    init {
        container.addView(surfaceView)
        parent.addView(container, 0)  // behind the parent's other children
        // The container has zero size before its first layout, so this listener is what gets the
        // first real sizing pass.
        container.addOnLayoutChangeListener { _, _, _, _, _, _, _, _, _ -> applySize() }

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                // The surface can appear after play() has already run, so it is attached here;
                // play() covers the opposite order.
                try { player.setSurface(holder.surface) } catch (e: Exception) { }
                applySize()
            }
            override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {
                applySize()
            }
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                try { player.setSurface(null) } catch (e: Exception) { }
            }
        })

        try {
            player.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_MOVIE)
                    .build()
            )
        } catch (e: Exception) { }

        player.setOnPreparedListener { mp ->
            try { mp.start() } catch (e: Exception) { callback.onError(); return@setOnPreparedListener }
            notifyPlayingOnce()
        }
        player.setOnInfoListener { _, what, _ ->
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) notifyPlayingOnce()
            false
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call a
        // completion listener.
        player.setOnErrorListener { _, _, _ -> callback.onError(); true }
        player.setOnBufferingUpdateListener { _, percent -> callback.onBuffering(percent.toFloat()) }
        player.setOnVideoSizeChangedListener { _, width, height ->
            if (width > 0 && height > 0) {
                videoW = width; videoH = height
                // Both are posted so the resize and the callback run on the view's thread, not
                // inside the player listener.
                container.post { applySize() }
                container.post { callback.onVideoSize(width, height) }
            }
        }
    }

    private fun notifyPlayingOnce() {
        if (playingNotified) return
        playingNotified = true
        callback.onPlaying()
    }

    private fun applySize() {
        val cw = container.width
        val ch = container.height
        // Skipped until layout; the layout listener calls this again once the size is known.
        if (cw <= 0 || ch <= 0) return
        val (w, h) = VideoSizing.surfaceSize(cw, ch, videoW, videoH, fitMode)
        if (w <= 0 || h <= 0) return

        val lp = surfaceView.layoutParams as FrameLayout.LayoutParams
        // Reassigning layoutParams requests a new layout, so it is done only when the size
        // actually differs.
        if (lp.width != w || lp.height != h) {
            lp.width = w; lp.height = h; lp.gravity = Gravity.CENTER
            surfaceView.layoutParams = lp
        }
        // Buffer size for the chosen fit mode.
        val (bw, bh) = VideoSizing.bufferSize(cw, ch, videoW, videoH, fitMode)
        // Sets the buffer size separately from the view size that was set above.
        try { surfaceView.holder.setFixedSize(bw, bh) } catch (e: Exception) { }
    }

    override fun play(url: String) {
        if (released) return
        container.visibility = View.VISIBLE
        playingNotified = false
        videoW = 0; videoH = 0
        try {
            // Returns the player to idle so a new data source can be set after an earlier stream
            // or error.
            player.reset()
            val surface = surfaceView.holder.surface
            if (surface != null && surface.isValid) player.setSurface(surface)
            player.setDataSource(
                container.context, Uri.parse(url),
                mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 13) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36")
            )
            player.prepareAsync()
        } catch (e: Exception) {
            callback.onError()
        }
    }

    override fun stop() {
        try { player.stop() } catch (e: Exception) { }
        playingNotified = false
        container.visibility = View.GONE
    }

    override fun release() {
        released = true
        try { player.release() } catch (e: Exception) { }
        parent.removeView(container)
    }

    override fun togglePause() {
        try { if (player.isPlaying) player.pause() else player.start() } catch (e: Exception) { }
    }

    /**
     * Reports -1 when the duration can't be read, while position() falls back to 0.
     */
    override fun length(): Long = try { player.duration.toLong() } catch (e: Exception) { -1L }
    override fun position(): Long = try { player.currentPosition.toLong() } catch (e: Exception) { 0L }
    override fun seekTo(ms: Long) { try { player.seekTo(ms.toInt()) } catch (e: Exception) { } }

    private fun tracksOf(type: Int, label: String): List<SoftwareTrack> = try {
        val infos = player.trackInfo ?: emptyArray()
        val out = ArrayList<SoftwareTrack>()
        for (i in infos.indices) {
            val info = infos[i] ?: continue
            if (info.trackType == type) {
                val lang = try { info.language } catch (e: Exception) { null }
                // Ids are indexes into the full trackInfo array, but the label numbers count only
                // matching tracks. With infos [video, audio "eng", audio "und"], this gives id 1
                // "Audio 1 (eng)" and id 2 "Audio 2".
                out.add(SoftwareTrack(i, if (!lang.isNullOrEmpty() && lang != "und") "$label ${out.size + 1} ($lang)" else "$label ${out.size + 1}"))
            }
        }
        out
    } catch (e: Exception) { emptyList() }

    override fun audioTracks(): List<SoftwareTrack> = tracksOf(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO, "Audio")
    /**
     * Each call numbers its tracks from 1, so a subtitle and a timed-text track can both be
     * labelled "Subtitle 1".
     */
    override fun subtitleTracks(): List<SoftwareTrack> =
        tracksOf(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE, "Subtitle") +
        tracksOf(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT, "Subtitle")

    override fun currentAudioTrack(): Int {
        // getSelectedTrack needs API 29; below that, or when it returns a negative value, the last
        // id passed to setAudioTrack is used.
        if (Build.VERSION.SDK_INT >= 29) try {
            val sel = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO)
            if (sel >= 0) return sel
        } catch (e: Exception) { }
        return lastAudioTrack
    }

    override fun setAudioTrack(id: Int) {
        try { player.selectTrack(id); lastAudioTrack = id } catch (e: Exception) { }
    }

    override fun currentSubtitleTrack(): Int {
        if (Build.VERSION.SDK_INT >= 29) try {
            val sel = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_SUBTITLE)
            if (sel >= 0) return sel
            val selTimed = player.getSelectedTrack(MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_TIMEDTEXT)
            if (selTimed >= 0) return selTimed
        } catch (e: Exception) { }
        return lastSubtitleTrack
    }

    override fun setSubtitleTrack(id: Int) {
        try {
            if (id < 0) {
                // A negative id turns subtitles off by deselecting whatever is current, which on
                // older APIs is the remembered id.
                val current = currentSubtitleTrack()
                if (current >= 0) player.deselectTrack(current)
                lastSubtitleTrack = -1
            } else {
                player.selectTrack(id)
                lastSubtitleTrack = id
            }
        } catch (e: Exception) { }
    }

    override fun setFitMode(mode: Int) { fitMode = mode; applySize() }

    override fun setSpeed(rate: Float) {
        try { player.playbackParams = PlaybackParams().setSpeed(rate) } catch (e: Exception) { }
    }

    /**
     * Returns the container, not the SurfaceView, so callers get the black background and
     * visibility handling with it.
     */
    override fun videoView(): View = container
}
