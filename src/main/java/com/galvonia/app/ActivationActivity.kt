package com.galvonia.app

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider
import java.io.File
import java.text.NumberFormat
import java.util.Locale

/**
 * Activation screen. It shows the device id and key, rechecks the status on Reload, and runs the
 * trial and payment flows through one set of panels. showPanel keeps exactly one of them visible.
 */
class ActivationActivity : AppCompatActivity() {

    private lateinit var tvMessage: TextView
    private lateinit var btnReload: TextView
    private lateinit var pbChecking: ProgressBar

    private lateinit var cardMain: View
    private lateinit var panelName: View
    private lateinit var panelContent: View
    private lateinit var panelWait: View
    private lateinit var panelPay: View
    private lateinit var panelApprove: View
    private lateinit var panelPayFail: View
    private lateinit var panelNotice: View
    private lateinit var tvNoticeUrdu: TextView
    private lateinit var tvNoticeEnglish: TextView
    private lateinit var btnNoticePay: TextView
    private lateinit var rowChecking: View
    private lateinit var rowActions: View
    private lateinit var btnTrial: TextView
    private lateinit var btnPay: TextView

    private lateinit var tvNameTitle: TextView
    private lateinit var tvContentTitle: TextView
    private lateinit var etName: EditText
    private lateinit var boxFamily: View
    private lateinit var boxAdult: View
    private lateinit var btnConfirmStart: TextView

    private lateinit var tvTimer: TextView
    private lateinit var tvWaitCreating: TextView

    private lateinit var boxPkg1: View
    private lateinit var boxPkg3: View
    private lateinit var boxPkg6: View
    private lateinit var boxPkg12: View
    private lateinit var tvPkg1Sel: TextView
    private lateinit var tvPkg3Sel: TextView
    private lateinit var tvPkg6Sel: TextView
    private lateinit var tvPkg12Sel: TextView
    private lateinit var tvPkg1Price: TextView
    private lateinit var tvPkg3Price: TextView
    private lateinit var tvPkg6Price: TextView
    private lateinit var tvPkg12Price: TextView
    private lateinit var btnMethodEasy: TextView
    private lateinit var btnMethodJazz: TextView
    private lateinit var tvNumberLabel: TextView
    private lateinit var etNumber: EditText
    private lateinit var btnBackPay: TextView
    private lateinit var btnPayNow: TextView

    private lateinit var tvApproveText: TextView
    private lateinit var tvApproveTimer: TextView
    private lateinit var tvPayFailTitle: TextView
    private lateinit var tvPayFailText: TextView
    private lateinit var btnTryAgain: TextView

    companion object {
        const val EXTRA_STATUS = "extra_status"
        const val EXTRA_WHATSAPP = "extra_whatsapp"

        // How the payment-failed panel ended — picks the right headline/text/button.
        const val FAIL_NOT_COMPLETED = 0   // approval window expired
        const val FAIL_FAILED = 1          // payment reported failed
        const val FAIL_SOON = 2            // payments not configured yet

        // FLOW_NONE: no flow chosen yet (the main panel).
        private const val FLOW_NONE = 0
        private const val FLOW_TRIAL = 1
        private const val FLOW_PAY = 2

        /**
         * Length of the on-screen countdown. The wait itself runs to WAIT_MAX_SECONDS.
         */
        private const val WAIT_DISPLAY_SECONDS = 180
        private const val WAIT_MAX_SECONDS = 480
        private const val APPROVE_MAX_SECONDS = 300
        /**
         * Panel ids are only compared for equality. They must stay distinct, not consecutive.
         */
        private const val PANEL_MAIN = 0
        private const val PANEL_NAME = 1
        private const val PANEL_CONTENT = 2
        private const val PANEL_WAIT = 3
        private const val PANEL_PAY = 4
        private const val PANEL_APPROVE = 6
        private const val PANEL_PAYFAIL = 7
        private const val PANEL_NOTICE = 8
    }
    /**
     * Read by onBackPressed to step back one panel; only showPanel writes it.
     */
    private var currentPanel = PANEL_MAIN
    private var flow = FLOW_NONE

    private var checking = false
    private var lastStatus = "pending"

    // When the trial is closed or already used, tapping "Free Trial" shows a
    // notice panel instead of the name screen. Each notice has an Urdu and an
    // English text from the server; empty ones fall back to built-in strings.
    private var trialOpen = true
    private var trialUsed = false
    private var trialMsgUrdu = ""
    private var trialMsgEnglish = ""
    private var trialUsedMsgUrdu = ""
    private var trialUsedMsgEnglish = ""

    // In-app update overlay (new-update card → progress card).
    private lateinit var updateOverlayAct: View
    private lateinit var tvUpdateTitleAct: TextView
    private lateinit var tvUpdateVersionAct: TextView
    private lateinit var tvUpdateMsgAct: TextView
    private lateinit var updateProgressAct: ProgressBar
    private lateinit var tvUpdateProgressAct: TextView
    private lateinit var btnUpdateNowAct: TextView
    private lateinit var tvUpdateLaterAct: TextView
    private lateinit var tvUpdateCancelAct: TextView
    private var broadcastStateAct: AnnounceState = AnnounceState()
    /**
     * Kept in one val so addListener and removeListener receive the same instance.
     */
    private val broadcastListenerAct: (AnnounceState) -> Unit = { applyBroadcastAct(it) }
    private var updatePromptShownAct = false
    private var updateDownloadingAct = false
    private var updateCancelledAct = false
    private var pendingInstallFileAct: File? = null

    private var whatsappLink: String? = Config.FALLBACK_WHATSAPP_LINK

    // Choices collected along the trial / payment flow.
    private var selectedContent: String? = null
    private var selectedMonths: String? = null
    /**
     * Matches the method highlighted by selectMethod("easypaisa") in onCreate.
     */
    private var selectedMethod = "easypaisa"
    private var customerName = ""

    // The seller's current prices; defaults until the server responds.
    private var currentRates: Rates = Rates.DEFAULT

    // Guards against double-tapping confirm/pay while a request is in flight.
    private var trialBusy = false
    private var payBusy = false

    private val waitHandler = Handler(Looper.getMainLooper())
    private var waitElapsed = 0
    private var waiting = false

    private val waitTick: Runnable = object : Runnable {
        override fun run() {
            // The flag is what ends the chain. removeCallbacks only clears a tick that is still
            // queued, so any later run exits here once waiting is false or the activity is
            // closing.
            if (!waiting || isFinishing || isDestroyed) return

            waitElapsed++
            val remaining = WAIT_DISPLAY_SECONDS - waitElapsed
            // Counts down from 3:00. After 37 ticks remaining is 143, shown as "2:23".
            if (remaining > 0) {
                val m = remaining / 60
                val s = remaining % 60
                tvTimer.text = String.format("%d:%02d", m, s)
            } else {
                tvTimer.text = "0:00"
                // Near/past the estimate — drop the optimistic line.
                tvWaitCreating.setText(R.string.wait_almost)
            }

            // Polls on every tenth tick (10, 20, … 480), which is 48 checks over a full wait.
            if (waitElapsed % 10 == 0) {
                pollWhileWaiting()
            }

            // The countdown covers only the first 180 seconds, but ticking and polling go on until
            // 480. A slow creation gets five more minutes after the display reads 0:00 before the
            // screen gives up.
            if (waitElapsed >= WAIT_MAX_SECONDS) {
                stopWaiting()
                showPanel(PANEL_MAIN)
                toast(R.string.err_slow)
                return
            }

            waitHandler.postDelayed(this, 1000L)
        }
    }

    // Payment approval window: a fixed 5-minute countdown, polling the order
    // status every 5s. Polls while running are silent; no-response just keeps
    // polling until the window expires.
    private var payOrderId = 0L   // the order awaiting approval
    private var approving = false
    private var apprElapsed = 0
    private val apprTick: Runnable = object : Runnable {
        override fun run() {
            if (!approving || isFinishing || isDestroyed) return
            apprElapsed++

            val rem = APPROVE_MAX_SECONDS - apprElapsed
            // After the first tick rem is 299, shown as "4:59". startApproval set the label to
            // "5:00".
            if (rem > 0) {
                val m = rem / 60
                val s = rem % 60
                tvApproveTimer.text = String.format("%d:%02d", m, s)
            } else {
                tvApproveTimer.text = "0:00"
            }
            // One poll per 5 ticks, so 60 in a full 300-second window. The poll on tick 300 is
            // sent just before the window closes below.
            if (apprElapsed % 5 == 0) pollApproval()
            if (apprElapsed >= APPROVE_MAX_SECONDS) {
                stopApproval()
                showPayFail(FAIL_NOT_COMPLETED)
                return
            }
            waitHandler.postDelayed(this, 1000L)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_activation)
        Immersive.apply(this)

        val identity = DeviceIdentityStore.get(this)

        findViewById<TextView>(R.id.tvDeviceId).text = identity.deviceId
        findViewById<TextView>(R.id.tvDeviceKey).text = identity.deviceKey
        tvMessage = findViewById(R.id.tvMessage)
        btnReload = findViewById(R.id.btnReload)
        pbChecking = findViewById(R.id.pbChecking)

        cardMain = findViewById(R.id.cardMain)
        panelName = findViewById(R.id.panelName)
        panelContent = findViewById(R.id.panelContent)
        panelWait = findViewById(R.id.panelWait)
        panelPay = findViewById(R.id.panelPay)
        panelApprove = findViewById(R.id.panelApprove)
        panelPayFail = findViewById(R.id.panelPayFail)
        panelNotice = findViewById(R.id.panelNotice)
        tvNoticeUrdu = findViewById(R.id.tvNoticeUrdu)
        tvNoticeEnglish = findViewById(R.id.tvNoticeEnglish)
        btnNoticePay = findViewById(R.id.btnNoticePay)
        rowChecking = findViewById(R.id.rowChecking)
        rowActions = findViewById(R.id.rowActions)
        btnTrial = findViewById(R.id.btnTrial)
        btnPay = findViewById(R.id.btnPay)

        tvNameTitle = findViewById(R.id.tvNameTitle)
        tvContentTitle = findViewById(R.id.tvContentTitle)
        etName = findViewById(R.id.etName)
        boxFamily = findViewById(R.id.boxFamily)
        boxAdult = findViewById(R.id.boxAdult)
        btnConfirmStart = findViewById(R.id.btnConfirmStart)
        tvTimer = findViewById(R.id.tvTimer)
        tvWaitCreating = findViewById(R.id.tvWaitCreating)

        boxPkg1 = findViewById(R.id.boxPkg1)
        boxPkg3 = findViewById(R.id.boxPkg3)
        boxPkg6 = findViewById(R.id.boxPkg6)
        boxPkg12 = findViewById(R.id.boxPkg12)
        tvPkg1Sel = findViewById(R.id.tvPkg1Sel)
        tvPkg3Sel = findViewById(R.id.tvPkg3Sel)
        tvPkg6Sel = findViewById(R.id.tvPkg6Sel)
        tvPkg12Sel = findViewById(R.id.tvPkg12Sel)
        tvPkg1Price = findViewById(R.id.tvPkg1Price)
        tvPkg3Price = findViewById(R.id.tvPkg3Price)
        tvPkg6Price = findViewById(R.id.tvPkg6Price)
        tvPkg12Price = findViewById(R.id.tvPkg12Price)
        btnMethodEasy = findViewById(R.id.btnMethodEasy)
        btnMethodJazz = findViewById(R.id.btnMethodJazz)
        tvNumberLabel = findViewById(R.id.tvNumberLabel)
        etNumber = findViewById(R.id.etNumber)
        btnPayNow = findViewById(R.id.btnPayNow)

        tvApproveText = findViewById(R.id.tvApproveText)
        tvApproveTimer = findViewById(R.id.tvApproveTimer)
        tvPayFailTitle = findViewById(R.id.tvPayFailTitle)
        tvPayFailText = findViewById(R.id.tvPayFailText)
        btnTryAgain = findViewById(R.id.btnTryAgain)
        btnBackPay = findViewById(R.id.btnBackPay)

        // Show the cached prices immediately (the gate refreshes them on every check).
        applyRates(AppPrefs.payRates, persist = false)

        // An empty extra counts as missing and falls back to the saved session link.
        whatsappLink = intent.getStringExtra(EXTRA_WHATSAPP)?.takeIf { it.isNotEmpty() }
            ?: SessionStore.whatsapp(this)

        // Without a status extra the screen opens as pending.
        showStatus(intent.getStringExtra(EXTRA_STATUS) ?: "pending")

        btnReload.setOnClickListener { reload() }

        findViewById<View>(R.id.btnCopyId).setOnClickListener {
            copyText(identity.deviceId, getString(R.string.device_id_label))
        }
        findViewById<View>(R.id.btnCopyKey).setOnClickListener {
            copyText(identity.deviceKey, getString(R.string.device_key_label))
        }

        // ── Two-way buttons — both open the SAME customer name → content flow.
        btnTrial.setOnClickListener {
            // A mandatory update blocks the trial creation path too.
            if (UpdatePolicy.shouldGate(BuildConfig.VERSION_CODE, broadcastStateAct)) {
                // The update gate is checked before trial-open and trial-used, so an outdated app
                // shows the update card even when trials are closed.
                showUpdateGateCardAct(broadcastStateAct, fromTrial = true)
                return@setOnClickListener
            }
            // The gate already told us the seller closed the trial, or this device
            // already had one — say so instead of starting the flow. Paying stays
            // one tap away on the notice panel.
            if (!trialOpen) {
                showNotice(trialMsgUrdu, R.string.notice_closed_urdu, trialMsgEnglish, R.string.notice_closed_english)
            } else if (trialUsed) {
                showNotice(trialUsedMsgUrdu, R.string.notice_used_urdu, trialUsedMsgEnglish, R.string.notice_used_english)
            } else {
                flow = FLOW_TRIAL
                applyFlowTitles()
                showPanel(PANEL_NAME)
            }
        }
        // Paying is not gated here; startPayment applies the update rule when Pay is tapped.
        btnPay.setOnClickListener {
            flow = FLOW_PAY
            applyFlowTitles()
            showPanel(PANEL_NAME)
        }

        // ── Customer name panel ─────────────────────────────────────────
        findViewById<View>(R.id.btnBackName).setOnClickListener { showPanel(PANEL_MAIN) }
        findViewById<View>(R.id.btnBackContent).setOnClickListener { showPanel(PANEL_NAME) }
        findViewById<View>(R.id.btnConfirmName).setOnClickListener {
            val name = etName.text?.toString()?.trim() ?: ""
            // The name is trimmed first, so "  A  " counts as one character and is refused.
            if (name.length < 2) { toast(R.string.err_enter_name); return@setOnClickListener }
            customerName = name
            showPanel(PANEL_CONTENT)
        }

        // ── Content-type panel ──────────────────────────────────────────
        boxFamily.setOnClickListener { selectContent("family") }
        boxAdult.setOnClickListener { selectContent("adult") }
        btnConfirmStart.setOnClickListener {
            // Only the paid flow checks content here; startTrial does its own check.
            if (flow == FLOW_PAY) {
                // Paid: content chosen here; the package is picked on the payment panel.
                if (selectedContent == null) {
                    toast(R.string.err_choose_content)
                    return@setOnClickListener
                }
                showPanel(PANEL_PAY)
            }
            else startTrial()
        }

        // Cancel while the server is creating — back to the main panel.
        findViewById<View>(R.id.btnCancelWait).setOnClickListener {
            stopWaiting()
            showPanel(PANEL_MAIN)
        }

        // ── Online payment panel ────────────────────────────────────────
        boxPkg1.setOnClickListener { selectPackage("1") }
        boxPkg3.setOnClickListener { selectPackage("3") }
        boxPkg6.setOnClickListener { selectPackage("6") }
        boxPkg12.setOnClickListener { selectPackage("12") }
        btnMethodEasy.setOnClickListener { selectMethod("easypaisa") }
        btnMethodJazz.setOnClickListener { selectMethod("jazzcash") }
        btnBackPay.setOnClickListener { showPanel(PANEL_CONTENT) }
        btnPayNow.setOnClickListener { startPayment() }

        // Cancel during approval — back to the payment panel (retry / switch method).
        findViewById<View>(R.id.btnCancelApprove).setOnClickListener {
            stopApproval()
            showPanel(PANEL_PAY)
        }

        // ── Payment-failed panel ────────────────────────────────────────
        btnTryAgain.setOnClickListener { showPanel(PANEL_PAY) }   // retry / choose another method
        findViewById<View>(R.id.btnBackLogin).setOnClickListener { showPanel(PANEL_MAIN) }

        // ── Trial notice panel ──────────────────────────────────────────
        findViewById<View>(R.id.btnNoticeBack).setOnClickListener { showPanel(PANEL_MAIN) }
        btnNoticePay.setOnClickListener {
            flow = FLOW_PAY
            applyFlowTitles()
            showPanel(PANEL_NAME)
        }

        // Sets the Pay label before any package is chosen.
        refreshPayButton()
        // Highlights the method that matches the default selectedMethod.
        selectMethod("easypaisa")

        btnReload.requestFocus()

        // Fetch the trial gate right away so the trial button reflects whether
        // the seller has trials open and whether this device already had one.
        refreshTrialState()

        // ── In-app update overlay wiring ────────────────────────────────────
        updateOverlayAct = findViewById(R.id.updateOverlayAct)
        tvUpdateTitleAct = findViewById(R.id.tvUpdateTitleAct)
        tvUpdateVersionAct = findViewById(R.id.tvUpdateVersionAct)
        tvUpdateMsgAct = findViewById(R.id.tvUpdateMsgAct)
        updateProgressAct = findViewById(R.id.updateProgressAct)
        tvUpdateProgressAct = findViewById(R.id.tvUpdateProgressAct)
        btnUpdateNowAct = findViewById(R.id.btnUpdateNowAct)
        tvUpdateLaterAct = findViewById(R.id.tvUpdateLaterAct)
        tvUpdateCancelAct = findViewById(R.id.tvUpdateCancelAct)

        // Start the broadcasts and pick up the prices + update state already collected.
        BroadcastCenter.start()
        // The listener is added only in onStart, so the state already gathered is applied here
        // once. Without this, the first prices and offer would wait for the next broadcast.
        applyBroadcastAct(BroadcastCenter.state)

        btnUpdateNowAct.setOnClickListener { startUpdateDownloadAct() }
        // Dismissing the gate card does not set updatePromptShownAct, so the ordinary offer card
        // can still appear on a later broadcast.
        tvUpdateLaterAct.setOnClickListener {
            // In gate mode "Back" just closes the card — the activation screen
            // stays blocked. In offer mode "Later" stops the offer from reappearing.
            if (updateGateModeAct) updateGateModeAct = false else updatePromptShownAct = true
            updateOverlayAct.visibility = View.GONE
        }
        tvUpdateCancelAct.setOnClickListener {
            updateCancelledAct = true
            updateDownloadingAct = false
            updateOverlayAct.visibility = View.GONE
        }
    }

    override fun onStart() {
        super.onStart()
        BroadcastCenter.addListener(broadcastListenerAct)
    }

    override fun onStop() {
        // Stop listening once the screen is no longer visible.
        BroadcastCenter.removeListener(broadcastListenerAct)
        super.onStop()
    }

    override fun onResume() {
        super.onResume()
        // Return from "allow install from this source" — kick off the pending install.
        val pending = pendingInstallFileAct
        if (pending != null) {
            // Cleared before the checks, so a refused permission or a missing file leads to one
            // toast, not one on every later resume.
            pendingInstallFileAct = null
            // From API 26 an app needs the per-app install permission. If it is still refused
            // here, the customer came back from settings without granting it.
            if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
                Toast.makeText(this, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            } else if (pending.exists()) launchInstallAct(pending)
        }
    }

    override fun onDestroy() {
        stopWaiting()
        stopApproval()
        super.onDestroy()
    }

    @Deprecated("Deprecated in Java")
    override fun onBackPressed() {
        // Step BACK one panel instead of closing the app.
        when (currentPanel) {
            // Only the main panel lets the default back handling close the screen. The notice
            // panel falls to the else branch and returns to main.
            PANEL_MAIN -> super.onBackPressed()              // at the main menu — exit
            PANEL_NAME -> showPanel(PANEL_MAIN)
            PANEL_CONTENT -> showPanel(PANEL_NAME)
            PANEL_PAY -> showPanel(PANEL_CONTENT)
            // Leaving approval or waiting stops its tick and polling before the panel changes.
            PANEL_APPROVE -> { stopApproval(); showPanel(PANEL_PAY) }   // cancel approval, back to payment
            PANEL_PAYFAIL -> showPanel(PANEL_MAIN)
            PANEL_WAIT -> { stopWaiting(); showPanel(PANEL_MAIN) }
            else -> showPanel(PANEL_MAIN)
        }
    }

    private fun copyText(text: String, label: String) {
        val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
        clipboard.setPrimaryClip(ClipData.newPlainText(label, text))
        Toast.makeText(this, getString(R.string.copied_fmt, label), Toast.LENGTH_SHORT).show()
    }

    private fun toast(resId: Int) {
        Toast.makeText(this, resId, Toast.LENGTH_LONG).show()
    }

    private fun showStatus(status: String) {
        lastStatus = status
        // Any status not listed, including "pending", shows the pending message. lastStatus keeps
        // the raw value.
        tvMessage.setText(
            when (status) {
                "expired" -> R.string.msg_expired
                "disabled" -> R.string.msg_disabled
                "blocked" -> R.string.msg_blocked
                "no_playlist" -> R.string.msg_no_playlist
                "error" -> R.string.msg_error
                else -> R.string.msg_pending
            }
        )
    }

    /**
     * Every panel is set on each call, so exactly one panel is visible whatever was shown before.
     */
    private fun showPanel(panel: Int) {
        currentPanel = panel
        cardMain.visibility = if (panel == PANEL_MAIN) View.VISIBLE else View.GONE
        panelName.visibility = if (panel == PANEL_NAME) View.VISIBLE else View.GONE
        panelContent.visibility = if (panel == PANEL_CONTENT) View.VISIBLE else View.GONE
        panelWait.visibility = if (panel == PANEL_WAIT) View.VISIBLE else View.GONE
        panelPay.visibility = if (panel == PANEL_PAY) View.VISIBLE else View.GONE
        panelApprove.visibility = if (panel == PANEL_APPROVE) View.VISIBLE else View.GONE
        panelPayFail.visibility = if (panel == PANEL_PAYFAIL) View.VISIBLE else View.GONE
        panelNotice.visibility = if (panel == PANEL_NOTICE) View.VISIBLE else View.GONE
        // The payment panel's back button is toggled separately and shows only with that panel.
        btnBackPay.visibility = if (panel == PANEL_PAY) View.VISIBLE else View.GONE

        // The action row and the checking row belong to the main card and hide with it.
        val onMain = panel == PANEL_MAIN
        rowActions.visibility = if (onMain) View.VISIBLE else View.GONE
        rowChecking.visibility = if (onMain) View.VISIBLE else View.GONE

        // Focus moves to each panel's first control, so key navigation starts there.
        when (panel) {
            PANEL_MAIN -> btnReload.requestFocus()
            PANEL_NAME -> etName.requestFocus()
            PANEL_CONTENT -> boxFamily.requestFocus()
            PANEL_WAIT -> findViewById<View>(R.id.btnCancelWait).requestFocus()
            PANEL_PAY -> boxPkg1.requestFocus()
            PANEL_APPROVE -> findViewById<View>(R.id.btnCancelApprove).requestFocus()
            PANEL_PAYFAIL -> btnTryAgain.requestFocus()
            PANEL_NOTICE -> btnNoticePay.requestFocus()
        }
    }

    // Restyle the create panels for the chosen flow — trial and paid share them,
    // so the titles (green on trial, orange on paid) follow the flow.
    private fun applyFlowTitles() {
        val paid = flow == FLOW_PAY
        val title = if (paid) R.string.pay_online else R.string.free_trial
        tvNameTitle.setText(title)
        tvNameTitle.setTextColor(if (paid) 0xFFFF8214.toInt() else 0xFF00DC8C.toInt())
        tvContentTitle.setText(title)
        tvContentTitle.setTextColor(if (paid) 0xFFFF8214.toInt() else 0xFF00DC8C.toInt())
        btnConfirmStart.setText(if (paid) R.string.continue_btn else R.string.confirm_start)
    }

    // Records whether this device already used its trial and keeps the
    // "Free Trial" button in its green, focusable form.
    private fun applyTrialState(used: Boolean) {
        trialUsed = used
        // The button looks the same whether or not the trial was used. The tap handler reads
        // trialOpen and trialUsed to choose between the flow and a notice.
        btnTrial.setText(R.string.free_trial)
        btnTrial.setBackgroundResource(R.drawable.bg_button_green)
        btnTrial.textSize = 13f
        btnTrial.isClickable = true
        btnTrial.isFocusable = true
    }

    // Show the notice panel; empty seller texts fall back to the built-in strings.
    private fun showNotice(urdu: String, urduStr: Int, english: String, englishStr: Int) {
        tvNoticeUrdu.text = urdu.ifEmpty { getString(urduStr) }
        tvNoticeEnglish.text = english.ifEmpty { getString(englishStr) }
        showPanel(PANEL_NOTICE)
    }

    // Apply a check result to the trial gate, the notice texts and the prices.
    private fun applyTrialGate(result: CheckResult) {
        trialOpen = result.trialOpen
        trialMsgUrdu = result.trialMsgUrdu
        trialMsgEnglish = result.trialMsgEnglish
        trialUsedMsgUrdu = result.trialUsedMsgUrdu
        trialUsedMsgEnglish = result.trialUsedMsgEnglish
        // Prices from a live check are stored, so the next launch starts with them.
        applyRates(result.rates, persist = true)
        applyTrialState(result.trialUsed)
    }

    // Trial-used / trial-open are not stored locally, so ask the server on
    // every start of this screen.
    private fun refreshTrialState() {
        val identity = DeviceIdentityStore.get(this)
        // The second callback value is ignored; only a non-null result changes anything.
        ApiClient.checkDevice(identity.deviceKey, identity.deviceId) { result, _ ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                result ?: return@runOnUiThread   // offline at launch → keep the current button
                // Never blank the known WhatsApp link with an empty answer.
                if (!result.whatsapp.isNullOrEmpty()) {
                whatsappLink = result.whatsapp
                }
                applyTrialGate(result)
            }
        }
    }

    private fun selectContent(content: String) {
        selectedContent = content
        boxFamily.setBackgroundResource(
            if (content == "family") R.drawable.bg_option_family_sel else R.drawable.bg_option_family
        )
        boxAdult.setBackgroundResource(
            if (content == "adult") R.drawable.bg_option_adult_sel else R.drawable.bg_option_adult
        )
        // Picking content restores full opacity on the confirm button.
        btnConfirmStart.alpha = 1f
    }

    private fun startTrial() {
        val content = selectedContent
        if (content == null) { toast(R.string.err_choose_content); return }
        if (trialBusy) return
        trialBusy = true
        // Dimmed while the request runs and restored on every answer.
        btnConfirmStart.alpha = 0.5f
        val identity = DeviceIdentityStore.get(this)
        // The first callback value is unused; the outcome comes from code alone.
        ApiClient.selfTrial(identity.deviceKey, customerName, content) { _, code ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Cleared on every answer, whatever the code, so a failed request can be retried.
                trialBusy = false
                btnConfirmStart.alpha = 1f
                when (code) {
                    "QUEUED", "IN_PROGRESS" -> {
                        // Subscription is being created server-side — wait for the
                        // panel's credentials.
                        tvWaitCreating.setText(R.string.wait_creating)
                        showPanel(PANEL_WAIT)
                        startWaiting()
                    }
                    "RATE_LIMIT" -> toast(R.string.err_rate_limit)
                    "BLOCKED" -> { showPanel(PANEL_MAIN); showStatus("disabled"); toast(R.string.err_blocked) }
                    "TRIAL_USED" -> {
                        // Flip the trial state first so the next tap already
                        // shows the notice instead of failing here too.
                        applyTrialState(true)
                        showPanel(PANEL_MAIN); toast(R.string.err_trial_used)
                    }
                    "ALREADY_ACTIVE" -> { showPanel(PANEL_MAIN); reload() }
                    else -> toast(R.string.err_network)
                }
            }
        }
    }

    // ── Online payment ──

    // Thousands-separated, e.g. "196,000".
    private fun formatRs(amount: Int): String =
        NumberFormat.getNumberInstance(Locale.US).format(amount)

    /**
     * months is one of the "1", "3", "6" or "12" strings that the package boxes set.
     */
    private fun packagePrice(months: String): String = formatRs(currentRates.price(months))

    // Push the current rates into the four package cards + the Pay button label.
    private fun applyRates(rates: Rates, persist: Boolean) {
        currentRates = rates
        tvPkg1Price.text = "Rs " + formatRs(rates.m1)
        tvPkg3Price.text = "Rs " + formatRs(rates.m3)
        tvPkg6Price.text = "Rs " + formatRs(rates.m6)
        tvPkg12Price.text = "Rs " + formatRs(rates.m12)
        refreshPayButton()
        // persist is false when the rates were just read from the prefs, since writing them back
        // would change nothing.
        if (persist) AppPrefs.setPayRates(this, rates)
    }

    private fun selectPackage(months: String) {
        selectedMonths = months
        // boxMonths[i] is the months value of boxes[i].
        val boxes = listOf(boxPkg1 to tvPkg1Sel, boxPkg3 to tvPkg3Sel, boxPkg6 to tvPkg6Sel, boxPkg12 to tvPkg12Sel)
        val boxMonths = listOf("1", "3", "6", "12")
        // Exactly the chosen box is highlighted and shows its selection mark. A months value not
        // in the list clears all four.
        for (i in boxes.indices) {
            val (box, sel) = boxes[i]
            val on = boxMonths[i] == months
            box.setBackgroundResource(if (on) R.drawable.bg_package_sel else R.drawable.bg_pay_pkg)
            sel.visibility = if (on) View.VISIBLE else View.GONE
        }
        refreshPayButton()
    }

    private fun methodName(method: String) =
        getString(if (method == "jazzcash") R.string.method_jazzcash else R.string.method_easypaisa)

    private fun selectMethod(method: String) {
        selectedMethod = method
        btnMethodEasy.setBackgroundResource(
            if (method == "easypaisa") R.drawable.bg_method_easy_sel else R.drawable.bg_method_easy
        )
        btnMethodJazz.setBackgroundResource(
            if (method == "jazzcash") R.drawable.bg_method_jazz_sel else R.drawable.bg_method_jazz
        )
        tvNumberLabel.setText(
            if (method == "jazzcash") R.string.enter_jazzcash_number else R.string.enter_easypaisa_number
        )
    }

    // The Pay button carries the package price, or stays dimmed until a
    // package is picked.
    private fun refreshPayButton() {
        val months = selectedMonths
        // Dimming is only a cue; startPayment still refuses a tap with no package.
        btnPayNow.alpha = if (months == null) 0.5f else 1f
        btnPayNow.text = if (months == null) getString(R.string.pay_btn)
        else getString(R.string.pay_now_fmt, packagePrice(months))
    }

    private fun startPayment() {
        // A mandatory update blocks payment completely — the customer must update
        // before a payment can begin.
        if (UpdatePolicy.shouldGate(BuildConfig.VERSION_CODE, broadcastStateAct)) {
            showUpdateGateCardAct(broadcastStateAct, fromTrial = false)
            return
        }
        // Checks run in a fixed order: update gate, package, content, number, then the busy flag.
        // A rejected tap never sets payBusy.
        val months = selectedMonths
        if (months == null) { toast(R.string.err_choose_package); return }
        val content = selectedContent
        if (content == null) { toast(R.string.err_choose_content); return }
        // Client-side PK mobile-number format check.
        val num = etNumber.text?.toString()?.replace(" ", "")?.trim() ?: ""
        // Exactly 11 digits starting with 03. Spaces were stripped above, so grouped input passes,
        // but dashes or a +92 prefix fail.
        if (!num.matches(Regex("^03\\d{9}$"))) { toast(R.string.err_enter_number); return }
        if (payBusy) return   // double-tap guard
        payBusy = true
        btnPayNow.alpha = 0.5f
        val identity = DeviceIdentityStore.get(this)
        // No amount is sent; the package is identified by its months.
        ApiClient.payStart(identity.deviceKey, customerName, months, content, selectedMethod, num) { code, orderId ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Busy is cleared on every answer, including errors, so the customer can tap
                // again.
                payBusy = false
                btnPayNow.alpha = 1f
                when (code) {
                    "INITIATED" -> {
                        // Open the approval panel and poll for the result.
                        payOrderId = orderId ?: 0L
                        tvApproveText.text = getString(R.string.approve_text_fmt, methodName(selectedMethod))
                        showPanel(PANEL_APPROVE)
                        startApproval()
                    }
                    "NOT_CONFIGURED" -> showPayFail(FAIL_SOON)   // seller hasn't set up Easypaisa/JazzCash yet
                    "RATE_LIMIT" -> toast(R.string.err_rate_limit)
                    "BLOCKED" -> {
                        showPanel(PANEL_MAIN); showStatus("disabled"); toast(R.string.err_blocked_pay)
                    }
                    "ALREADY_ACTIVE" -> { showPanel(PANEL_MAIN); reload() }
                    else -> toast(R.string.err_network)
                }
            }
        }
    }

    // ── Approval window (status polling) ──

    // Open the approval window: reset the 5-min timer, show it, start the 1s tick
    // (which also polls every 5s).
    private fun startApproval() {
        approving = true
        apprElapsed = 0
        tvApproveTimer.text = "5:00"
        // Clearing a queued tick first keeps a single chain running if the window is opened twice.
        // Two chains would count down twice as fast.
        waitHandler.removeCallbacks(apprTick)
        waitHandler.postDelayed(apprTick, 1000L)
    }

    private fun stopApproval() {
        approving = false
        waitHandler.removeCallbacks(apprTick)
    }

    // Poll the order the customer confirmed. PAID → hand off to the server-driven
    // activation wait; FAILED → payment-failed panel; EXPIRED → treat as not completed;
    // anything else → keep polling silently.
    private fun pollApproval() {
        val identity = DeviceIdentityStore.get(this)
        ApiClient.payStatus(identity.deviceKey, payOrderId) { status ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Answers that arrive after the window was cancelled or expired are dropped, so a
                // late result cannot replace the panel the customer has since moved to.
                if (!approving) return@runOnUiThread
                when (status) {
                    "PAID" -> { stopApproval(); tvWaitCreating.setText(R.string.wait_activating); showPanel(PANEL_WAIT); startWaiting() }
                    "EXPIRED" -> { stopApproval(); showPayFail(FAIL_NOT_COMPLETED) }
                    "FAILED" -> { stopApproval(); showPayFail(FAIL_FAILED) }
                    else -> { /* pending or no answer — keep polling */ }
                }
            }
        }
    }

    private fun showPayFail(kind: Int) {
        when (kind) {
            // Every other kind, including FAIL_NOT_COMPLETED, falls to the else branch with the
            // not-completed texts and Try Again.
            FAIL_FAILED -> { tvPayFailTitle.setText(R.string.not_completed); tvPayFailText.setText(R.string.pay_fail_text); btnTryAgain.visibility = View.VISIBLE }
            // Retrying cannot help while payments are not configured, so Try Again is hidden.
            FAIL_SOON -> { tvPayFailTitle.setText(R.string.pay_online); tvPayFailText.setText(R.string.pay_soon_text); btnTryAgain.visibility = View.GONE }
            else -> { tvPayFailTitle.setText(R.string.not_completed); tvPayFailText.setText(R.string.not_completed_text); btnTryAgain.visibility = View.VISIBLE }
        }
        showPanel(PANEL_PAYFAIL)
    }

    private fun startWaiting() {
        waiting = true
        waitElapsed = 0
        tvTimer.text = "3:00"
        // Same single-chain rule as startApproval.
        waitHandler.removeCallbacks(waitTick)
        waitHandler.postDelayed(waitTick, 1000L)
    }

    private fun stopWaiting() {
        waiting = false
        waitHandler.removeCallbacks(waitTick)
    }

    // Same check the Reload button does, run silently while waiting. Any
    // non-active status keeps waiting — only an active status leaves the wait.
    private fun pollWhileWaiting() {
        val identity = DeviceIdentityStore.get(this)
        ApiClient.checkDevice(identity.deviceKey, identity.deviceId) { result, _ ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Same rule for the wait: once stopWaiting has run, a late check answer changes
                // nothing.
                if (!waiting) return@runOnUiThread
                result ?: return@runOnUiThread   // error → keep waiting silently
                // Refresh the WhatsApp link like reload() does. Null is never written.
                if (!result.whatsapp.isNullOrEmpty()) {
                whatsappLink = result.whatsapp
                }
                // Only an active status ends the wait. With a playlist the screen closes; without
                // one the wait stops on the main panel.
                if (result.status == "active" && result.playlist != null) {
                    stopWaiting()
                    SessionStore.save(this, result)
                    startActivity(Intent(this, DashboardActivity::class.java))
                    // Same cross-fade hand-off as reload().
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                } else if (result.status == "active") {
                    // Active but no playlist assigned yet — leave the wait and
                    // show the no-playlist message.
                    stopWaiting()
                    SessionStore.save(this, result)
                    showPanel(PANEL_MAIN)
                    showStatus("no_playlist")
                }
            }
        }
    }

    // ── In-app update overlay ──
    // Pick up prices + update state from every (re)broadcast while visible.
    private fun applyBroadcastAct(state: AnnounceState) {
        broadcastStateAct = state
        // A seller who changed prices mid-session shows up on the next broadcast,
        // so the packages always show the latest rates.
        state.rates?.let { applyRates(it, persist = true) }
        // Prices are applied before this early return, so a rate change still reaches the package
        // cards while a download runs; only the overlay is left alone.
        if (updateDownloadingAct) return   // never hide an in-progress download
        val available = UpdatePolicy.shouldOffer(BuildConfig.VERSION_CODE, state)
        if (available) {
            // The offer shows at most once per activity instance, and never over a card that is
            // already showing, including the gate card.
            if (!updatePromptShownAct && updateOverlayAct.visibility != View.VISIBLE) {
                showUpdateCardAct(state)
            }
        } else if (updateOverlayAct.visibility == View.VISIBLE) {
            // The offer was withdrawn: never hold the customer on an offer that
            // no longer exists.
            updateGateModeAct = false
            updateOverlayAct.visibility = View.GONE
        }
    }

    // Gate mode: an update is MANDATORY (minimum-version rule). The same overlay is
    // reused but the "Later" button becomes "Back" (dismiss without updating) and
    // Cancel is hidden.
    private var updateGateModeAct = false

    private fun showUpdateCardAct(state: AnnounceState) {
        // Clears gate mode, so the second button on this card suppresses the offer instead of only
        // closing the card.
        updateGateModeAct = false
        tvUpdateTitleAct.setText(R.string.update_available)
        tvUpdateVersionAct.text = getString(R.string.update_version, state.updateVersionName)
        tvUpdateMsgAct.text = state.updateMsg.ifEmpty { getString(R.string.update_default_msg) }
        updateProgressAct.visibility = View.GONE
        tvUpdateProgressAct.visibility = View.GONE
        btnUpdateNowAct.visibility = View.VISIBLE
        tvUpdateLaterAct.setText(R.string.update_later)
        tvUpdateLaterAct.visibility = View.VISIBLE
        tvUpdateCancelAct.visibility = View.GONE
        updateOverlayAct.visibility = View.VISIBLE
        btnUpdateNowAct.requestFocus()
    }

    // Shown (over the activation screen) when the trial or paid flow is attempted
    // on an app below the minimum version. Blocks creating a request; "Update now"
    // opens the same download→install path as the normal update overlay.
    private fun showUpdateGateCardAct(state: AnnounceState, fromTrial: Boolean) {
        // A running download keeps its progress card; the gate card is not put over it.
        if (updateDownloadingAct) return
        updateGateModeAct = true
        tvUpdateTitleAct.setText(R.string.update_required)
        tvUpdateVersionAct.text = getString(R.string.update_version, state.updateVersionName)
        tvUpdateMsgAct.text = state.updateMsg.ifEmpty {
            getString(if (fromTrial) R.string.update_gate_trial_msg else R.string.update_gate_msg)
        }
        updateProgressAct.visibility = View.GONE
        tvUpdateProgressAct.visibility = View.GONE
        btnUpdateNowAct.visibility = View.VISIBLE
        tvUpdateLaterAct.setText(R.string.back)
        tvUpdateLaterAct.visibility = View.VISIBLE
        tvUpdateCancelAct.visibility = View.GONE
        updateOverlayAct.visibility = View.VISIBLE
        btnUpdateNowAct.requestFocus()
    }

    private fun startUpdateDownloadAct() {
        val state = broadcastStateAct
        // Starting a download also counts as having seen the offer, so the offer card is not shown
        // again in this activity instance.
        updatePromptShownAct = true
        updateCancelledAct = false
        updateDownloadingAct = true
        tvUpdateTitleAct.setText(R.string.update_downloading)
        tvUpdateVersionAct.text = getString(R.string.update_version, state.updateVersionName)
        tvUpdateMsgAct.text = ""
        updateProgressAct.visibility = View.VISIBLE
        updateProgressAct.isIndeterminate = true
        tvUpdateProgressAct.visibility = View.VISIBLE
        tvUpdateProgressAct.text = "0%"
        btnUpdateNowAct.visibility = View.GONE
        tvUpdateLaterAct.visibility = View.GONE
        tvUpdateCancelAct.visibility = View.VISIBLE
        tvUpdateCancelAct.requestFocus()

        val url = Config.APP_DOWNLOAD_URL
        val dest = File(cacheDir, "update.apk")
        // Any old update.apk is removed first, so a leftover from an earlier attempt is never
        // installed in place of this download.
        try { dest.delete() } catch (_: Exception) {}
        ApiClient.downloadApk(
            url, dest,
            { done, total ->
                runOnUiThread {
                    // After Cancel, progress callbacks that still arrive are ignored.
                    if (updateCancelledAct || isFinishing) return@runOnUiThread
                    // Without a known total the bar stays indeterminate and only the bytes so far
                    // are shown.
                    if (total > 0) {
                        // For example, 25_000_000 done of 50_000_000 gives 50, shown as "50%\n25.0
                        // MB of 50.0 MB". The product is taken in Long before toInt.
                        val pct = (100 * done / total).toInt()
                        updateProgressAct.isIndeterminate = false
                        updateProgressAct.progress = pct
                        tvUpdateProgressAct.text = String.format(Locale.US, "%d%%\n%s of %s", pct, formatMbAct(done), formatMbAct(total))
                    } else {
                        tvUpdateProgressAct.text = formatMbAct(done)
                    }
                }
            },
            { err ->
                runOnUiThread {
                    // Cleared on every outcome, so later broadcasts may show or hide the overlay
                    // again.
                    updateDownloadingAct = false
                    // A cancelled download is thrown away whatever its outcome, and the flag is
                    // reset for the next attempt.
                    if (updateCancelledAct) {
                        updateCancelledAct = false
                        try { dest.delete() } catch (_: Exception) {}
                        return@runOnUiThread
                    }
                    // Checked after the cancel branch, so a cancelled file is still deleted when
                    // the screen is closing.
                    if (isFinishing) return@runOnUiThread
                    // The progress card is hidden on both success and failure.
                    updateOverlayAct.visibility = View.GONE
                    if (err != null) Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
                    else tryInstallAct(dest)
                }
            },
        )
    }

    /**
     * Decimal megabytes: 12_345_678 bytes gives "12.3 MB".
     */
    private fun formatMbAct(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)

    private fun tryInstallAct(file: File) {
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            // Kept so onResume can start the install once the customer returns from the settings
            // screen.
            pendingInstallFileAct = file
            Toast.makeText(this, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            // If the settings screen cannot be opened, nothing will come back to onResume. The
            // pending file is dropped and the update reported as failed.
            try { startActivity(Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:$packageName"))) } catch (_: Exception) { pendingInstallFileAct = null; Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show() }
            return
        }
        launchInstallAct(file)
    }

    private fun launchInstallAct(file: File) {
        try {
            // The authority must match the FileProvider declared for this package. Otherwise
            // getUriForFile throws and the failure toast shows.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            // The read grant lets the package installer open a file in this app's private cache.
            // NEW_TASK starts the installer in its own task.
            val intent = Intent(Intent.ACTION_VIEW).setDataAndType(uri, "application/vnd.android.package-archive").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(intent)
        } catch (_: Exception) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    private fun reload() {
        // While a check is in flight, further taps do nothing until its answer comes back.
        if (checking) return
        checking = true
        btnReload.isEnabled = false
        btnReload.alpha = 0.65f
        btnReload.setText(R.string.reload_checking)
        pbChecking.visibility = View.VISIBLE
        tvMessage.setText(R.string.msg_checking)

        val identity = DeviceIdentityStore.get(this)
        ApiClient.checkDevice(identity.deviceKey, identity.deviceId) { result, _ ->
            runOnUiThread {
                if (isFinishing || isDestroyed) return@runOnUiThread
                // The button is restored before any branch, so a failed check leaves it usable.
                checking = false
                btnReload.isEnabled = true
                btnReload.alpha = 1f
                btnReload.setText(R.string.reload)
                pbChecking.visibility = View.GONE

                if (result == null) {
                    showStatus("error")
                    return@runOnUiThread
                }

                // Keep the last known WhatsApp link when the server sends none.
                if (!result.whatsapp.isNullOrEmpty()) {
                    whatsappLink = result.whatsapp
                }
                // The same response carries the seller's current gate state —
                // store it first, then open whatever screen the check decided.
                applyTrialGate(result)

                // Active with a playlist saves the session and leaves for the dashboard. The
                // activation screen is finished, so back does not return to it.
                if (result.status == "active" && result.playlist != null) {
                    SessionStore.save(this, result)
                    startActivity(Intent(this, DashboardActivity::class.java))
                    // Smooth hand-off activation → dashboard: a cross-fade
                    // instead of the default transition.
                    @Suppress("DEPRECATION")
                    overridePendingTransition(R.anim.fade_in, R.anim.fade_out)
                    finish()
                } else if (result.status == "active") {
                    // Active subscription, but no playlist assigned yet on the
                    // server. NOT the expired message.
                    SessionStore.save(this, result)
                    // The session is saved above, but the screen stays here with the no-playlist
                    // message.
                    showStatus("no_playlist")
                } else {
                    // Every other status goes to showStatus, which falls back to the pending
                    // message for unknown values.
                    showStatus(result.status)
                }
            }
        }
    }
}
