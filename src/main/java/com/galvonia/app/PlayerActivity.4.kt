package com.galvonia.app

import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer

class PlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null

    // Software decoder fallback.
    private var software: SoftwarePlayer? = null
    private var usingSoftware = false

    private var channels: List<PlayChannel> = emptyList()

    private lateinit var controlsRoot: FrameLayout
    private lateinit var infoBar: LinearLayout

    private var controlsShown = false
    private var controlsLocked = false

    // Dedicated media buttons on the center control group
    private lateinit var btnCenterRew: ImageButton
    private lateinit var btnCenterFf: ImageButton
    private lateinit var btnCenterPlay: ImageButton
    private lateinit var btnCenterPrev: ImageButton
    private lateinit var btnCenterNext: ImageButton

    // Live-only buttons
    private lateinit var btnSearch: ImageButton
    private lateinit var btnFav: ImageButton
    private lateinit var btnList: ImageButton

    // Playback-session info: "now playing" line + optional VOD seek row
    private lateinit var tvLiveBadge: TextView
    private lateinit var tvEpgNow: TextView
    private lateinit var tvEpgNext: TextView
    private lateinit var tvGroupLine: TextView
    private lateinit var vodSeekRow: LinearLayout
    private lateinit var seekVod: SeekBar
    private lateinit var tvSeekPos: TextView
    private lateinit var tvSeekDur: TextView
    private var sessionLive = false
    private var userSeeking = false

    private var panelOpen = false

    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }
    private val hideInfoRunnable = Runnable {
        if (!controlsShown && !controlsLocked) {
            infoBar.animate().cancel()
            infoBar.animate().alpha(0f).setDuration(180L)
                .withEndAction {
                    // Rechecked because the controls may have been shown during the fade. Alpha is
                    // reset so the next show starts from full opacity.
                    if (!controlsShown && !controlsLocked) {
                        infoBar.visibility = View.GONE
                        infoBar.alpha = 1f
                    }
                }.start()
        }
    }
    private val progressTick = object : Runnable {
        override fun run() {
            // The loop stops itself once the controls hide. showControls removes it and reposts
            // it, so only one loop runs.
            if (!controlsVisible()) return
            updateSeekUi()
            uiHandler.postDelayed(this, 500)
        }
    }

    private fun showControls() {
        if (controlsLocked) return
        val firstShow = !controlsShown
        controlsShown = true

        controlsRoot.animate().cancel()
        infoBar.animate().cancel()
        controlsRoot.visibility = View.VISIBLE
        infoBar.visibility = View.VISIBLE

        // Fades in only on the hidden-to-shown transition. Repeated calls snap to full opacity and
        // cancel any fade-out in progress.
        if (firstShow) {
            val dp = resources.displayMetrics.density
            controlsRoot.alpha = 0f
            infoBar.alpha = 0f
            infoBar.translationY = 12f * dp
            controlsRoot.animate().alpha(1f).setDuration(180).start()
            infoBar.animate().alpha(1f).translationY(0f).setDuration(180).start()
        } else {
            controlsRoot.alpha = 1f
            infoBar.alpha = 1f
            infoBar.translationY = 0f
        }

        Immersive.show(this)

        // Controls override the info-bar auto-hide.
        uiHandler.removeCallbacks(hideInfoRunnable)
        pokeControls()
        updatePlayIcon()
        updateSeekUi()
        // Drive the timeline now that controls are visible.
        uiHandler.removeCallbacks(progressTick)
        uiHandler.post(progressTick)
    }

    private fun pokeControls() {
        uiHandler.removeCallbacks(hideControlsRunnable)
        // While a panel is open the overlay does not auto-hide. Otherwise it hides 2000 ms after
        // the last poke.
        if (!panelOpen) uiHandler.postDelayed(hideControlsRunnable, 2000)
    }

    private fun hideControls() {
        // Never drop the overlay while the user is seeking.
        uiHandler.removeCallbacks(hideControlsRunnable)
        if (userSeeking) { pokeControls(); return }
        controlsShown = false
        controlsRoot.animate().cancel()
        infoBar.animate().cancel()
        // The end actions check controlsShown, so a showControls during the fade wins and the
        // overlay stays visible.
        controlsRoot.animate().alpha(0f).setDuration(160)
            .withEndAction { if (!controlsShown) { controlsRoot.visibility = View.GONE; controlsRoot.alpha = 1f } }
            .start()
        infoBar.animate().alpha(0f).setDuration(160)
            .withEndAction { if (!controlsShown) { infoBar.visibility = View.GONE; infoBar.alpha = 1f } }
            .start()
        // Leaving the overlay hidden should still guarantee immersive mode.
        Immersive.apply(this)
    }

    private fun toggleControls() {
        if (controlsLocked) return
        if (controlsVisible()) hideControls() else showControls()
    }

    // Flashes the info bar briefly.
    // Skipped while the full overlay is shown or locked.
    private fun flashInfoBar() {
        if (controlsVisible() || controlsLocked) return
        infoBar.animate().cancel()
        infoBar.visibility = View.VISIBLE
        infoBar.alpha = 0f
        infoBar.animate().alpha(1f).setDuration(180).start()
        uiHandler.removeCallbacks(hideInfoRunnable)
        uiHandler.postDelayed(hideInfoRunnable, 3000)
    }

    // ---------------- Playback session UI ----------------

    // Live shows list/search/favorites and the EPG lines; VOD/Series gets the
    // rew/ff buttons and the seek row. Prev/next only with more than one channel.
    private fun setupSessionUi() {
        val type = intent.getStringExtra("extra_history_type") ?: "live"
        // A missing type counts as live, but with no channels the session is treated as VOD.
        sessionLive = channels.isNotEmpty() && type == "live"
        val vod = !sessionLive
        btnCenterRew.visibility = if (vod) View.VISIBLE else View.GONE
        btnCenterFf.visibility = if (vod) View.VISIBLE else View.GONE
        val queued = channels.size > 1
        btnCenterPrev.visibility = if (queued) View.VISIBLE else View.GONE
        btnCenterNext.visibility = if (queued) View.VISIBLE else View.GONE
        btnList.visibility = if (sessionLive) View.VISIBLE else View.GONE
        btnSearch.visibility = if (sessionLive) View.VISIBLE else View.GONE
        btnFav.visibility = if (sessionLive) View.VISIBLE else View.GONE
        vodSeekRow.visibility = if (vod) View.VISIBLE else View.GONE
        tvLiveBadge.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvEpgNow.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvEpgNext.visibility = if (sessionLive) View.VISIBLE else View.GONE
        tvGroupLine.visibility = if (sessionLive) View.VISIBLE else View.GONE
        if (sessionLive) loadCategoryNames()
    }

    private fun togglePlayPause() {
        // Drops a deferred seek so it does not land after the user toggles playback.
        cancelPendingSeek()
        if (usingSoftware) {
            software?.togglePause()
            softwarePaused = !softwarePaused
        } else {
            val p = player ?: return
            if (p.isPlaying) p.pause() else p.play()
        }
        updatePlayIcon()
    }

    private var softwarePaused = false

    private fun updatePlayIcon() {
        // May be called before the views are bound.
        if (!::btnCenterPlay.isInitialized) return
        // Uses playWhenReady, so buffering still shows the pause icon and an ended stream shows
        // play.
        val playing = if (usingSoftware) !softwarePaused
        else player?.let { it.playWhenReady && it.playbackState != Player.STATE_ENDED } ?: false
        btnCenterPlay.setImageResource(if (playing) R.drawable.ic_p_pause else R.drawable.ic_p_play)
    }

    // ---------------- Rate-limited seeking ----------------
    // VOD: at most one real seek per seek window. Requests inside the window
    // are deferred; the latest target is issued once the window ends.
    // LIVE: requestSeek() issues every seek immediately.
    private val seekWindowMs: Long = Config.vodSeekIntervalMs
    private var lastSeekTarget: Long? = null
    private var pendingSeekTarget: Long? = null
    private var seekBusyUntilMs = 0L
    private var remoteScrubbing = false
    private val pendingSeekRunnable = Runnable {
        // Issuing here reopens the window, so requests arriving after this point are deferred
        // again.
        pendingSeekTarget?.let { issueSeek(it) }
        pendingSeekTarget = null
        remoteScrubbing = false
        updateSeekUi()
    }

    private fun requestSeek(targetMs: Long) {
        if (sessionLive) { issueSeek(targetMs); return }
        val now = SystemClock.uptimeMillis()
        // A pending target keeps later requests deferred even after the window has passed, so they
        // never overtake the queued seek. Only the newest target is kept.
        if (pendingSeekTarget != null || now < seekBusyUntilMs) {
            // Inside the window: defer. The latest target wins.
            pendingSeekTarget = targetMs
            uiHandler.removeCallbacks(pendingSeekRunnable)
            // Fires when the current window ends. With a 400 ms window, a seek issued at t=1000
            // blocks until 1400, so a request at 1150 waits 250 ms. If the window has already
            // elapsed, the delay is 0.
            uiHandler.postDelayed(pendingSeekRunnable,
                (seekBusyUntilMs - now).coerceAtLeast(0L))
        } else {
            issueSeek(targetMs)
        }
    }

    private fun issueSeek(targetMs: Long) {
        try {
            if (usingSoftware) software?.seekTo(targetMs) else player?.seekTo(targetMs)
        } catch (e: Exception) { /* ignore */ }
        lastSeekTarget = targetMs
        // The window starts whenever a seek is issued, including from the deferred runnable, so
        // deferred seeks are also spaced one window apart. It is set even if the seek threw.
        seekBusyUntilMs = SystemClock.uptimeMillis() + seekWindowMs
    }

    private fun cancelPendingSeek() {
        pendingSeekTarget = null
        uiHandler.removeCallbacks(pendingSeekRunnable)
    }

    private fun resetSeekState() {
        cancelPendingSeek()
        lastSeekTarget = null
        // Clearing the window lets the next seek go out immediately.
        seekBusyUntilMs = 0L
        remoteScrubbing = false
        userSeeking = false
    }

    private fun currentPositionMs(): Long =
        if (usingSoftware) software?.position() ?: 0L else player?.currentPosition ?: 0L

    private fun currentDurationMs(): Long =
        if (usingSoftware) software?.length() ?: -1L else player?.duration ?: -1L

    // Ends a remote scrub and hands the timeline back to playback.
    private fun cancelRemoteScrub() {
        remoteScrubbing = false
        userSeeking = false
        updateSeekUi()
    }

    // Relative seek: anchored on the pending target, or on the last target while
    // a seek is still in its window, otherwise on the current position.
    private fun seekBy(deltaMs: Long) {
        val now = SystemClock.uptimeMillis()
        // Anchoring on the queued or recent target lets repeated presses add up. From 10 000 ms,
        // two +10 000 presses inside one window reach 30 000 ms, not 20 000. Returns without
        // seeking when there is no player.
        val base = pendingSeekTarget
            ?: (if (now < seekBusyUntilMs) lastSeekTarget else null)
            ?: (if (usingSoftware) software?.position() else player?.currentPosition)
            ?: return
        val dur = currentDurationMs()
        var target = (base + deltaMs).coerceAtLeast(0)
        // Duration is -1 when unknown, so the upper clamp applies only to a positive duration.
        if (dur > 0) target = target.coerceAtMost(dur)
        requestSeek(target)
    }

    private fun tickProgress() {
        if (!controlsVisible()) return
        updateSeekUi()
        uiHandler.postDelayed(progressTick, 500)
    }

    private fun updateSeekUi() {
        if (sessionLive || !::seekVod.isInitialized) return
        val dur: Long
        val pos: Long
        if (usingSoftware) {
            dur = software?.length() ?: -1L
            pos = software?.position() ?: 0L
        } else {
            dur = player?.duration ?: -1L
            pos = player?.currentPosition ?: 0L
        }
        if (dur > 0) {
            // The bar works in whole seconds, so a 125 400 ms duration gives max 125.
            val total = (dur / 1000L).toInt()
            seekVod.max = total
            // While the user drags, the thumb and position text are left to the drag, but the
            // duration text is still refreshed. With no known duration, only the position text
            // changes.
            if (!userSeeking) seekVod.progress = (pos / 1000L).toInt().coerceIn(0, total)
            tvSeekDur.text = fmtTime(dur)
        }
        if (!userSeeking) tvSeekPos.text = fmtTime(pos)
    }

}
