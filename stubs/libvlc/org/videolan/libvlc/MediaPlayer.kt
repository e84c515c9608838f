// Stand-in for libVLC for JVM/Robolectric runs: it decodes nothing. Compiled in place of the
// real library, whose loader ends the process when the native library is missing.
package org.videolan.libvlc

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.SurfaceView
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

/** The video output. Views are kept, but no frame is ever drawn and no video size is reported. */
interface IVLCVout {
    fun interface OnNewVideoLayoutListener {
        fun onNewVideoLayout(vlcVout: IVLCVout, width: Int, height: Int,
                             visibleWidth: Int, visibleHeight: Int, sarNum: Int, sarDen: Int)
    }

    fun setVideoView(videoSurfaceView: SurfaceView?)
    fun attachViews(onNewVideoLayoutListener: OnNewVideoLayoutListener?)
    fun setWindowSize(width: Int, height: Int)
    fun detachViews()
}

/**
 * play() opens the media's URL on a background thread and reads its first bytes: a 2xx answer
 * with a non-empty body gives Buffering(100) then Playing; anything else gives EncounteredError.
 * Events reach the listener on the main thread. Time runs with SystemClock.elapsedRealtime()
 * while playing, scaled by the rate. Call it from one thread (the main thread).
 */
class MediaPlayer(private val libVlc: LibVLC) {

    enum class ScaleType { SURFACE_BEST_FIT }

    class TrackDescription internal constructor(@JvmField val id: Int, @JvmField val name: String?)

    class Event internal constructor(val type: Int, val buffering: Float = 0f) {
        companion object {
            const val Buffering = 0x103
            const val Playing = 0x104
            const val EncounteredError = 0x10a
        }
    }

    fun interface EventListener {
        fun onEvent(event: Event?)
    }

    private enum class State { IDLE, OPENING, PLAYING, PAUSED, ERROR, RELEASED }

    private val mainHandler = Handler(Looper.getMainLooper())
    private var listener: EventListener? = null
    private var state = State.IDLE
    /** Bumped by stop(), a new media and release(); results of an older open are dropped. */
    @Volatile private var generation = 0

    private var baseTime = 0L          // media time (ms) when the clock last (re)started or froze
    private var clockStart = -1L       // elapsedRealtime() when running, -1 when frozen
    private var rate = 1f

    /** Selected ids; -1 is "Disable". */
    private var selectedAudio = -1
    private var selectedSpu = -1

    private var videoScale = ScaleType.SURFACE_BEST_FIT
    private var aspectRatio: String? = null

    val vlcVout: IVLCVout = object : IVLCVout {
        private var view: SurfaceView? = null
        private var layoutListener: IVLCVout.OnNewVideoLayoutListener? = null
        private var windowW = 0
        private var windowH = 0
        override fun setVideoView(videoSurfaceView: SurfaceView?) { view = videoSurfaceView }
        override fun attachViews(onNewVideoLayoutListener: IVLCVout.OnNewVideoLayoutListener?) {
            layoutListener = onNewVideoLayoutListener
        }
        override fun setWindowSize(width: Int, height: Int) { windowW = width; windowH = height }
        override fun detachViews() { view = null; layoutListener = null }
    }

    var media: Media? = null
        set(value) {
            stop()
            field = value
        }

    val isPlaying: Boolean get() = state == State.PLAYING

    /** Nothing is decoded, so the length is never known. */
    val length: Long get() = -1L

    val time: Long
        get() = if (clockStart < 0) baseTime
                else baseTime + ((SystemClock.elapsedRealtime() - clockStart) * rate).toLong()

    fun setTime(time: Long) {
        baseTime = time.coerceAtLeast(0L)
        if (clockStart >= 0) clockStart = SystemClock.elapsedRealtime()
    }

    fun setRate(rate: Float) {
        if (rate <= 0f || rate.isNaN()) return
        val running = clockStart >= 0
        freezeClock()
        this.rate = rate
        if (running) clockStart = SystemClock.elapsedRealtime()
    }

    fun setVideoScale(type: ScaleType) { videoScale = type }

    fun setAspectRatio(aspect: String?) { aspectRatio = aspect }

    fun setEventListener(listener: EventListener?) { this.listener = listener }

    fun play() {
        when (state) {
            State.RELEASED, State.OPENING, State.PLAYING -> return
            State.PAUSED -> {
                state = State.PLAYING
                clockStart = SystemClock.elapsedRealtime()
                post(Event(Event.Playing))
                return
            }
            State.IDLE, State.ERROR -> Unit
        }
        val m = media ?: return
        state = State.OPENING
        val gen = ++generation
        post(Event(Event.Buffering, 0f))
        val url = m.uri.toString()
        val userAgent = m.option("http-user-agent")
        thread(isDaemon = true, name = "libvlc-stand-in-open") {
            val ok = answersWithBytes(url, userAgent)
            mainHandler.post {
                if (gen != generation || state != State.OPENING) return@post
                if (ok) {
                    state = State.PLAYING
                    selectedAudio = AUDIO_ID
                    clockStart = SystemClock.elapsedRealtime()
                    deliver(Event(Event.Buffering, 100f))
                    deliver(Event(Event.Playing))
                } else {
                    state = State.ERROR
                    deliver(Event(Event.EncounteredError))
                }
            }
        }
    }

    fun pause() {
        if (state != State.PLAYING) return
        freezeClock()
        state = State.PAUSED
    }

    fun stop() {
        if (state == State.RELEASED) return
        generation++
        freezeClock()
        baseTime = 0L
        state = State.IDLE
        selectedAudio = -1
        selectedSpu = -1
    }

    /** "Disable" plus one track once the stream has answered; null before (no tracks known). */
    val audioTracks: Array<TrackDescription>?
        @JvmName("audioTracksProperty") get() = if (opened())
            arrayOf(TrackDescription(-1, "Disable"), TrackDescription(AUDIO_ID, "Track 1"))
        else null

    fun getAudioTracks(): Array<TrackDescription>? = audioTracks

    val audioTrack: Int get() = if (opened()) selectedAudio else -1

    fun setAudioTrack(index: Int): Boolean {
        if (audioTracks?.any { it.id == index } != true) return false
        selectedAudio = index
        return true
    }

    /** Nothing is decoded, so no subtitle track is ever found. */
    val spuTracks: Array<TrackDescription>? get() = null

    val spuTrack: Int get() = selectedSpu

    fun setSpuTrack(index: Int): Boolean {
        if (index != -1) return false
        selectedSpu = -1
        return true
    }

    fun release() {
        stop()
        listener = null
        vlcVout.detachViews()
        state = State.RELEASED
    }

    private fun opened() = state == State.PLAYING || state == State.PAUSED

    private fun freezeClock() {
        baseTime = time
        clockStart = -1L
    }

    private fun post(event: Event) {
        val gen = generation
        mainHandler.post { if (gen == generation) deliver(event) }
    }

    private fun deliver(event: Event) {
        listener?.onEvent(event)
    }

    private companion object {
        const val AUDIO_ID = 1

        /** GET [url] and read its first bytes: true for a 2xx answer with a non-empty body. */
        fun answersWithBytes(url: String, userAgent: String?): Boolean {
            return try {
                val conn = URL(url).openConnection()
                conn.connectTimeout = 10_000
                conn.readTimeout = 10_000
                if (userAgent != null) conn.setRequestProperty("User-Agent", userAgent)
                try {
                    if (conn is HttpURLConnection) {
                        conn.requestMethod = "GET"
                        if (conn.responseCode !in 200..299) return false
                    }
                    conn.getInputStream().use { it.read(ByteArray(1024)) > 0 }
                } finally {
                    (conn as? HttpURLConnection)?.disconnect()
                }
            } catch (e: Exception) {
                false
            }
        }
    }
}
