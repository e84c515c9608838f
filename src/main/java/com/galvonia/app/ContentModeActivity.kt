/*
 * Runs a family/adult content-mode switch against the server through four panels (main, PIN
 * keypad, wait countdown, message), only one of which is visible at a time. Tapping a mode either
 * requests the family switch straight away or opens the keypad, which either sets a new four-digit
 * code (entered twice) or takes an existing one before the adult request is posted. A queued or
 * in-progress answer starts a one-second tick on the main-looper handler that counts down, polls
 * the server state every fifth tick and ends when the pending switch clears with the target mode.
 * The fields mode, codeSet and switchEnabled are filled from server replies, and every ApiClient
 * reply is applied through runOnUiThread and dropped once the activity is finishing.
 */
package com.galvonia.app

import android.content.Intent
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

/**
 * Family / Adult content switcher:
 *  - switching to Adult prompts a 4-digit code (set on first time, re-entered thereafter),
 *  - the switch is posted and the app waits 2 min (polling the server state every ~5s)
 *    for the switch to complete,
 *  - on completion the mode is cached locally and the content cache is cleared
 *    so the next load reflects the new mode.
 */
class ContentModeActivity : AppCompatActivity() {

    /**
     * PANEL_* values are the arguments to showPanel, and the MSG_* values choose what the message
     * panel's OK button does.
     */
    private companion object {
        const val PANEL_MAIN = 0
        const val PANEL_PIN = 1
        const val PANEL_WAIT = 2
        const val PANEL_MSG = 3
        const val MSG_TO_MAIN = 0
        const val MSG_TO_DASHBOARD = 1
        /**
         * The countdown runs from 2:00 to 0:00 over this many ticks, then the slow notice appears;
         * polling goes on until WAIT_MAX_SECONDS, which is 480 ticks, or about eight minutes.
         */
        const val WAIT_DISPLAY_SECONDS = 120
        const val WAIT_MAX_SECONDS = 120 * 4   // safety cap
    }

    /**
     * Set in onCreate and passed to every ApiClient call, so nothing that calls the server may run
     * before onCreate.
     */
    private lateinit var deviceKey: String
    private var mode = "family"
    private var codeSet = false
    /**
     * Stays true until a state reply arrives, so taps made before the first refresh are allowed.
     */
    private var switchEnabled = true

    // PIN flow state
    private var pinSetMode = false        // true = first-time set (enter + confirm)
    /**
     * Only reaches 2 in set mode, after the first four digits are stored in firstCode.
     */
    private var pinStage = 1              // 1 = first entry, 2 = confirm
    private var pinBuffer = ""
    private var firstCode = ""
    /**
     * While true, digit and delete presses are ignored, so the buffer cannot change while a code
     * or switch request is outstanding.
     */
    private var pinBusy = false

    // Wait flow state
    private var waitTarget = "adult"
    /**
     * Counts ticks since startWait, and drives the countdown, the 5-second polls, the slow notice
     * and the cap.
     */
    private var waitElapsed = 0
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Posts itself again each second on the main looper, so its view updates run on the UI thread;
     * the chain stops when stopWait removes it or the cap is reached.
     */
    private val waitTick = object : Runnable {
        override fun run() {
            waitElapsed++
            val remaining = (WAIT_DISPLAY_SECONDS - waitElapsed).coerceAtLeast(0)
            val m = remaining / 60
            val s = remaining % 60
            findViewById<TextView>(R.id.tvWaitTimer).text = String.format("%d:%02d", m, s)
            // An equality test, so the slow notice is made visible exactly once, on tick 120.
            if (waitElapsed == WAIT_DISPLAY_SECONDS) {
                findViewById<TextView>(R.id.tvWaitSlow).visibility = View.VISIBLE
            }
            // Polls on ticks 5, 10, 15 and so on, so the server is asked roughly every five
            // seconds.
            if (waitElapsed % 5 == 0) pollWait()
            // At the cap the tick is not posted again and a slow-switch message is shown;
            // otherwise the next tick is scheduled.
            if (waitElapsed >= WAIT_MAX_SECONDS) {
                stopWait()
                showMsg(getString(R.string.content_mode), getString(R.string.switch_slow), MSG_TO_MAIN)
            } else {
                handler.postDelayed(this, 1000)
            }
        }
    }

    // Message-panel dismiss action: 0 = back to main panel, 1 = finish + relaunch dashboard
    private var msgAction = MSG_TO_MAIN

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_content_mode)
        Immersive.apply(this)

        deviceKey = DeviceIdentityStore.get(this).deviceKey
        // Uses the locally cached mode so the pills are right before the server replies.
        mode = AppPrefs.contentMode

        findViewById<View>(R.id.boxFamily).setOnClickListener { onFamilyTap() }
        findViewById<View>(R.id.boxAdult).setOnClickListener { onAdultTap() }

        // ★ back buttons
        findViewById<View>(R.id.btnMainBack).setOnClickListener { finish() }
        findViewById<View>(R.id.btnPinBack).setOnClickListener { showPanel(PANEL_MAIN) }
        // Refreshes with autoWait false so that a switch that is still pending does not pull the
        // user straight back into the wait panel.
        findViewById<View>(R.id.btnWaitBack).setOnClickListener {
            stopWait(); refreshState(autoWait = false); showPanel(PANEL_MAIN)
        }
        // ★ message panel: OK either just dismisses (action 0) or returns to the
        //    dashboard (action 1)
        findViewById<View>(R.id.btnMsgOk).setOnClickListener {
            if (msgAction == MSG_TO_DASHBOARD) {
                startActivity(Intent(this, DashboardActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
                finish()
            } else {
                // autoWait true here, so a switch still pending on the server reopens the wait
                // panel.
                refreshState(autoWait = true)
                showPanel(PANEL_MAIN)
            }
        }

        // digit buttons
        val digits = mapOf(
            R.id.key1 to "1", R.id.key2 to "2", R.id.key3 to "3",
            R.id.key4 to "4", R.id.key5 to "5", R.id.key6 to "6",
            R.id.key7 to "7", R.id.key8 to "8", R.id.key9 to "9",
            R.id.key0 to "0"
        )
        for ((id, d) in digits) {
            findViewById<Button>(id).setOnClickListener { onDigit(d) }
        }
        // Delete removes the last digit and redraws the dots, but does nothing while a request is
        // busy or the buffer is empty.
        findViewById<Button>(R.id.keyDel).setOnClickListener { if (!pinBusy) { if (pinBuffer.isNotEmpty()) { pinBuffer = pinBuffer.dropLast(1); renderDots() } } }

        renderMain()
        showPanel(PANEL_MAIN)
        // Runs after the panels are set up, because a pending switch in the reply calls startWait,
        // which switches to the wait panel.
        refreshState(autoWait = true)   // fetch current mode; auto-enter WAIT if pending
    }

    override fun onDestroy() {
        // Removes any queued tick so it cannot run against a destroyed activity.
        stopWait()
        super.onDestroy()
    }

    // ─── panels ──────────────────────────────────────────────────────────────

    private fun showPanel(which: Int) {
        // The completion banner is hidden whenever another panel is shown, so it only stays up
        // right after onSwitchDone until the user leaves the main panel.
        if (which != PANEL_MAIN) findViewById<View>(R.id.tvMainDone).visibility = View.GONE
        findViewById<View>(R.id.panelMain).visibility = if (which == PANEL_MAIN) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panelPin).visibility = if (which == PANEL_PIN) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panelWait).visibility = if (which == PANEL_WAIT) View.VISIBLE else View.GONE
        findViewById<View>(R.id.panelMsg).visibility = if (which == PANEL_MSG) View.VISIBLE else View.GONE
        // Moves focus to a default control on each panel for key or D-pad navigation.
        when (which) {
            PANEL_MAIN -> findViewById<View>(R.id.boxFamily).requestFocus()
            PANEL_PIN -> findViewById<View>(R.id.key5).requestFocus()
            PANEL_WAIT -> findViewById<View>(R.id.btnWaitBack).requestFocus()
            PANEL_MSG -> findViewById<View>(R.id.btnMsgOk).requestFocus()
        }
    }

    /**
     * The current mode's pill is green and labelled current, the other is orange with a tap
     * prompt; a mode string that is neither value makes both orange.
     */
    private fun renderMain() {
        findViewById<TextView>(R.id.pillFamily).apply {
            text = getString(if (mode == "family") R.string.content_current else R.string.tap_to_switch)
            setBackgroundResource(if (mode == "family") R.drawable.bg_button_green else R.drawable.bg_button_orange)
        }
        findViewById<TextView>(R.id.pillAdult).apply {
            text = getString(if (mode == "adult") R.string.content_current else R.string.tap_to_switch)
            setBackgroundResource(if (mode == "adult") R.drawable.bg_button_green else R.drawable.bg_button_orange)
        }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    // ─── state ───────────────────────────────────────────────────────────────

    private fun refreshState(autoWait: Boolean) {
        ApiClient.contentState(deviceKey) { s ->
            if (s == null) return@contentState
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                mode = s.mode
                codeSet = s.codeSet
                switchEnabled = s.switchEnabled
                AppPrefs.setContentMode(this, s.mode)
                renderMain()
                // The server's pending value names the target mode, so startWait shows the
                // matching title.
                if (autoWait && s.pending.isNotEmpty()) startWait(s.pending)
            }
        }
    }

    // ─── main taps ───────────────────────────────────────────────────────────

    private fun onFamilyTap() {
        if (!switchEnabled) { showMsg(getString(R.string.content_mode), getString(R.string.switch_disabled_msg), MSG_TO_MAIN); return }
        if (mode == "family") {
            toast(getString(R.string.already_family)); return
        }
        // family needs no code
        requestSwitch("family", null)
    }

    private fun onAdultTap() {
        if (!switchEnabled) { showMsg(getString(R.string.content_mode), getString(R.string.switch_disabled_msg), MSG_TO_MAIN); return }
        if (mode == "adult") {
            toast(getString(R.string.already_adult)); return
        }
        // With no code stored on the server the keypad starts in set mode (enter and confirm),
        // otherwise in entry mode.
        if (codeSet) startPin(setMode = false) else startPin(setMode = true)
    }

    // ─── PIN entry ───────────────────────────────────────────────────────────

    private fun startPin(setMode: Boolean) {
        // Resets all keypad state, so mismatch restarts and NO_CODE replies also begin again from
        // the first entry.
        pinSetMode = setMode
        pinStage = 1
        pinBuffer = ""
        firstCode = ""
        pinBusy = false
        findViewById<TextView>(R.id.tvPinTitle).text =
            getString(if (setMode) R.string.set_code_title else R.string.adult_content_title)
        findViewById<TextView>(R.id.tvPinStage).text =
            getString(if (setMode) R.string.enter_code_label else R.string.enter_your_code)
        // note line only shows while setting a new code
        findViewById<TextView>(R.id.tvPinNote).visibility =
            if (setMode) View.VISIBLE else View.GONE
        findViewById<TextView>(R.id.tvPinHint).text =
            getString(if (setMode) R.string.code_saved_with_account else R.string.kids_code_note)
        renderDots()
        showPanel(PANEL_PIN)
    }

    private fun renderDots() {
        val ids = listOf(R.id.dot1, R.id.dot2, R.id.dot3, R.id.dot4)
        // Fills one dot per digit typed; for example, a buffer of "12" shows ●●○○.
        ids.forEachIndexed { i, id ->
            findViewById<TextView>(id).text = if (i < pinBuffer.length) "●" else "○"
        }
    }

    private fun onDigit(d: String) {
        // Caps the buffer at four digits and blocks input during requests.
        if (pinBusy || pinBuffer.length >= 4) return
        pinBuffer += d
        renderDots()
        if (pinBuffer.length == 4) onPinComplete()
    }

    private fun onPinComplete() {
        // First entry in set mode: the code is kept in firstCode and the buffer is cleared for the
        // confirmation entry.
        if (pinSetMode && pinStage == 1) {
            firstCode = pinBuffer
            pinBuffer = ""
            pinStage = 2
            findViewById<TextView>(R.id.tvPinStage).text = getString(R.string.confirm_code_label)
            renderDots()
            return
        }
        if (pinSetMode && pinStage == 2) {
            // A mismatch throws away both entries and starts the set flow over.
            if (pinBuffer != firstCode) {
                toast(getString(R.string.codes_mismatch))
                startPin(setMode = true)    // restart the set flow
                return
            }
            // first-time set: save the code, then proceed to request the adult switch
            val code = pinBuffer
            pinBusy = true
            ApiClient.contentSetCode(deviceKey, code) { result ->
                runOnUiThread {
                    // The busy flag is cleared before the finishing check.
                    pinBusy = false
                    if (isFinishing) return@runOnUiThread
                    // CODE_ALREADY_SET is handled the same as OK, and the confirmed code is sent
                    // with the adult request.
                    if (result == "OK" || result == "CODE_ALREADY_SET") {
                        codeSet = true
                        // The keypad stays locked until the switch request answers too.
                        pinBusy = true
                        requestSwitch("adult", code) { pinBusy = false }
                    } else if (result == null) toast(getString(R.string.err_network))
                    else toast(getString(R.string.switch_failed))
                }
            }
            return
        }
        // entering existing code → request adult switch
        val code = pinBuffer
        // Entry mode: the typed code goes with the adult request, and the keypad stays locked
        // until the reply.
        pinBusy = true
        requestSwitch("adult", code) {
            pinBusy = false
        }
    }

    // ─── request + wait ──────────────────────────────────────────────────────

    private fun requestSwitch(target: String, code: String?, onDone: (() -> Unit)? = null) {
        ApiClient.contentRequest(deviceKey, target, code) { res, pending ->
            runOnUiThread {
                // onDone runs before any other check, so the keypad is unlocked on every reply,
                // including a null network failure.
                onDone?.invoke()
                if (isFinishing) return@runOnUiThread
                // QUEUED or IN_PROGRESS starts the countdown for the pending target, or for the
                // requested one if pending is null; BAD_CODE clears the typed digits but stays on
                // the keypad for another try.
                when (res) {
                    null -> { toast(getString(R.string.err_network)); return@runOnUiThread }
                    "QUEUED", "IN_PROGRESS" -> startWait(pending ?: target)
                    "NO_CODE" -> startPin(setMode = true)              // no code ever set → set flow
                    "NO_LINE" -> showMsg(getString(R.string.content_mode),
                        getString(R.string.switch_no_line), MSG_TO_MAIN)
                    "BAD_CODE" -> { toast(getString(R.string.wrong_code)); pinBuffer = ""; renderDots() }
                    "RATE_LIMIT" -> toast(getString(R.string.switch_failed))
                    "ALREADY" -> { mode = target; AppPrefs.setContentMode(this, target); renderMain(); showPanel(PANEL_MAIN) }
                    "NOT_ACTIVE" -> finish()
                    "SWITCH_DISABLED" -> showMsg(getString(R.string.content_mode),
                        getString(R.string.switch_disabled_msg), MSG_TO_MAIN)
                    else -> toast(getString(R.string.switch_failed))
                }
            }
        }
    }

    /**
     * Can be reached both from a state refresh and from a switch reply.
     */
    private fun startWait(target: String) {
        waitTarget = target
        waitElapsed = 0
        findViewById<TextView>(R.id.tvWaitTitle).text =
            getString(if (target == "adult") R.string.switching_to_adult else R.string.switching_to_family)
        findViewById<TextView>(R.id.tvWaitTimer).text = "2:00"
        findViewById<TextView>(R.id.tvWaitSlow).visibility = View.GONE
        showPanel(PANEL_WAIT)
        // Removing any queued tick before posting keeps only one tick chain running when startWait
        // is called again.
        stopWait()
        handler.postDelayed(waitTick, 1000)
    }

    private fun stopWait() { handler.removeCallbacks(waitTick) }

    /** Fallback poll: if server says pending cleared, the switch is done. */
    private fun pollWait() {
        // Compares the server state with waitTarget; while pending is non-empty nothing changes
        // and the countdown continues.
        ApiClient.contentState(deviceKey) { s ->
            if (s == null) return@contentState
            runOnUiThread {
                if (isFinishing) return@runOnUiThread
                if (s.pending.isEmpty()) {
                    if (s.mode == waitTarget) { stopWait(); onSwitchDone(s.mode) }
                    else if (waitElapsed >= 10) {   // cleared but wrong mode → failed
                        stopWait(); showMsg(getString(R.string.content_mode), getString(R.string.switch_failed), MSG_TO_MAIN)
                    }
                }
            }
        }
    }

    /**
     * Called from pollWait once the server's pending value is empty and its mode equals
     * waitTarget.
     */
    private fun onSwitchDone(newMode: String) {
        mode = newMode
        AppPrefs.setContentMode(this, newMode)
        // Clears cached content so the next load uses the new mode.
        ContentRefresh.clearAndNotify(this)     // clear cached content for the new mode
        renderMain()
        showPanel(PANEL_MAIN)
        // ★ completion banner on the main panel
        findViewById<TextView>(R.id.tvMainDone).apply {
            text = "✓ " + getString(if (newMode == "adult") R.string.switch_done_adult else R.string.switch_done_family)
            visibility = View.VISIBLE
        }
    }

    /**
     * Keeps the action so the OK handler in onCreate knows whether to go back to the main panel or
     * reopen the dashboard.
     */
    private fun showMsg(title: String, body: String, action: Int) {
        msgAction = action
        findViewById<TextView>(R.id.tvMsgTitle).text = title
        findViewById<TextView>(R.id.tvMsgBody).text = body
        // action 1 = "go to dashboard" (OK button), else just offer Back
        findViewById<Button>(R.id.btnMsgOk).text =
            if (action == MSG_TO_DASHBOARD) "OK" else getString(R.string.back)
        showPanel(PANEL_MSG)
    }
}
