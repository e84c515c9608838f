/*
 * Runs the home screen: clock, date, playlist expiry, device info, three animated content cards
 * and shortcut buttons, plus a banner and an update overlay driven by BroadcastCenter state.
 * Broadcast state flows through applyBroadcast, which shows the announcement and decides whether
 * to offer an update. Update Now downloads an APK into the cache directory and hands it to the
 * system installer, detouring through the unknown-sources settings screen when needed and resuming
 * in onResume. Device status is checked with the server on create, on resume and on reload; a
 * non-active status clears the session and replaces this screen with ActivationActivity.
 */
package com.galvonia.app

import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.FileProvider

import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Dashboard — Live TV / Movies / Series + server announcements. */
class DashboardActivity : AppCompatActivity() {

    private lateinit var tvClock: TextView
    private lateinit var tvDate: TextView
    private lateinit var tvExpiry: TextView
    private lateinit var bannerRoot: View
    private lateinit var tvAnnounceTitle: TextView
    private lateinit var tvAnnounceMsg: TextView
    /**
     * Stays empty until onCreate reads the stored identity; onResume skips revalidation while it
     * is empty.
     */
    private var deviceKey = ""

    // Update overlay widgets (onCreate mein findViewById).
    private lateinit var updateOverlay: View
    private lateinit var tvUpdateTitle: TextView
    private lateinit var tvUpdateVersion: TextView
    private lateinit var tvUpdateMsg: TextView
    private lateinit var updateProgress: ProgressBar
    private lateinit var tvUpdateProgress: TextView
    private lateinit var btnUpdateNow: TextView
    private lateinit var tvUpdateLater: TextView
    private lateinit var tvUpdateCancel: TextView
    /**
     * True from Update Now until the completion callback or Cancel; while true, applyBroadcast
     * leaves the overlay exactly as it is.
     */
    private var updateDownloading = false
    /**
     * Set by both Later and Update Now and never reset to false here, so once set the offer stays
     * hidden for the life of this activity instance.
     */
    private var updatePromptShown = false   // "Baad mein" dabane ke baad is session wapas na dikhao
    /**
     * Cleared at the start of each download and again by the completion callback after it handles
     * a cancelled run.
     */
    private var updateCancelled = false
    /**
     * Last state passed to applyBroadcast; startUpdateDownload reads the version name from it
     * rather than from a fresh poll.
     */
    private var broadcastState: AnnounceState = AnnounceState()
    /** APK jo download ho gayi — permission lekar install karenge. */
    private var pendingInstallFile: File? = null

    /**
     * Kept in a field so the same lambda instance goes to addListener and removeListener; a new
     * lambda in onStop would not match the registered one.
     */
    private val broadcastListener: (AnnounceState) -> Unit = { state -> applyBroadcast(state) }

    private val clockHandler = Handler(Looper.getMainLooper())
    /**
     * Paints the clock, then reposts itself every 1000 ms on the main looper; onStart starts the
     * loop and onStop removes the pending tick.
     */
    private val clockTick = object : Runnable {
        override fun run() {
            updateClock()
            clockHandler.postDelayed(this, 1000)
        }
    }

    /** Pichli dafa ka crash summary ho to ek dafa dikhao. */
    private fun showCrashSummaryIfAny() {
        // Returns early when there is no stored summary, so the dialog only appears when one is
        // returned.
        val s = CrashGuard.takeSummary(this) ?: return
        AlertDialog.Builder(this)
            .setTitle("App pichli dafa restart hua tha")
            .setMessage(s + "\n\nAgar ye dobara aye to is ka screenshot bhej dein, main theek kar dunga.")
            .setPositiveButton("OK", null)
            .show()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The layout must be set before any findViewById call below, or the lookups fail.
        setContentView(R.layout.activity_dashboard)
        TopTabs.setup(this, TopTabs.TAB_HOME)
        Immersive.apply(this)

        tvClock = findViewById(R.id.tvClock)
        tvDate = findViewById(R.id.tvDate)
        tvExpiry = findViewById(R.id.tvExpiry)
        bannerRoot = findViewById(R.id.bannerRoot)
        tvAnnounceTitle = findViewById(R.id.tvAnnounceTitle)
        tvAnnounceMsg = findViewById(R.id.tvAnnounceMsg)

        updateOverlay = findViewById(R.id.updateOverlay)
        tvUpdateTitle = findViewById(R.id.tvUpdateTitle)
        tvUpdateVersion = findViewById(R.id.tvUpdateVersion)
        tvUpdateMsg = findViewById(R.id.tvUpdateMsg)
        updateProgress = findViewById(R.id.updateProgress)
        tvUpdateProgress = findViewById(R.id.tvUpdateProgress)
        btnUpdateNow = findViewById(R.id.btnUpdateNow)
        tvUpdateLater = findViewById(R.id.tvUpdateLater)
        tvUpdateCancel = findViewById(R.id.tvUpdateCancel)

        // Live announcement/broadcast polling yahan se shuru, aur current
        // state foran apply karo.
        BroadcastCenter.start()
        // The listener is only attached in onStart, so the current state is applied here to fill
        // the banner and overlay right away.
        applyBroadcast(BroadcastCenter.state)
        btnUpdateNow.setOnClickListener { startUpdateDownload() }
        tvUpdateLater.setOnClickListener {
            updatePromptShown = true
            updateOverlay.visibility = View.GONE
        }
        // The download itself is not stopped; the completion callback sees the flag, deletes the
        // file and resets it.
        tvUpdateCancel.setOnClickListener {
            // Download callbacks is flag ko dekh kar progress/install chhod dete hain.
            updateCancelled = true
            updateDownloading = false
            updateOverlay.visibility = View.GONE
        }

        // Show customer name as header
        SessionStore.customerName(this)?.takeIf { it.isNotEmpty() }?.let { findViewById<TextView>(R.id.tvTitle).text = it }

        val identity = DeviceIdentityStore.get(this)
        deviceKey = identity.deviceKey
        findViewById<TextView>(R.id.tvDeviceInfo).text =
            getString(R.string.device_info, identity.deviceId, identity.deviceKey)
        // Shows the locally saved expiry first; revalidate then refreshes it if the server
        // confirms an active playlist.
        updateExpiry()
        revalidate(identity.deviceKey)

        // Content mode watcher + roz ka auto-clear.
        ContentModeWatcher.start(this, identity.deviceKey)
        ContentModeWatcher.dailyAutoClear(this)

        // TV pe focus-scale bounce + ek chhota stagger entrance.
        val focusScale = View.OnFocusChangeListener { v, hasFocus ->
            v.animate().scaleX(if (hasFocus) 1.10f else 1.0f)
                .scaleY(if (hasFocus) 1.10f else 1.0f)
                .setDuration(160).start()
        }

        // Direct card taps — no overlay
        val cardLive = findViewById<View>(R.id.cardLive)
        val cardMovies = findViewById<View>(R.id.cardMovies)
        val cardSeries = findViewById<View>(R.id.cardSeries)
        // Focus-scale bounce for ALL big 3 cards.
        listOf(cardLive, cardMovies, cardSeries).forEach { v ->
            v.onFocusChangeListener = focusScale
        }
        // Ek chhota stagger entrance — small, classy.
        listOf(cardLive, cardMovies, cardSeries).forEachIndexed { i, v ->
            v.alpha = 0f
            // Each card starts transparent and 26 px lower; delays are 60 + i*70 ms, so 60, 130
            // and 200 ms for the three cards, each animating for 320 ms.
            v.translationY = 26f
            v.animate().alpha(1f).translationY(0f)
                .setStartDelay(60L + i * 70L).setDuration(320).start()
        }
        cardLive.setOnClickListener {
            startActivity(Intent(this, LiveTvActivity::class.java))
            overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
        }
        cardMovies.setOnClickListener { openSection("vod") }
        cardSeries.setOnClickListener { openSection("series") }

        findViewById<View>(R.id.btnAccount).setOnClickListener {
            startActivity(Intent(this, PlaylistInfoActivity::class.java))
        }
        findViewById<View>(R.id.btnWifi).setOnClickListener {
            // Some devices lack a Wi-Fi settings screen, so it falls back to general settings and
            // silently does nothing if that fails too.
            try {
                startActivity(Intent(android.provider.Settings.ACTION_WIFI_SETTINGS))
            } catch (_: Exception) {
                try { startActivity(Intent(android.provider.Settings.ACTION_SETTINGS)) } catch (_: Exception) { }
            }
        }
        findViewById<View>(R.id.btnPlaylists).setOnClickListener {
            startActivity(Intent(this, PlaylistsActivity::class.java))
        }
        findViewById<View>(R.id.btnSettings).setOnClickListener {
            startActivity(Intent(this, SettingsActivity::class.java))
        }

        // Wallpaper — saved choice lagao.
        applyWallpaper()
        findViewById<View>(R.id.btnDashReload).setOnClickListener { refreshStatus() }
        findViewById<View>(R.id.btnDashExit).setOnClickListener { confirmExit() }
        // Gives D-pad navigation a starting point on the Live card.
        cardLive.requestFocus()
        // Paints the time immediately instead of waiting for the first tick posted in onStart.
        updateClock()

        showCrashSummaryIfAny()
    }

    override fun onResume() {
        super.onResume()
        // Reapplied on every resume so a wallpaper chosen in another screen shows up on return.
        applyWallpaper()
        // "Install" dabaane ke baad jo unknown-sources permission open hui thi
        // wo wapas aate hi install resume karo.
        pendingInstallFile?.let { f ->
            pendingInstallFile = null
            if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
                Toast.makeText(this, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            } else if (f.exists()) {
                launchInstall(f)
            }
        }
        // Foreground mein wapas aane par device status dobara verify karo.
        if (deviceKey.isNotEmpty()) revalidate(deviceKey)
    }

    private fun applyWallpaper() {
        // Values 1 to 3 pick a wallpaper; any other value, including unset, falls back to the
        // cinema background.
        val res = when (AppPrefs.wallpaper) {
            1 -> R.drawable.bg_wall_blue
            2 -> R.drawable.bg_wall_red
            3 -> R.drawable.bg_wall_black
            else -> R.drawable.bg_blue_cinema
        }
        findViewById<View>(R.id.dashRoot).setBackgroundResource(res)
    }

    /** Back par bhi pakka poochho — "do you want to exit". */
    override fun onBackPressed() { confirmExit() }

    /**
     * Shared by the Exit button and Back; Yes closes every activity in the task via
     * finishAffinity, No just dismisses.
     */
    private fun confirmExit() {
        AlertDialog.Builder(this)
            .setMessage(R.string.exit_confirm)
            .setPositiveButton(R.string.yes) { _, _ ->
                // saying YES → app poori tarah band (sab tasks).
                finishAffinity()
            }
            .setNegativeButton(R.string.no, null)
            .show()
    }

    override fun onStart() {
        super.onStart()
        clockHandler.post(clockTick)
        // Attach to the shared broadcast poller.
        BroadcastCenter.addListener(broadcastListener)
    }

    override fun onStop() {
        super.onStop()
        clockHandler.removeCallbacks(clockTick)
        BroadcastCenter.removeListener(broadcastListener)
    }

    /**
     * Server se content access dobara verify karo: status active NA ho to
     * user ko seedhe Activation screen bhejo (status + WhatsApp help).
     */
    private fun revalidate(deviceKey: String) {
        // A null result means the check failed; the session is kept so the user can keep watching
        // offline.
        ApiClient.checkDevice(deviceKey, DeviceIdentityStore.get(this).deviceId) { result, _ ->
            if (result == null) return@checkDevice // network issue — session hi rehne do
            runOnUiThread {
                // The callback can arrive after the activity is closing, so UI work is skipped
                // then.
                if (isFinishing) return@runOnUiThread
                // Active with a playlist saves the session; active without a playlist falls
                // through both branches and changes nothing here, unlike refreshStatus.
                if (result.status == "active" && result.playlist != null) {
                    SessionStore.save(this, result)
                    updateExpiry()
                    // Server ne content mode badla to content clear karke refresh karo.
                    if (result.contentMode != AppPrefs.contentMode) {
                        AppPrefs.setContentMode(this, result.contentMode)
                        ContentRefresh.clearAndNotify(this)
                    }
                } else if (result.status != "active") {
                    // Session is cleared before handing over the status, and this screen finishes
                    // so Back cannot return to it.
                    SessionStore.clear(this)
                    startActivity(Intent(this, ActivationActivity::class.java).apply {
                        putExtra("extra_status", result.status)
                        if (!result.whatsapp.isNullOrEmpty()) {
                            putExtra("extra_whatsapp", result.whatsapp)
                        }
                    })
                    finish()
                }
            }
        }
    }

    private fun updateClock() {
        val now = Date()
        // Time is 24-hour hours and minutes; the date uses the full weekday name, two-digit day,
        // abbreviated month and four-digit year in English.
        tvClock.text = SimpleDateFormat("HH:mm", Locale.US).format(now)
        tvDate.text = SimpleDateFormat("EEEE, dd MMM yyyy", Locale.ENGLISH).format(now)
    }

    private fun updateExpiry() {
        tvExpiry.text = getString(
            R.string.playlist_expiry,
            SessionStore.formatExpiry(SessionStore.expiresAt(this))
        )
    }

    /**
     * Movies and Series share PosterGridActivity; the section string, "vod" or "series", selects
     * which content it loads.
     */
    private fun openSection(section: String) {
        val intent = Intent(this, PosterGridActivity::class.java)
            .putExtra("extra_section", section)
        startActivity(intent)
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun applyBroadcast(state: AnnounceState) {
        broadcastState = state
        // Announcement banner — visible ho to dikhao, warna gone. Title ka
        // pehla hissa GOLD mein, "|" ke baad wala hissa WHITE mein.
        if (state.bannerVisible) {
            // parts yields the gold text and an optional second part; the grey " | " separator and
            // white part are appended only when that second part exists.
            val (gold, white) = AnnounceTitle.parts(state.announceTitle)
            tvAnnounceTitle.text = SpannableStringBuilder().apply {
                append(gold, ForegroundColorSpan(Color.rgb(255, 201, 60)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                if (white != null) {
                    append(" | ", ForegroundColorSpan(Color.rgb(0xC9, 0xCE, 0xDF)), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                    append(white, ForegroundColorSpan(Color.WHITE), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
                }
            }
            tvAnnounceMsg.text = state.announceMsg
            bannerRoot.visibility = View.VISIBLE
        } else bannerRoot.visibility = View.GONE

        // Update card — naya version offer ho to dikhao.
        val usable = !updateDownloading   // download chal raha to overlay jaisa hai waisa rehne do
        if (usable) {
            if (UpdatePolicy.shouldOffer(BuildConfig.VERSION_CODE, state)) {
                // The card is shown only if the user has not dismissed or accepted it and it is
                // not already visible, so repeated polls do not reset its focus.
                if (!updatePromptShown && updateOverlay.visibility != View.VISIBLE) {
                    showUpdateCard(state)
                }
            } else if (updateOverlay.visibility == View.VISIBLE) {
                // Offer ab nahin hai — card band karo.
                updateOverlay.visibility = View.GONE
            }
        }
    }

    /**
     * The same overlay views are reused for download progress, so every piece is reset here to the
     * offer layout.
     */
    private fun showUpdateCard(state: AnnounceState) {
        // Initial state — "Update Now" + "Baad mein" dikhe, cancel nahin.
        tvUpdateTitle.setText(R.string.update_available)
        tvUpdateVersion.text = getString(R.string.update_version, state.updateVersionName)
        // server ka msg dikhao; khali ho to default line
        tvUpdateMsg.text = state.updateMsg.ifEmpty { getString(R.string.update_default_msg) }
        updateProgress.visibility = View.GONE
        tvUpdateProgress.visibility = View.GONE
        btnUpdateNow.visibility = View.VISIBLE
        tvUpdateLater.visibility = View.VISIBLE
        tvUpdateCancel.visibility = View.GONE
        updateOverlay.visibility = View.VISIBLE
        btnUpdateNow.requestFocus()
    }

    /** "Update Now" dabaya → .apk download (progress ke saath), phir system
     *  installer prompt. */
    private fun startUpdateDownload() {
        val state = broadcastState
        updatePromptShown = true
        updateDownloading = true
        updateCancelled = false
        tvUpdateTitle.setText(R.string.update_downloading)
        tvUpdateVersion.text = getString(R.string.update_version, state.updateVersionName)
        tvUpdateMsg.text = ""
        updateProgress.visibility = View.VISIBLE
        // Stays indeterminate until a progress callback reports a positive total.
        updateProgress.isIndeterminate = true
        tvUpdateProgress.visibility = View.VISIBLE
        tvUpdateProgress.text = "0%"
        btnUpdateNow.visibility = View.GONE
        tvUpdateLater.visibility = View.GONE
        tvUpdateCancel.visibility = View.VISIBLE
        tvUpdateCancel.requestFocus()

        // Fixed file name in cacheDir; any older copy is deleted first, and a failed delete is
        // ignored.
        val dest = File(cacheDir, "update.apk")
        runCatching { dest.delete() }
        // Takes a progress callback with bytes done and total, and a completion callback whose
        // error is null on success.
        ApiClient.downloadApk(
            Config.APP_DOWNLOAD_URL,
            dest,
            { done, total ->
                runOnUiThread {
                    if (updateCancelled || isFinishing) return@runOnUiThread
                    // Example: done 5_200_000 and total 20_000_000 give pct 26 and text "26%\n5.2
                    // MB of 20.0 MB"; the Long product done*100 is divided before toInt.
                    if (total > 0) {
                        val pct = (done * 100 / total).toInt()
                        updateProgress.isIndeterminate = false
                        updateProgress.progress = pct
                        tvUpdateProgress.text = String.format(Locale.US, "%d%%\n%s of %s", pct, formatMb(done), formatMb(total))
                    } else {
                        // With no known total only the downloaded size is shown, for instance "3.4
                        // MB".
                        tvUpdateProgress.text = formatMb(done)
                    }
                }
            },
            { err ->
                runOnUiThread {
                    // Reset first so later broadcasts can manage the overlay again whatever the
                    // outcome.
                    updateDownloading = false
                    // A cancelled run ends here without a toast or install prompt, and the flag is
                    // cleared for the next attempt.
                    if (updateCancelled) {
                        // user ne beech mein cancel kiya — file bhi hata do, kuch nahin hua.
                        updateCancelled = false
                        runCatching { dest.delete() }
                        return@runOnUiThread
                    }
                    // The overlay is hidden in both outcomes; an error shows a toast, success goes
                    // on to tryInstall.
                    if (isFinishing) return@runOnUiThread
                    updateOverlay.visibility = View.GONE
                    if (err != null) {
                        Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
                    } else {
                        tryInstall(dest)
                    }
                }
            }
        )
    }

    /**
     * Uses decimal megabytes, so 1_500_000 bytes format as "1.5 MB".
     */
    private fun formatMb(bytes: Long): String = String.format(Locale.US, "%.1f MB", bytes / 1_000_000.0)

    /** Unknown-sources permission nahin hai to pehle uski screen khol do,
     *  warna seedha installer. */
    private fun tryInstall(file: File) {
        // From API 26 the app needs per-app permission to install packages; the file is remembered
        // so onResume can retry after the user returns from settings.
        if (Build.VERSION.SDK_INT >= 26 && !packageManager.canRequestPackageInstalls()) {
            pendingInstallFile = file
            Toast.makeText(this, R.string.update_need_permission, Toast.LENGTH_LONG).show()
            try {
                startActivity(
                    Intent(
                        android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:$packageName")
                    )
                )
            } catch (e: Exception) {
                pendingInstallFile = null
                Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
            }
            return
        }
        launchInstall(file)
    }

    private fun launchInstall(file: File) {
        try {
            // The authority must match a FileProvider configured for this package that can serve
            // the cache directory, otherwise getUriForFile throws and the failure toast is shown.
            val uri = FileProvider.getUriForFile(this, "$packageName.fileprovider", file)
            startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
        } catch (e: Exception) {
            Toast.makeText(this, R.string.update_failed, Toast.LENGTH_LONG).show()
        }
    }

    /** Re-check device status; if it changed (or playlist removed), fall back to activation. */
    private fun refreshStatus() {
        // Refreshes the header name from the stored session before the network check.
        SessionStore.customerName(this)?.takeIf { it.isNotEmpty() }?.let { findViewById<TextView>(R.id.tvTitle).text = it }
        val identity = DeviceIdentityStore.get(this)
        ApiClient.checkDevice(identity.deviceKey, identity.deviceId) { result, _ ->
            runOnUiThread {
                // Also checks isDestroyed, since the reply may arrive after the activity is gone.
                if (isFinishing || isDestroyed) return@runOnUiThread
                // Unlike revalidate, a failed check is reported to the user because this path is
                // triggered by a button.
                if (result == null) {
                    Toast.makeText(this, R.string.msg_load_failed, Toast.LENGTH_SHORT).show()
                    return@runOnUiThread
                }
                if (result.status == "active" && result.playlist != null) {
                    SessionStore.save(this, result)
                    updateExpiry()
                    Toast.makeText(this, R.string.refreshed, Toast.LENGTH_SHORT).show()
                } else {
                    // An active account without a playlist keeps its session and opens activation
                    // with status "no_playlist"; any other status clears the session and passes
                    // the server status on.
                    if (result.status != "active") SessionStore.clear(this)
                    val i = Intent(this, ActivationActivity::class.java)
                        .putExtra("extra_status",
                            if (result.status == "active") "no_playlist" else result.status)
                    if (!result.whatsapp.isNullOrEmpty()) {
                        i.putExtra("extra_whatsapp", result.whatsapp)
                    }
                    startActivity(i)
                    finish()
                }
            }
        }
    }
}
