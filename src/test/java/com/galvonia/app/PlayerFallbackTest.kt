package com.galvonia.app

import android.app.Activity
import androidx.media3.common.Player
import com.galvonia.app.PlayerRig.exo
import com.galvonia.app.PlayerRig.loading
import com.galvonia.app.PlayerRig.shown
import com.galvonia.app.PlayerRig.status
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The player's fallback chain, branch by branch, each through the player as the app starts it:
 * decoder retry and rebuild, retries by error code, the next variant, the software engine's URL
 * forms and retries, the switch between engines, the watchdogs, and the "play failed" end.
 */
@RunWith(RobolectricTestRunner::class)
class PlayerFallbackTest {
    private val ctx get() = PlayerRig.ctx

    /** A provider in front of the stand-in: a rule per path ("404", "junk", "hang"), else a redirect to it. */
    private val rules = ConcurrentHashMap<String, String>()
    private val asked = CopyOnWriteArrayList<String>()      // "exo /path" or "sw /path"
    private val hung = CountDownLatch(1)
    private lateinit var front: HttpServer
    private lateinit var base: String

    @Before
    fun begin() {
        PlayerRig.begin()
        front = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
        front.executor = Executors.newCachedThreadPool { r -> Thread(r).apply { isDaemon = true } }
        front.createContext("/") { ex -> answer(ex) }
        front.start()
        base = "http://127.0.0.1:${front.address.port}"
    }

    @After
    fun end() {
        PlayerRig.end()
        hung.countDown()
        front.stop(0)
    }

    private fun answer(ex: HttpExchange) {
        val path = ex.requestURI.path
        val who = if (ex.requestHeaders.getFirst("User-Agent").orEmpty().startsWith("ExoPlayerLib")) "exo" else "sw"
        asked += "$who $path"
        when (rules["$who $path"] ?: rules[path]) {
            "404" -> ex.sendResponseHeaders(404, -1)
            "junk" -> "no media here".toByteArray().let { ex.sendResponseHeaders(200, it.size.toLong()); ex.responseBody.write(it) }
            "hang" -> { ex.sendResponseHeaders(200, 0); hung.await() }
            else -> { ex.responseHeaders.add("Location", PlayerRig.host + path); ex.sendResponseHeaders(302, -1) }
        }
        ex.close()
    }

    /** A live channel as a history item plays it: PlayLauncher.playSingle on the live engine setting. */
    private fun live(url: String, engine: Int): PlayerActivity {
        AppPrefs.setPlayerEngine(ctx, engine)
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayLauncher.playSingle(from, true, url, "Galvonia News 24", "live", "101")
        return PlayerRig.opened(from)
    }

    /** The "try N" labels the player showed while [until] did not yet hold. */
    private fun tries(a: PlayerActivity, stepped: Boolean = true, until: () -> Boolean): List<String> {
        val seen = ArrayList<String>()
        var last = ""
        val look = { a.status.let { if (it != last && it.contains("try")) seen += it; last = it }; until() }
        if (stepped) PlayerRig.ladder("fallback", look) else Stands.until(what = "fallback", cond = look)
        return seen.map { it.substringAfter("(").substringBefore(")") }
    }

    private fun PlayerActivity.onSoftware() = !loading && exo == null && !shown(R.id.playerView)

    @Test
    fun decoderErrorsRetryThenRebuildThenSwitchToTheSoftwareEngine() {
        val threads = CopyOnWriteArrayList<Thread>()
        PlayerRig.aacDecoder { threads += Thread.currentThread(); throw IllegalStateException("decoder broke") }
        val a = PlayerRig.movie(engine = 0)
        assertEquals(emptyList<String>(), tries(a) { a.onSoftware() })   // 4xxx: no same-variant retries
        assertEquals(3, threads.size)
        assertSame(threads[0], threads[1])          // retried on the same player
        assertNotSame(threads[1], threads[2])       // then on a rebuilt one
    }

    @Test
    fun exoRetriesByErrorCodeThenMovesToTheNextVariant() {
        PlayerRig.aacDecoder()
        rules["exo /demo/demo123/101"] = "junk"     // the URL as given, then with the HLS type: parse errors
        rules["exo /demo/demo123/101.ts"] = "404"   // HTTP errors
        val a = live("$base/demo/demo123/101", engine = 0)
        assertEquals(listOf("try 2", "try 2", "try 2", "try 3", "try 4"),
            tries(a) { a.exo?.playbackState == Player.STATE_READY })
        assertEquals("$base/demo/demo123/101.m3u8", a.exo!!.currentMediaItem!!.localConfiguration!!.uri.toString())
        assertFalse(asked.any { it.startsWith("sw") })
    }

    @Test
    fun softwareFormsRetryTheFirstThenMoveOnAndTheOneThatPlayedIsRemembered() {
        rules["sw /demo/demo123/101"] = "404"
        rules["sw /demo/demo123/101.ts"] = "404"
        val a = live("$base/demo/demo123/101", engine = 2)
        assertEquals(listOf("try 2", "try 3", "try 4", "try 5"), tries(a, stepped = false) { !a.loading })
        assertEquals(listOf("/101", "/101", "/101", "/101.ts", "/101.m3u8"), asked.map { it.substringAfter("demo123") })
        PlayerRig.stop(a)
        asked.clear()
        val b = live("$base/demo/demo123/101", engine = 2)
        Stands.until(what = "playing again") { !b.loading }
        assertEquals(listOf("sw /demo/demo123/101.m3u8"), asked)
    }

    @Test
    fun softwareGivesUpToExoPlayerOnceThenPlayFails() {
        val gone = "http://127.0.0.1:${ServerSocket(0).use { it.localPort }}/movie/demo/demo123/201.mp4"
        AppPrefs.setVodEngine(ctx, 2)
        val from = Robolectric.buildActivity(Activity::class.java).setup().get()
        PlayLauncher.playSingle(from, false, gone, "Harbour Chase", "vod", "201")
        val a = PlayerRig.opened(from)
        // the software engine: first try and two retries; ExoPlayer: first try and three retries
        assertEquals(listOf("try 2", "try 3", "try 2", "try 3", "try 4"), tries(a) { !a.status.startsWith("Connecting") })
        assertEquals("This stream could not be played (2001)", a.status)
        assertTrue(a.loading && !a.shown(R.id.pbPlayer))
    }

    @Test
    fun stallWatchdogReloadsThenSwitchesEnginesAndTheStartWatchdogRetries() {
        PlayerRig.aacDecoder()
        rules["/demo/demo123/101"] = "hang"
        val a = live("$base/demo/demo123/101", engine = 0)
        PlayerRig.still("ExoPlayer buffering") { a.exo?.playbackState == Player.STATE_BUFFERING && asked.size == 1 }
        PlayerRig.idle(30_000)
        PlayerRig.still("reload") { asked == listOf("exo /demo/demo123/101", "exo /demo/demo123/101") }
        PlayerRig.idle(30_000)
        PlayerRig.still("software engine asked") { asked.lastOrNull() == "sw /demo/demo123/101" }
        assertNull(a.exo)
        assertEquals("Connecting…", a.status)
        PlayerRig.idle(25_000)
        assertEquals("Connecting… (try 2)", a.status)
    }

    @Test
    fun firstFrameWatchdogHandsTheAutomaticEngineOverToSoftware() {
        PlayerRig.aacDecoder()
        val a = PlayerRig.movie(engine = 3)         // automatic: ExoPlayer first
        PlayerRig.still("ExoPlayer ready") { a.exo?.playbackState == Player.STATE_READY }
        PlayerRig.idle(7_900)
        assertTrue(a.exo != null && a.loading)      // audio only: no first frame
        PlayerRig.idle(100)
        Stands.until(what = "software engine playing") { a.onSoftware() }
    }

    @Test
    fun frozenSoftwarePlaybackRestartsOnceThenGoesToTheRetries() {
        PlayerRig.mediaInfo("${PlayerRig.host}/movie/demo/demo123/201.mp4", 240_000) {
            scheduleBufferUnderrunAtOffset(5_000, 600_000)
        }
        val a = PlayerRig.movie(engine = 1)         // Android's MediaPlayer
        Stands.until(what = "MediaPlayer playing") { !a.loading }
        PlayerRig.idle(19_000)
        assertFalse(a.loading)
        PlayerRig.idle(1_000)                       // a third sample without progress: restart
        assertEquals("Connecting…", a.status)
        Stands.until(what = "playing after the restart") { !a.loading }
        PlayerRig.idle(20_000)                      // frozen again: the failure ladder
        assertEquals("Connecting… (try 2)", a.status)
    }

    @Test
    fun unsupportedAudioHandsOverToSoftwareAndTheStreamIsRemembered() {
        val a = PlayerRig.movie(engine = 0)         // no AAC decoder: no playable audio track
        PlayerRig.still("hand-over at once, before any retry") { a.onSoftware() }
        PlayerRig.stop(a)
        val b = PlayerRig.movie(engine = 0)
        assertNull(b.exo)                           // straight to the software engine
        Stands.until(what = "software engine playing") { b.onSoftware() }
    }
}
