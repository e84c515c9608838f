/*
 * Drives ActivationActivity under Robolectric, with real HTTP calls to a local panel server and
 * the Choreographer paused so the test controls every frame and timer. Helpers open the screen
 * with a given status, wait until no panel call is running and then idle one frame, and step the
 * main looper in whole seconds. Tests cover the device id and key and copying them, the message
 * for each check status, the trial's name and content steps and refusals, and payment through
 * package, number, approval polling and the activation wait. TestPanel lets a test set panel data
 * by key and make every order read as paid.
 */
package com.galvonia.app

import android.content.ClipboardManager
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.TextView
import java.nio.file.Path
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowToast
import stubs.PanelStandIn

/**
 * Jobs 2-4 on the Activation screen against the panel stand-in: the screen itself (device id/key,
 * copy, status message, Reload), the free trial and the payment flow. The update gate in front of
 * trial and payment is job 5's.
 */
@RunWith(RobolectricTestRunner::class)
class ActivationJobsTest {
    /** The panel stand-in with data set by the test; only here may an order be marked PAID. */
    private class TestPanel : PanelStandIn(0, Path.of("stubs/servers/panel.properties")) {
        /**
         * Volatile, so a value set on the test thread is seen by the thread that calls statusOf to
         * answer a request.
         */
        @Volatile var paid = false
        /**
         * Lets a test write panel["key"] = "value" straight into the panel's properties.
         */
        operator fun set(key: String, value: String) { data.setProperty(key, value) }
        /**
         * With paid set, every order reads as PAID. Otherwise the base panel's answer for that
         * order and age is used.
         */
        override fun statusOf(order: Long, ageMs: Long) = if (paid) "PAID" else super.statusOf(order, ageMs)
    }

    private val app = RuntimeEnvironment.getApplication()
    /**
     * Kept so that tearDown can stop the server; it stays null when a test uses the default panel.
     */
    private var own: TestPanel? = null

    @Before
    fun setUp() {
        // Frames wait for the clock, which moves only as the test moves it (1 ms a frame).
        ShadowChoreographer.setPaused(true)
        ShadowChoreographer.setFrameDelay(Duration.ofMillis(1))
        // Each test starts from the same panel and app state; tearDown calls usePanel again after
        // stopping a test panel.
        Stands.usePanel()
        Stands.appStarted()
    }

    @After
    fun tearDown() {
        own?.stop()
        Stands.usePanel()
    }

    /**
     * Starts a fresh TestPanel, remembers it, and points the app at it through the panel system
     * property.
     */
    private fun testPanel() = TestPanel().also { own = it; System.setProperty("galvonia.panel", it.base()) }

    /** Opens Activation with the status as MainActivity sends it, and lets its own check answer. */
    private fun open(status: String = "pending"): ActivationActivity {
        val intent = Intent(app, ActivationActivity::class.java).putExtra(ActivationActivity.EXTRA_STATUS, status)
        // setup() runs the activity through create, start and resume. answered then waits for the
        // check the screen starts on opening.
        return Robolectric.buildActivity(ActivationActivity::class.java, intent).setup().get().also { answered() }
    }

    /** Until the app's panel calls are answered and the answers applied on screen (one frame). */
    private fun answered() {
        // Waiting is bounded at 15 seconds, so a hung call fails the test with a message instead
        // of blocking it.
        val end = System.currentTimeMillis() + 15_000
        // A call counts as running from dispatch until its response is handled. Zero therefore
        // means every answer has reached the code that posts it to the main thread.
        while (ApiClient.http.dispatcher.runningCallsCount() > 0) {
            check(System.currentTimeMillis() < end) { "timed out waiting for the panel's answers" }
            Thread.sleep(2)
        }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))   // one frame, then the posted answers
    }

    /** Moves the clock in one-second steps, one tick of the screen's timers each. */
    private fun clock(ms: Long) = repeat((ms / 1000).toInt()) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1)) }
    private fun s(id: Int) = app.getString(id)
    private fun toast() = ShadowToast.getTextOfLatestToast()?.toString()
    private fun ActivationActivity.text(id: Int) = findViewById<TextView>(id)!!.text.toString()
    private fun ActivationActivity.shown(id: Int) = findViewById<View>(id)!!.visibility == View.VISIBLE
    /**
     * performClick returns true only when a click listener handled the tap, so a tap on a view
     * with no listener fails here.
     */
    private fun ActivationActivity.tap(id: Int) = assertTrue(findViewById<View>(id)!!.performClick())
    private fun ActivationActivity.type(id: Int, s: String) = findViewById<EditText>(id)!!.setText(s)

    private fun ActivationActivity.reload() {
        tap(R.id.btnReload)
        answered()
        // The button is enabled again only once the check is over, which proves the reload
        // finished.
        assertTrue(findViewById<View>(R.id.btnReload)!!.isEnabled)
    }

    /** Name and content, as in both flows; leaves the screen on the payment panel. */
    private fun ActivationActivity.toPayPanel() {
        tap(R.id.btnPay)
        type(R.id.etName, "Ali Khan")
        tap(R.id.btnConfirmName)
        tap(R.id.boxFamily)
        tap(R.id.btnConfirmStart)
        // A name and the family content box are enough to reach the package step of the payment
        // flow.
        assertTrue(shown(R.id.panelPay))
    }

    @Test
    fun activationShowsAndCopiesTheDeviceAndReloadRechecks() {
        // The status passed in the intent decides the first message; "error" shows msg_error
        // before any reload.
        val a = open("error")
        // DeviceIdentityStore returns the stored identity, so these are the same values the screen
        // shows.
        val id = DeviceIdentityStore.get(app)
        assertEquals(id.deviceId, a.text(R.id.tvDeviceId))
        assertEquals(id.deviceKey, a.text(R.id.tvDeviceKey))
        assertEquals(s(R.string.msg_error), a.text(R.id.tvMessage))
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        a.tap(R.id.btnCopyId)
        assertEquals(id.deviceId, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Device ID copied", toast())
        a.tap(R.id.btnCopyKey)
        assertEquals(id.deviceKey, clipboard.primaryClip!!.getItemAt(0).text)
        assertEquals("Device Key copied", toast())

        a.tap(R.id.btnReload)
        // Straight after the tap, before any answer, the screen shows the checking message and
        // disables Reload.
        assertEquals(s(R.string.msg_checking), a.text(R.id.tvMessage))
        assertFalse(a.findViewById<View>(R.id.btnReload)!!.isEnabled)
        answered()
        assertTrue(a.findViewById<View>(R.id.btnReload)!!.isEnabled)
        assertEquals(s(R.string.msg_pending), a.text(R.id.tvMessage))
        // After the check the button's label is back to the plain reload text.
        assertEquals(s(R.string.reload), a.text(R.id.btnReload))
    }

    @Test
    fun reloadShowsTheMessageOfEachStatusAndErrorWithoutAnswer() {
        val panel = testPanel()
        val a = open()
        // Each status set on the panel maps to its own message, and on_hold shares the pending
        // one. The status is the assertion message.
        for ((status, msg) in listOf("expired" to R.string.msg_expired, "disabled" to R.string.msg_disabled,
                "blocked" to R.string.msg_blocked, "no_playlist" to R.string.msg_no_playlist,
                "error" to R.string.msg_error, "on_hold" to R.string.msg_pending)) {
            panel["check.status"] = status
            a.reload()
            assertEquals(status, s(msg), a.text(R.id.tvMessage))
        }
        // Without an answer, the first round leaves the checking message on screen. Only after the
        // second round, 4 s later, does the error show.
        Stands.panelDown()
        a.tap(R.id.btnReload)
        answered()
        assertEquals(s(R.string.msg_checking), a.text(R.id.tvMessage))
        clock(4000)   // the check's second round
        answered()
        assertEquals(s(R.string.msg_error), a.text(R.id.tvMessage))
    }

    @Test
    fun freeTrialTakesNameAndContentAndShowsThePanelsRefusal() {
        val a = open()
        // A trial first asks for a name, on the same name panel that payment uses, with the trial
        // title.
        a.tap(R.id.btnTrial)
        assertTrue(a.shown(R.id.panelName))
        assertEquals(s(R.string.free_trial), a.text(R.id.tvNameTitle))
        // A one-letter name padded with spaces is refused, and the name panel stays open.
        a.type(R.id.etName, "  A ")
        a.tap(R.id.btnConfirmName)
        assertEquals(s(R.string.err_enter_name), toast())
        assertTrue(a.shown(R.id.panelName))
        a.type(R.id.etName, "Ali")
        a.tap(R.id.btnConfirmName)
        assertTrue(a.shown(R.id.panelContent))
        assertEquals(s(R.string.confirm_start), a.text(R.id.btnConfirmStart))
        a.tap(R.id.btnConfirmStart)
        assertEquals(s(R.string.err_choose_content), toast())
        // The adult box is tapped first and then the family box; after that, confirming starts the
        // trial request.
        a.tap(R.id.boxAdult)
        a.tap(R.id.boxFamily)
        a.tap(R.id.btnConfirmStart)
        answered()
        // The default panel refuses the trial as used; the screen goes back to the main card with
        // that toast.
        assertTrue(a.shown(R.id.cardMain))
        assertEquals(s(R.string.err_trial_used), toast())
        // the refusal marks the trial used: the next tap shows the check's used-trial notice
        a.tap(R.id.btnTrial)
        assertTrue(a.shown(R.id.panelNotice))
        assertEquals("This device has already used its trial.", a.text(R.id.tvNoticeEnglish))
    }

    @Test
    fun trialNoticesComeFromTheChecksFieldsAndRefusalsHaveTheirOwnOutcome() {
        // The trial notices come from the fields of the check, so each change is followed by a
        // reload before the tap.
        val panel = testPanel()
        panel["trial.open"] = "0"
        val a = open()
        a.tap(R.id.btnTrial)
        assertTrue(a.shown(R.id.panelNotice))
        // With the trial closed, the tap shows the notice in both languages instead of the name
        // step.
        assertEquals("مفت ٹرائل ابھی بند ہے", a.text(R.id.tvNoticeUrdu))
        assertEquals("The free trial is closed for now.", a.text(R.id.tvNoticeEnglish))
        a.tap(R.id.btnNoticePay)   // paying stays one tap away
        assertTrue(a.shown(R.id.panelName))
        assertEquals(s(R.string.pay_online), a.text(R.id.tvNameTitle))
        a.tap(R.id.btnBackName)

        panel["trial.open"] = "1"
        panel["trial.used"] = "1"
        panel["trial.used_msg_english"] = ""   // an empty text falls back to the app's own
        a.reload()
        a.tap(R.id.btnTrial)
        assertEquals("اس ڈیوائس پر ٹرائل استعمال ہو چکا ہے", a.text(R.id.tvNoticeUrdu))
        assertEquals(s(R.string.notice_used_english), a.text(R.id.tvNoticeEnglish))
        a.tap(R.id.btnNoticeBack)

        panel["trial.used"] = "0"
        a.reload()
        // The refusal code is set after the reload, because the code is read from the trial
        // request and not from the check.
        panel["trial.refuse_code"] = "RATE_LIMIT"
        a.tap(R.id.btnTrial)
        a.type(R.id.etName, "Ali")
        a.tap(R.id.btnConfirmName)
        a.tap(R.id.boxFamily)
        a.tap(R.id.btnConfirmStart)
        answered()
        // A rate-limit refusal keeps the content step open, so the same tap can try again.
        assertTrue(toast() == s(R.string.err_rate_limit))
        assertTrue(a.shown(R.id.panelContent))   // may be tried again from here
        panel["trial.refuse_code"] = "BLOCKED"
        a.tap(R.id.btnConfirmStart)
        answered()
        assertTrue(toast() == s(R.string.err_blocked))
        // A blocked refusal returns to the main card and shows the disabled message, as a blocked
        // check would.
        assertTrue(a.shown(R.id.cardMain))
        assertEquals(s(R.string.msg_disabled), a.text(R.id.tvMessage))
    }

    @Test
    fun paymentWalksToApprovalAndEndsNotCompletedWhileUnpaid() {
        val a = open()
        // The payment flow uses the same name step with the online-payment title, and its confirm
        // button says continue.
        a.tap(R.id.btnPay)
        assertEquals(s(R.string.pay_online), a.text(R.id.tvNameTitle))
        a.type(R.id.etName, "Ali Khan")
        a.tap(R.id.btnConfirmName)
        assertEquals(s(R.string.continue_btn), a.text(R.id.btnConfirmStart))
        a.tap(R.id.btnConfirmStart)
        assertEquals(s(R.string.err_choose_content), toast())
        a.tap(R.id.boxAdult)
        a.tap(R.id.btnConfirmStart)
        assertTrue(a.shown(R.id.panelPay))
        // the prices of the check (panel.properties), not the built-in 250/700/1250/2000
        assertEquals(listOf("Rs 300", "Rs 800", "Rs 1,500", "Rs 2,500"),
            listOf(R.id.tvPkg1Price, R.id.tvPkg3Price, R.id.tvPkg6Price, R.id.tvPkg12Price).map { a.text(it) })
        assertEquals(s(R.string.pay_btn), a.text(R.id.btnPayNow))
        // Choosing a package puts its price on the pay button and moves the selected mark to that
        // box.
        a.tap(R.id.boxPkg3)
        assertEquals("Pay Rs 800", a.text(R.id.btnPayNow))
        assertTrue(a.shown(R.id.tvPkg3Sel) && !a.shown(R.id.tvPkg1Sel))
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1))   // a frame lays the step out
        val price = a.findViewById<View>(R.id.tvPkg3Price)!!
        // After layout, the selected box must be tall enough to hold the whole price line.
        assertTrue(price.height > 0 && a.findViewById<View>(R.id.boxPkg3)!!.height >= price.bottom)
        a.tap(R.id.btnMethodJazz)
        assertEquals(s(R.string.enter_jazzcash_number), a.text(R.id.tvNumberLabel))
        // Ten digits are refused; a valid number has 11.
        a.type(R.id.etNumber, "0300123456")
        a.tap(R.id.btnPayNow)
        assertEquals(s(R.string.err_enter_number), toast())
        assertTrue(a.shown(R.id.panelPay))
        a.type(R.id.etNumber, "03001234567")
        a.tap(R.id.btnPayNow)
        answered()
        assertTrue(a.shown(R.id.panelApprove))
        assertEquals("Open your JazzCash app and approve the payment request.", a.text(R.id.tvApproveText))
        // The approval window starts at five minutes, shown as minutes and seconds.
        assertEquals("5:00", a.text(R.id.tvApproveTimer))

        // pay_status is polled every 5 s and answers PENDING; the window closes at 300 s
        repeat(59) { clock(5000); answered() }
        assertTrue(a.shown(R.id.panelApprove))
        assertEquals("0:05", a.text(R.id.tvApproveTimer))
        clock(5000)
        assertTrue(a.shown(R.id.panelPayFail))
        assertEquals(s(R.string.not_completed), a.text(R.id.tvPayFailTitle))
        assertEquals(s(R.string.not_completed_text), a.text(R.id.tvPayFailText))
        // Try Again goes back to the package and number step.
        a.tap(R.id.btnTryAgain)
        assertTrue(a.shown(R.id.panelPay))
    }

    @Test
    fun payNowNeedsAPackageAndAMobileNumberOf03AndNineDigits() {
        val a = open()
        a.toPayPanel()
        a.type(R.id.etNumber, "03001234567")
        // A valid number is still refused until a package is chosen; the package check comes
        // first.
        a.tap(R.id.btnPayNow)
        assertEquals(s(R.string.err_choose_package), toast())
        a.tap(R.id.boxPkg1)
        // Refused numbers: 12 digits, the +92 form, a 04 start, a dash, and a letter.
        for (bad in listOf("030012345678", "+923001234567", "04001234567", "0300-1234567", "0300123456a")) {
            // The toast is reset each round, so the toast from an earlier round cannot satisfy the
            // assertion.
            ShadowToast.reset()
            a.type(R.id.etNumber, bad)
            a.tap(R.id.btnPayNow)
            assertEquals(bad, s(R.string.err_enter_number), toast())
            assertTrue(bad, a.shown(R.id.panelPay))
        }
        a.type(R.id.etNumber, "0300 123 4567")   // spaces are taken out first
        a.tap(R.id.btnPayNow)
        answered()
        assertTrue(a.shown(R.id.panelApprove))
    }

    @Test
    fun paidOrderOpensTheActivationWait() {
        // The panel is set to paid before the screen opens, so the first poll after approval
        // already reads PAID.
        testPanel().paid = true
        val a = open()
        a.toPayPanel()
        a.tap(R.id.boxPkg12)
        a.type(R.id.etNumber, "03001234567")
        a.tap(R.id.btnPayNow)
        answered()
        assertTrue(a.shown(R.id.panelApprove))
        // One 5 s tick brings the first status poll. The screen then moves to the activation wait
        // with a three-minute timer.
        clock(5000)
        answered()
        assertTrue(a.shown(R.id.panelWait))
        assertEquals(s(R.string.wait_activating), a.text(R.id.tvWaitCreating))
        assertEquals("3:00", a.text(R.id.tvTimer))
    }
}
