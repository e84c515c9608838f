package com.galvonia.app

import android.app.Activity
import android.content.Context
import android.os.Looper
import androidx.core.content.FileProvider
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.IptvStandIn
import stubs.PanelStandIn
import java.net.ServerSocket
import java.nio.file.Path
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Locale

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
    fun behindLicence(context: Context, m3u: Boolean = false) {
        panelDown()
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            .format(System.currentTimeMillis() + 30L * 24 * 3600 * 1000)
        val playlist = if (m3u) Playlist.M3u(iptv.baseUrl() + "/playlist.m3u?username=demo&password=demo123")
            else Playlist.Xtream(iptv.baseUrl(), "demo", "demo123")
        SessionStore.save(context, CheckResult("active", null, expiry, playlist, customerName = "Test Viewer"))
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
