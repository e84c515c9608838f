package com.galvonia.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.IptvStandIn
import stubs.PanelStandIn
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.net.URL
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger
import kotlin.concurrent.thread

/** The stand-in servers, started once for the whole run, and the ways the tests begin. */
object Stands {
    val panel: PanelStandIn by lazy { PanelStandIn.start(0, Path.of("stubs/servers/panel.properties")) }
    val iptv: IptvStandIn by lazy { IptvStandIn.start(0, Path.of("stubs/servers/iptv-catalogue.txt")) }

    /** A loopback port where nothing answers. */
    private val deadPort: Int by lazy { ServerSocket(0).use { it.localPort } }

    /** Points the app's panel settings at the panel stand-in. */
    fun usePanel() {
        System.setProperty("galvonia.panel", panel.base())
        System.setProperty("galvonia.appDownload", panel.base() + "/app.apk")
    }

    /** Points the panel setting where nothing answers: every check fails. */
    fun panelDown() {
        System.setProperty("galvonia.panel", "http://127.0.0.1:$deadPort")
    }

    /**
     * Behind the licence check: saves the session that a successful check would have saved, with a
     * playlist of the IPTV stand-in (Xtream, or its plain M3U), and takes the panel away, so the
     * app keeps that session.
     */
    fun behindLicence(context: Context, m3u: Boolean = false, host: String = iptv.baseUrl()) {
        panelDown()
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        val playlist = if (m3u) Playlist.M3u(iptv.baseUrl() + "/playlist.m3u?username=demo&password=demo123")
            else Playlist.Xtream(host, "demo", "demo123")
        SessionStore.save(context, CheckResult("active", null, expiry, playlist, customerName = "Test Viewer"))
    }

    /**
     * A loopback port in front of the IPTV stand-in's player_api.php (other paths: 404), as host and
     * port for a playlist: each plain request waits in [hold], given its query, before the
     * stand-in's answer goes back. TLS (https) is refused: the first hello at once, the others only
     * after a plain answer has gone out.
     */
    fun proxy(hold: (String) -> Unit = {}): String {
        val server = ServerSocket(0, 50, InetAddress.getLoopbackAddress())
        val answered = CountDownLatch(1)
        val hellos = AtomicInteger()
        fun serve(s: Socket) {
            val input = s.getInputStream()
            val first = input.read()
            if (first == 0x16) {
                if (hellos.getAndIncrement() > 0) { answered.await(20, TimeUnit.SECONDS); Thread.sleep(300) }
                return
            }
            val reader = input.bufferedReader()
            val target = (first.toChar() + reader.readLine()).split(' ')[1]
            while (!reader.readLine().isNullOrEmpty()) { }
            val api = target.startsWith("/player_api.php?")
            if (api) hold(target.substringAfter('?'))
            val body = if (api) URL(iptv.baseUrl() + target).readBytes() else ByteArray(0)
            s.getOutputStream().write(("HTTP/1.1 ${if (api) "200 OK" else "404 Not Found"}\r\n" +
                "Content-Length: ${body.size}\r\nConnection: close\r\n\r\n").toByteArray() + body)
            answered.countDown()
        }
        thread(isDaemon = true) { while (true) server.accept().let { s -> thread(isDaemon = true) { s.use(::serve) } } }
        return "127.0.0.1:${server.localPort}"
    }

    /**
     * A new process: the app's process-wide pollers and guards start afresh. Robolectric keeps
     * Kotlin objects between tests in one JVM and drops only their queued ticks.
     */
    fun newProcess() {
        fun reset(o: Any, field: String, v: Any) =
            o.javaClass.getDeclaredField(field).apply { isAccessible = true }.set(null, v)
        reset(BroadcastCenter, "running", false)
        reset(BroadcastCenter, "state", AnnounceState())
        reset(SessionGuard, "foregroundCount", 0)
        reset(SessionGuard, "checking", false)
        reset(ContentModeWatcher, "running", false)
        // FileProvider keeps the paths it read from an earlier test's app, whose folders are gone.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
    }

    /** A new process and the app's own start-up as a launch runs it (SplashActivity.onCreate initialises the stores). */
    fun appStarted() {
        newProcess()
        org.robolectric.Robolectric.buildActivity(SplashActivity::class.java).create().destroy()
    }

    /** Lets the main looper and wall time run together, so loopback answers and timers both arrive. */
    fun run(ms: Long) {
        val end = System.currentTimeMillis() + ms
        while (System.currentTimeMillis() < end) step()
    }

    /** Runs the looper until the condition holds; fails after the timeout (wall ms). */
    fun until(timeoutMs: Long = 15_000, what: String = "condition", cond: () -> Boolean) {
        val end = System.currentTimeMillis() + timeoutMs
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            step()
        }
    }

    private fun step() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(2)
    }

    /** The activity the last one started, built and brought up as Android would. */
    fun <T : Activity> next(from: Activity, type: Class<T>): T {
        val intent = shadowOf(from).nextStartedActivity
        check(intent?.component?.className == type.name) { "expected ${type.simpleName}, got ${intent?.component}" }
        return org.robolectric.Robolectric.buildActivity(type, intent).setup().get()
    }

    fun idle() = ShadowLooper.idleMainLooper()
}
