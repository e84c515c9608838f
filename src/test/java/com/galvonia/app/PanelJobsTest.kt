package com.galvonia.app

import android.app.Application
import android.content.Intent
import android.graphics.Color
import android.os.Looper
import android.provider.Settings
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import java.io.File
import java.nio.file.Path
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stubs.PanelStandIn

/** Jobs 5-8 against the panel stand-in: update offer and gate, announcement, session guard, content mode. */
@RunWith(RobolectricTestRunner::class)
class PanelJobsTest {

    companion object {
        /** A second panel: no announcement, and the update is required before a trial or payment. */
        val gatePanel: PanelStandIn by lazy { PanelStandIn.start(0, Path.of("src/test/resources/panel-gate.properties")) }
    }

    private val app: Application get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        Stands.appStarted()
        generateSequence { shadowOf(app).nextStartedActivity }.count()
    }

    // ── Job 5: update ──

    @Test
    fun updateOfferDownloadsAndOpensTheInstaller() {
        val dash = dashboardAfterAnnounce(Stands.panel)
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.updateOverlay).visibility)
        assertEquals("Version 3.15", text(dash, R.id.tvUpdateVersion))
        assertEquals("A new version is ready.", text(dash, R.id.tvUpdateMsg))
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        dash.findViewById<View>(R.id.btnUpdateNow).performClick()
        assertEquals(app.getString(R.string.update_downloading), text(dash, R.id.tvUpdateTitle))
        Stands.until(what = "download") { dash.findViewById<View>(R.id.updateOverlay).visibility == View.GONE }
        assertTrue(text(dash, R.id.tvUpdateProgress).startsWith("100%\n"))
        assertEquals(40000L, File(dash.cacheDir, "update.apk").length())
        val install = started().single { it.action == Intent.ACTION_VIEW }
        assertEquals("content://com.galvonia.app.fileprovider/cache/update.apk", install.dataString)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertTrue(install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    }

    @Test
    fun activationOffersTheUpdateAndInstallsOnceThePermissionIsGiven() {
        Stands.usePanel()
        shadowOf(app.packageManager).setCanRequestPackageInstalls(false)
        // another screen started the broadcasts; their first announcement arrives as this screen opens
        BroadcastCenter.start()
        Stands.idle()
        val calls = ApiClient.http.dispatcher
        while (calls.runningCallsCount() + calls.queuedCallsCount() > 0) Thread.sleep(5)
        val ctl = activation()
        val act = ctl.get()
        assertEquals(View.VISIBLE, act.findViewById<View>(R.id.updateOverlayAct).visibility)
        assertEquals(app.getString(R.string.update_available), text(act, R.id.tvUpdateTitleAct))
        act.findViewById<View>(R.id.btnUpdateNowAct).performClick()
        Stands.until(what = "download") { act.findViewById<View>(R.id.updateOverlayAct).visibility == View.GONE }
        // without the per-app install permission the app asks for it first
        assertEquals(app.getString(R.string.update_need_permission), ShadowToast.getTextOfLatestToast())
        val ask = started().single { it.action == Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES }
        assertEquals("package:com.galvonia.app", ask.dataString)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        ctl.pause().resume()
        assertEquals("content://com.galvonia.app.fileprovider/cache/update.apk",
            started().single { it.action == Intent.ACTION_VIEW }.dataString)
    }

    @Test
    fun requiredUpdateGatesTrialAndPayment() {
        use(gatePanel)
        val act = activation().get()
        val overlay = act.findViewById<View>(R.id.updateOverlayAct)
        Stands.until(what = "offer") { overlay.visibility == View.VISIBLE }
        click(act, R.id.tvUpdateLaterAct)
        click(act, R.id.btnTrial)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(app.getString(R.string.update_required), text(act, R.id.tvUpdateTitleAct))
        assertEquals(app.getString(R.string.update_gate_trial_msg), text(act, R.id.tvUpdateMsgAct))
        assertEquals(View.GONE, act.findViewById<View>(R.id.panelName).visibility)
        click(act, R.id.tvUpdateLaterAct)
        // paying goes through name, content, package and number, then meets the gate
        click(act, R.id.btnPay)
        act.findViewById<EditText>(R.id.etName).setText("Test Viewer")
        click(act, R.id.btnConfirmName)
        click(act, R.id.boxFamily)
        click(act, R.id.btnConfirmStart)
        click(act, R.id.boxPkg1)
        act.findViewById<EditText>(R.id.etNumber).setText("03001234567")
        click(act, R.id.btnPayNow)
        assertEquals(View.VISIBLE, overlay.visibility)
        assertEquals(app.getString(R.string.update_gate_msg), text(act, R.id.tvUpdateMsgAct))
    }

    // ── Job 6: announcement banner ──

    @Test
    fun announcementBannerShowsTitleInGoldAndWhite() {
        val dash = dashboardAfterAnnounce(Stands.panel)
        assertEquals(View.VISIBLE, dash.findViewById<View>(R.id.bannerRoot).visibility)
        val title = dash.findViewById<TextView>(R.id.tvAnnounceTitle).text as Spanned
        assertEquals("Notice | Panel stand-in", title.toString())
        fun colourAt(i: Int) = title.getSpans(i, i + 1, ForegroundColorSpan::class.java).single().foregroundColor
        assertEquals(Color.rgb(255, 201, 60), colourAt(0))
        assertEquals(Color.WHITE, colourAt(title.length - 1))
        assertEquals("This panel is a stand-in on this machine.", text(dash, R.id.tvAnnounceMsg))
    }

    @Test
    fun announcementOffShowsNoBanner() {
        val dash = dashboardAfterAnnounce(gatePanel)
        assertEquals(View.GONE, dash.findViewById<View>(R.id.bannerRoot).visibility)
    }

    // ── Job 7: session guard ──

    @Test
    fun sessionGuardKeepsTheSessionOnAFailedCheckAndEndsItOnARefusal() {
        Stands.behindLicence(app)
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        assertTrue(settings.window.attributes.flags and WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON != 0)
        // the first check, 5 s after the app came forward, finds the panel down (and retries 4 s later)
        clock(5_000); settle(); clock(4_000); settle()
        assertTrue(SessionStore.isActivated(app))
        assertTrue(started().none { it.component?.className == ActivationActivity::class.java.name })
        // the next check, 45 s on, gets the panel's refusal
        Stands.usePanel()
        clock(45_000)
        Stands.until(what = "session cleared") { !SessionStore.isActivated(app) }
        val open = started().single { it.component?.className == ActivationActivity::class.java.name }
        assertEquals("pending", open.getStringExtra("extra_status"))
        val act = Robolectric.buildActivity(ActivationActivity::class.java, open).setup().get()
        assertEquals(app.getString(R.string.msg_pending), text(act, R.id.tvMessage))
    }

    // ── Job 8: content mode ──

    @Test
    fun contentModeSwitchesToAdultWithANewCodeAndClearsTheCaches() {
        Stands.usePanel()
        val xc = xtreamCacheFile()
        val settings = Robolectric.buildActivity(SettingsActivity::class.java).setup().get()
        click(settings, R.id.tileContentMode)
        val cm = Stands.next(settings, ContentModeActivity::class.java)
        settle()
        click(cm, R.id.boxAdult)
        assertEquals(app.getString(R.string.enter_code_label), text(cm, R.id.tvPinStage))
        keys(cm, "1234")
        assertEquals(app.getString(R.string.confirm_code_label), text(cm, R.id.tvPinStage))
        keys(cm, "1234")
        settle()
        assertEquals(View.VISIBLE, cm.findViewById<View>(R.id.panelWait).visibility)
        assertEquals(app.getString(R.string.switching_to_adult), text(cm, R.id.tvWaitTitle))
        assertEquals("2:00", text(cm, R.id.tvWaitTimer))
        assertTrue(xc.exists())
        // the panel answers "pending" at the first poll (5 s) and has switched by the second
        advanceUntil("first poll") { text(cm, R.id.tvWaitTimer) == "1:55" }
        assertEquals(View.VISIBLE, cm.findViewById<View>(R.id.panelWait).visibility)
        advanceUntil("done banner") { cm.findViewById<View>(R.id.tvMainDone).visibility == View.VISIBLE }
        assertEquals("✓ " + app.getString(R.string.switch_done_adult), text(cm, R.id.tvMainDone))
        assertEquals("adult", AppPrefs.contentMode)
        Stands.until(what = "cache cleared") { !xc.exists() }
        // back to Family needs no code
        click(cm, R.id.boxFamily)
        settle()
        assertEquals(app.getString(R.string.switching_to_family), text(cm, R.id.tvWaitTitle))
        assertEquals(View.GONE, cm.findViewById<View>(R.id.panelPin).visibility)
    }

    @Test
    fun adultCodeMustMatchItsConfirmationAndLaterTheSavedCode() {
        Stands.usePanel()
        var cm = Robolectric.buildActivity(ContentModeActivity::class.java).setup().get()
        settle()
        click(cm, R.id.boxAdult)
        keys(cm, "1234")
        keys(cm, "4321")
        assertEquals(app.getString(R.string.codes_mismatch), ShadowToast.getTextOfLatestToast())
        assertEquals(app.getString(R.string.enter_code_label), text(cm, R.id.tvPinStage))
        // a code saved with the account earlier is entered, not chosen; the panel refuses a wrong one
        ApiClient.contentSetCode(DeviceIdentityStore.get(app).deviceKey, "2468") {}
        settle()
        cm = Robolectric.buildActivity(ContentModeActivity::class.java).setup().get()
        settle()
        click(cm, R.id.boxAdult)
        assertEquals(app.getString(R.string.enter_your_code), text(cm, R.id.tvPinStage))
        keys(cm, "1357")
        settle()
        assertEquals(app.getString(R.string.wrong_code), ShadowToast.getTextOfLatestToast())
        assertEquals("○", text(cm, R.id.dot1))
        assertEquals(View.VISIBLE, cm.findViewById<View>(R.id.panelPin).visibility)
    }

    @Test
    fun aModeSwitchedElsewhereClearsTheCachesThroughTheWatcher() {
        Stands.behindLicence(app)
        AppPrefs.markContentCleared(app)   // today's clear is done
        Robolectric.buildActivity(DashboardActivity::class.java).setup()
        // the Dashboard's checks, and the guard's first one (5 s), fail while the panel is away
        settle(); clock(5_000); settle(); clock(4_000); settle()
        val xc = xtreamCacheFile()
        // the panel switches this device to adult, asked for elsewhere; the watcher polls every 5 s
        Stands.usePanel()
        val key = DeviceIdentityStore.get(app).deviceKey
        ApiClient.contentSetCode(key, "1234") {}
        settle()
        ApiClient.contentRequest(key, "adult", "1234") { _, _ -> }
        settle()
        assertTrue(xc.exists())
        advanceUntil("watcher") { AppPrefs.contentMode == "adult" }
        Stands.until(what = "cache cleared") { !xc.exists() }
    }

    // ── helpers ──

    private fun xtreamCacheFile() =
        XtreamCache.targetFile(XtreamCache.keyFor("http://tv.example/player_api.php"))!!.apply { writeText("{}") }

    private fun use(panel: PanelStandIn) {
        System.setProperty("galvonia.panel", panel.base())
        System.setProperty("galvonia.appDownload", panel.base() + "/app.apk")
    }

    /** Activation as MainActivity opens it for a device that is not active. */
    private fun activation() = Robolectric.buildActivity(ActivationActivity::class.java,
        Intent(app, ActivationActivity::class.java).putExtra("extra_status", "pending")).setup()

    /**
     * The device waits on Activation until [panel]'s announce.php has arrived; then its licence comes
     * through (behind the licence check: the panel, which would refuse it, goes away) and the
     * Dashboard opens with the announce state the app already holds.
     */
    private fun dashboardAfterAnnounce(panel: PanelStandIn): DashboardActivity {
        use(panel)
        activation()
        Stands.until(what = "announce") { BroadcastCenter.state.rates != null }
        Stands.behindLicence(app)
        return Robolectric.buildActivity(DashboardActivity::class.java).setup().get()
    }

    private fun started(): List<Intent> = generateSequence { shadowOf(app).nextStartedActivity }.toList()

    private fun text(a: android.app.Activity, id: Int) = a.findViewById<TextView>(id).text.toString()

    private fun click(a: android.app.Activity, id: Int) = assertTrue(a.findViewById<View>(id).performClick())

    private fun keys(a: android.app.Activity, digits: String) = digits.forEach {
        click(a, listOf(R.id.key0, R.id.key1, R.id.key2, R.id.key3, R.id.key4, R.id.key5, R.id.key6,
            R.id.key7, R.id.key8, R.id.key9)[it - '0'])
    }

    /** Moves the app's clock on, running the timers due. */
    private fun clock(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Moves the clock on in small steps, each panel answer let in, until [cond] holds. */
    private fun advanceUntil(what: String, cond: () -> Boolean) {
        var ms = 0L
        while (!cond()) {
            check(ms < 20_000) { "no $what" }
            clock(250); settle(); ms += 250
        }
    }

    /** Waits, the clock held, until no panel call is in flight and what their answers posted has run. */
    private fun settle() {
        val end = System.currentTimeMillis() + 15_000
        val http = ApiClient.http.dispatcher
        do {
            while (http.runningCallsCount() + http.queuedCallsCount() > 0) {
                check(System.currentTimeMillis() < end) { "panel calls still running" }
                Thread.sleep(2)
            }
            Stands.idle()
        } while (http.runningCallsCount() + http.queuedCallsCount() > 0)
    }
}
