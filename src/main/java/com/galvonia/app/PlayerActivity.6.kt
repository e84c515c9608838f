package com.galvonia.app

import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.trackselection.DefaultTrackSelector
import androidx.media3.ui.PlayerView

class PlayerActivity : AppCompatActivity() {

    private lateinit var playerView: PlayerView
    private lateinit var pbPlayer: ProgressBar
    private lateinit var playerRoot: android.widget.FrameLayout
    private var player: ExoPlayer? = null

    private lateinit var loadingBox: LinearLayout
    private lateinit var tvPlayerStatus: TextView
    private lateinit var btnCenterPlay: ImageButton

    private lateinit var tvNowPlaying: TextView
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideNowPlaying = Runnable { tvNowPlaying.visibility = View.GONE }

    private var channels: List<PlayChannel> = emptyList()
    private var channelIndex: Int = 0

    private var retryRunnable: Runnable? = null

    private var audioOverrideSet = false
    private var controlsLocked = false
    private var panelOpen = false
    private var playbackFailed = false
    private var usingSoftware = false

    /** Re-create the player after a short delay. */
    private fun scheduleRebuild() {
        // Retry and rebuild share retryRunnable, so scheduling either one cancels whichever is
        // still pending. At most one is ever queued.
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        val r = Runnable { if (!isFinishing) rebuildPlayer() }
        uiHandler.postDelayed(r, 1000L)
        retryRunnable = r
    }

    /** Wait, then retry playback on the current player. */
    private fun scheduleRetry(delayMs: Long) {
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        // The player may have been released before the delay ends, so the retry is dropped when it
        // is null.
        val r = Runnable { if (player != null && !isFinishing) playVariant() }
        uiHandler.postDelayed(r, delayMs)
        retryRunnable = r
    }

    /**
     * The spinner is made visible again because showPlayFailed hides it.
     */
    private fun showLoading(msg: String) {
        tvPlayerStatus.text = msg
        pbPlayer.visibility = View.VISIBLE
        loadingBox.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        loadingBox.visibility = View.GONE
    }

    /** Keep the loading scrim visible but swap the spinner for a failure message. */
    private fun showPlayFailed(errorCode: Int) {
        playbackFailed = true
        val base = getString(R.string.play_failed)
        // A code of 0 shows the plain message with no "(code)" suffix.
        tvPlayerStatus.text = if (errorCode != 0) "$base ($errorCode)" else base
        pbPlayer.visibility = View.GONE
        loadingBox.visibility = View.VISIBLE
    }

    /** Zap to the next (+1) / previous (-1) channel. */
    private fun zap(step: Int) {
        if (channels.isEmpty()) return
        val n = channels.size
        // Adding n keeps the sum non-negative before the modulo, so step -1 at index 0 of 5
        // channels gives (0 - 1 + 5) % 5 = 4. This wraps correctly only while |step| <= n.
        val next = (channelIndex + step + n) % n
        playChannel(next)
    }

    private fun parseChannels(json: String): List<PlayChannel> = try {
        val arr = org.json.JSONArray(json)
        buildList {
            for (i in 0 until arr.length()) {
                // Entries that are not objects, or that have an empty or missing url, are skipped.
                // Malformed JSON yields an empty list rather than an exception.
                val o = arr.optJSONObject(i) ?: continue
                val url = o.optString("url")
                if (url.isEmpty()) continue
                add(
                    PlayChannel(
                        o.optString("name"),
                        url,
                        o.optString("image").ifEmpty { null },
                        o.optString("id").ifEmpty { null },
                        o.optString("cat").ifEmpty { null },
                    )
                )
            }
        }
    } catch (e: Exception) {
        emptyList()
    }

    /** Client-side watch history. */
    private fun recordHistory(type: String?, name: String, url: String, image: String?, id: String?) {
        if (type.isNullOrEmpty() || url.isEmpty()) return
        UserDataStore.addRecent(
            this, type,
            ContentItem(name = name, image = image, url = url, id = id)
        )
    }

    private fun showNowPlaying(title: String) {
        tvNowPlaying.text = title
        tvNowPlaying.visibility = View.VISIBLE
        // Removing the pending hide first restarts the 3-second timer on each call.
        uiHandler.removeCallbacks(hideNowPlaying)
        uiHandler.postDelayed(hideNowPlaying, 3000)
    }

    /** Re-append the current screen mode to the (toast) now-playing title. */
    private fun stampNowPlayingBadge() {
        // The text is cut at the separator so repeated calls replace the badge instead of stacking
        // it. For example, "News  •  Fill" becomes "News  •  Stretch".
        val base = tvNowPlaying.text?.toString()?.substringBefore("  •  ")?.trim().orEmpty()
        // With no title there is nothing to badge, so nothing is shown.
        if (base.isEmpty()) return
        val label = when (AppPrefs.displayMode) {
            1 -> "Fill"
            2 -> "Stretch"
            3 -> "Zoom " + ScreenModes.zoomLabel(AppPrefs.zoomLevelPercent)
            else -> "Fit"
        }
        tvNowPlaying.text = base + "  •  " + label
        tvNowPlaying.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideNowPlaying)
        uiHandler.postDelayed(hideNowPlaying, 3000)
    }

    // Remote keys:
    //  - D-pad arrows -> previous/next channel (when controls are hidden)
    //  - CH+ / CH- / Page+/- / media next/previous -> zap
    //  - OK / Enter / Center -> show controls (when hidden)
    //  - Play / Pause media keys -> play-pause
    //  - Rewind / Fast-forward -> -10s / +10s seek
    //  - MENU / Guide -> language/subtitle menu
    //  - BACK (4) -> close the channel panel if open
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only key-down events are handled here; key-up and repeats of other actions go straight
        // to the default dispatch.
        if (event.action != KeyEvent.ACTION_DOWN) return super.dispatchKeyEvent(event)
        // Child lock: while controls are locked, BACK/OK unlock and volume keys
        // pass through; everything else is swallowed.
        if (controlsLocked) {
            when (event.keyCode) {
                KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                    unlockControls(); return true
                }
                KeyEvent.KEYCODE_VOLUME_UP, KeyEvent.KEYCODE_VOLUME_DOWN,
                KeyEvent.KEYCODE_VOLUME_MUTE -> return super.dispatchKeyEvent(event)
                else -> return true
            }
        }
        if (panelOpen && event.keyCode == KeyEvent.KEYCODE_BACK) {
            closeChannelPanel(); return true
        }
        when (event.keyCode) {
            // Arrows zap only while the controls are hidden. When they are shown, the event falls
            // through so D-pad focus navigation still works.
            KeyEvent.KEYCODE_DPAD_LEFT -> if (channels.isNotEmpty() && !controlsVisible()) { zap(-1); return true }
            KeyEvent.KEYCODE_DPAD_RIGHT -> if (channels.isNotEmpty() && !controlsVisible()) { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_UP -> if (channels.isNotEmpty() && !controlsVisible()) { zap(1); return true }
            KeyEvent.KEYCODE_DPAD_DOWN -> if (channels.isNotEmpty() && !controlsVisible()) { zap(-1); return true }
            KeyEvent.KEYCODE_CHANNEL_UP, KeyEvent.KEYCODE_PAGE_UP, KeyEvent.KEYCODE_MEDIA_NEXT ->
                if (channels.isNotEmpty()) { zap(1); return true }
            KeyEvent.KEYCODE_CHANNEL_DOWN, KeyEvent.KEYCODE_PAGE_DOWN, KeyEvent.KEYCODE_MEDIA_PREVIOUS ->
                if (channels.isNotEmpty()) { zap(-1); return true }
            KeyEvent.KEYCODE_MEDIA_REWIND -> {
                seekBy(-10_000); if (controlsVisible()) pokeControls() else showControls(); return true
            }
            KeyEvent.KEYCODE_MEDIA_FAST_FORWARD -> {
                seekBy(10_000); if (controlsVisible()) pokeControls() else showControls(); return true
            }
            // With controls already visible or the panel open, OK falls through to the focused
            // view.
            KeyEvent.KEYCODE_DPAD_CENTER, KeyEvent.KEYCODE_ENTER -> {
                if (!controlsVisible() && !panelOpen) { showControls(); btnCenterPlay.requestFocus(); return true }
            }
            KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, KeyEvent.KEYCODE_MEDIA_PLAY,
            KeyEvent.KEYCODE_MEDIA_PAUSE -> {
                togglePlayPause()
                if (controlsVisible()) pokeControls() else showControls()
                return true
            }
            KeyEvent.KEYCODE_MENU -> { showLanguageMenu(); return true }
            KeyEvent.KEYCODE_GUIDE -> { showLanguageMenu(); return true }
        }
        return super.dispatchKeyEvent(event)
    }

    // ---------- Audio track rescue ----------------------------------------

    private fun trackSelector(): DefaultTrackSelector? =
        player?.trackSelector as? DefaultTrackSelector

    private fun audioFlat(tracks: Tracks): ArrayList<AudioRescue.Track> {
        val list = ArrayList<AudioRescue.Track>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                list.add(
                    AudioRescue.Track(
                        mime = group.getTrackFormat(i).sampleMimeType,
                        selected = group.isTrackSelected(i),
                        supported = group.isTrackSupported(i)
                    )
                )
            }
        }
        return list
    }

    /**
     * Lets AudioRescue pick an audio track; if it picks one, that track is
     * forced as the audio override.
     */
    private fun rescueAudio(tracks: Tracks) {
        // Once an audio override has been recorded, later track changes leave the selection alone.
        if (audioOverrideSet) return
        val ts = trackSelector() ?: return
        val flat = ArrayList<AudioRescue.Track>()
        val track = ArrayList<Pair<Tracks.Group, Int>>()
        for (group in tracks.groups) {
            if (group.type != C.TRACK_TYPE_AUDIO) continue
            for (i in 0 until group.length) {
                flat.add(
                    AudioRescue.Track(
                        mime = group.getTrackFormat(i).sampleMimeType,
                        selected = group.isTrackSelected(i),
                        supported = group.isTrackSupported(i)
                    )
                )
                track.add(group to i)
            }
        }
        // flat and track are filled in the same loop order, so the index AudioRescue returns
        // points at the same group/track pair in track. A negative index means no override.
        val idx = AudioRescue.pick(flat)
        if (idx < 0) return
        val (group, i) = track[idx]
        ts.setParameters(
            ts.parameters.buildUpon()
                .setOverrideForType(TrackSelectionOverride(group.mediaTrackGroup, i))
                .build()
        )
    }

    /**
     * Apply the saved screen mode: set the ExoPlayer resize mode and, for Zoom,
     * scale the whole PlayerView around the centre of the player root.
     */
    private fun applyScreenFit() {
        val mode = AppPrefs.displayMode
        playerView.resizeMode = ScreenModes.exoResizeMode(mode)
        val lp = playerView.layoutParams as? android.widget.FrameLayout.LayoutParams
        if (lp != null) {
            if (mode == 3) {
                // Scale the whole PlayerView by the chosen zoom level, centred in
                // the root; retry after layout if the root has no size yet.
                val rw = playerRoot.width
                val rh = playerRoot.height
                if (rw > 0 && rh > 0) {
                    // For example, a 1920x1080 root at 125% gives 2400x1350. With CENTER gravity
                    // the overflow splits evenly on each side.
                    val scale = AppPrefs.zoomLevelPercent / 100f
                    lp.width = (rw * scale).toInt()
                    lp.height = (rh * scale).toInt()
                    lp.gravity = android.view.Gravity.CENTER
                    playerView.layoutParams = lp
                } else {
                    // Before the first layout the root measures 0, so the fit is retried after
                    // layout.
                    playerView.post { if (!isFinishing) applyScreenFit() }
                }
            } else if (lp.width != ViewGroup.LayoutParams.MATCH_PARENT ||
                lp.height != ViewGroup.LayoutParams.MATCH_PARENT
            ) {
                lp.width = ViewGroup.LayoutParams.MATCH_PARENT
                lp.height = ViewGroup.LayoutParams.MATCH_PARENT
                lp.gravity = android.view.Gravity.CENTER
                playerView.layoutParams = lp
            }
        }
        // In software decode, re-apply the aspect fit.
        if (usingSoftware) applySoftwareAspect()
    }

    private fun showScreenModeMenu() {
        val zoomLevels = intArrayOf(100, 110, 125, 150)
        val labels: Array<CharSequence> = arrayOf(
            getString(R.string.fit_mode),
            getString(R.string.fill_mode),
            getString(R.string.stretch_mode),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[0]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[1]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[2]),
            getString(R.string.zoom_mode) + " " + ScreenModes.zoomLabel(zoomLevels[3]),
        )
        val checked = when (AppPrefs.displayMode) {
            1 -> 1
            2 -> 2
            3 ->
                3 + zoomLevels.indexOf(AppPrefs.zoomLevelPercent).coerceAtLeast(0)
            else -> 0
        }
        AlertDialog.Builder(this)
            .setTitle(R.string.screen_mode)
            .setSingleChoiceItems(labels, checked) { dialog, which ->
                when (which) {
                    // The non-zoom modes re-save the current zoom level, so it is kept for the
                    // next time Zoom is chosen.
                    0 -> applyDisplayMode(0, AppPrefs.zoomLevelPercent)
                    1 -> applyDisplayMode(1, AppPrefs.zoomLevelPercent)
                    2 -> applyDisplayMode(2, AppPrefs.zoomLevelPercent)
                    else -> applyDisplayMode(3, zoomLevels[which - 3])
                }
                dialog.dismiss()
            }
            .show()
        pokeControls()
    }

    /** Persist a display mode + zoom level, then re-apply the fit. */
    private fun applyDisplayMode(mode: Int, levelPercent: Int) {
        AppPrefs.setDisplayMode(this, mode)
        AppPrefs.setZoomLevelPercent(this, levelPercent)
        // The legacy fit value is saved alongside the mode, derived from it by
        // ScreenModes.legacyFit.
        AppPrefs.setScreenFit(this, ScreenModes.legacyFit(mode))
        applyScreenFit()
    }

    private fun showLanguageMenu() {
        // Software decode has its own language menu.
        if (usingSoftware) { showSoftwareLanguageMenu(); return }
        val items = arrayOf(getString(R.string.audio_track), getString(R.string.subtitles))
        AlertDialog.Builder(this)
            .setTitle(R.string.language_options)
            .setItems(items) { _, which ->
                if (which == 0) showAudioDialog() else showSubtitleDialog()
            }
            .show()
    }

}
