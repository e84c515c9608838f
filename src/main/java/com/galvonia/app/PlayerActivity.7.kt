package com.galvonia.app

import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.LinearLayout
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.C
import androidx.media3.common.Format
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import java.util.Locale
import kotlin.math.abs

class PlayerActivity : AppCompatActivity() {

    private val uiHandler = Handler(Looper.getMainLooper())

    private lateinit var audioManager: AudioManager
    private var lastMoveEventTime = -1L

    private var player: ExoPlayer? = null
    private lateinit var playerRoot: FrameLayout
    private lateinit var btnUnlock: ImageButton
    private lateinit var channelPanel: LinearLayout

    // --- gestures ---

    private var controlsLocked = false
    private var tapDownTime = 0L
    private var lastUpEventTime = -1L
    private var lastToggleAtMs = 0L




    private var panelOpen = false

    // --- gestures ---

    private lateinit var hideGesture: Runnable
    private var lastToggleTime = -1L
    private lateinit var controlsRoot: FrameLayout
    private var gestureSequenceActive = false

    private lateinit var infoBar: LinearLayout
    private var audioOverrideSet = false

    private var usingSoftware = false
    private var software: SoftwarePlayer? = null

    private var gDownX = 0f
    private var gDownY = 0f
    private var gStartBrightness = 0f
    private var gStartVolume = 0
    private var gStartPosition = 0L
    private var gSeekTarget = 0L

    // --- track groups -------------------------------------------------------

    private class TrackOption(
        val label: String,
        val group: Tracks.Group?,
        val trackIndex: Int,      // index within group
        val selected: Boolean,
    )


    private fun collectTrackOptions(type: Int): List<TrackOption> {
        val exo = player ?: return emptyList()
        val out = mutableListOf<TrackOption>()
        val groups = exo.currentTracks.groups
        for (group in groups) {
            if (group.type != type) continue
            for (i in 0 until group.length) {
                // Unsupported tracks are left out, so dialog row n maps to options[n - 1].
                if (!group.isTrackSupported(i)) continue
                val format = group.getTrackFormat(i)
                // out.size counts options from all groups collected so far, so fallback numbering
                // runs on across groups, starting at 1.
                val label = trackLabel(format, out.size)
                out.add(
                    TrackOption(label, group, i, group.isTrackSelected(i))
                )
            }
        }
        return out
    }

    private fun trackLabel(format: Format, fallbackIndex: Int): String {
        val lang = format.language
            ?.takeIf { it.isNotEmpty() && it != "und" }
            ?.let { runCatching { Locale(it).getDisplayLanguage(Locale.ENGLISH) }.getOrNull() ?: it }
        val name = format.label?.takeIf { it.isNotEmpty() }
        // distinct drops a label identical to the language name, so "English" is not shown twice.
        val parts = listOfNotNull(lang, name).distinct()
        return if (parts.isEmpty()) getString(R.string.track_unknown, fallbackIndex + 1)
        else parts.joinToString(" — ")
    }

    // --- audio track selection ---------------------------------------------

    private fun showAudioDialog() {
        val selector = trackSelector() ?: return
        val options = collectTrackOptions(C.TRACK_TYPE_AUDIO)
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.track_default))
            options.forEach { add(it.label) }
        }
        // Row 0 is the default. It stays checked unless an override was set here, even if
        // ExoPlayer picked another track.
        val checked = if (!audioOverrideSet) 0
        else options.indexOfFirst { it.selected }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.audio_track)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val builder = selector.parameters.buildUpon()
                if (which == 0) {
                    builder.clearOverridesOfType(C.TRACK_TYPE_AUDIO)
                    audioOverrideSet = false
                } else {
                    val opt = options[which - 1]
                    // An option with no group leaves the dialog open and the parameters unchanged.
                    val group = opt.group ?: return@setSingleChoiceItems
                    builder.setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, opt.trackIndex)
                    )
                    audioOverrideSet = true
                }
                selector.setParameters(builder.build())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- subtitle track selection ------------------------------------------

    private fun showSubtitleDialog() {
        val selector = trackSelector() ?: return
        val options = collectTrackOptions(C.TRACK_TYPE_TEXT)
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.subtitles_off))
            options.forEach { add(it.label) }
        }
        // If the disabled set cannot be read, subtitles are treated as enabled.
        val isDisabled = runCatching {
            selector.parameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)
        }.getOrDefault(false)
        val checked = if (isDisabled) 0
        else options.indexOfFirst { it.selected }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.subtitles)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                val builder = selector.parameters.buildUpon()
                if (which == 0) {
                    // Off both disables the text type and drops any override, so an earlier choice
                    // does not come back when text is re-enabled.
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, true)
                    builder.clearOverridesOfType(C.TRACK_TYPE_TEXT)
                } else {
                    val opt = options[which - 1]
                    val group = opt.group ?: return@setSingleChoiceItems
                    // Picking a track must re-enable the text type, otherwise the override has no
                    // effect.
                    builder.setTrackTypeDisabled(C.TRACK_TYPE_TEXT, false)
                    builder.setOverrideForType(
                        TrackSelectionOverride(group.mediaTrackGroup, opt.trackIndex)
                    )
                }
                selector.setParameters(builder.build())
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- software decoding audio / subtitle menus --------------------------

    private fun showSoftwareLanguageMenu() {
        val items = arrayOf<CharSequence>(
            getString(R.string.audio_track),
            getString(R.string.subtitles),
        )
        AlertDialog.Builder(this)
            .setTitle(R.string.language_options)
            .setItems(items) { _, which ->
                if (which == 0) showSoftwareAudioDialog() else showSoftwareSubtitleDialog()
            }
            .show()
    }

    private fun showSoftwareAudioDialog() {
        val c = software ?: return
        val tracks = c.audioTracks()
        // With no audio tracks, no dialog is shown.
        if (tracks.isEmpty()) return
        // If the current track is not in the list, the first row is checked.
        val currentIndex = tracks.indexOfFirst { it.id == c.currentAudioTrack() }.coerceAtLeast(0)
        val labels = tracks.map { it.name as CharSequence }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.audio_track)
            .setSingleChoiceItems(labels, currentIndex) { dialog, which ->
                c.setAudioTrack(tracks[which].id)
                // This flag is shared with the ExoPlayer audio dialog.
                audioOverrideSet = true
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    private fun showSoftwareSubtitleDialog() {
        val c = software ?: return
        val tracks = c.subtitleTracks()
        val labels = ArrayList<CharSequence>().apply {
            add(getString(R.string.subtitles_off))
            tracks.forEach { add(it.name) }
        }
        val currentId = c.currentSubtitleTrack()
        // A negative id means subtitles are off; row 0 sends -1 back.
        val checked = if (currentId < 0) 0
            else tracks.indexOfFirst { it.id == currentId }.let { if (it >= 0) it + 1 else 0 }

        AlertDialog.Builder(this)
            .setTitle(R.string.subtitles)
            .setSingleChoiceItems(labels.toTypedArray(), checked) { dialog, which ->
                if (which == 0) c.setSubtitleTrack(-1) else c.setSubtitleTrack(tracks[which - 1].id)
                dialog.dismiss()
            }
            .setNegativeButton(R.string.back, null)
            .show()
    }

    // --- player gestures ---------------------------------------------------

    // IGNORED: horizontal drag that can't seek (live or unknown duration); stays until the gesture ends.
    private enum class GMode { NONE, VERTICAL, SEEK, IGNORED }
    private var gMode = GMode.NONE
    private var gestureSlopPx = 0

    private fun installGestures() {
        // Tripling the platform slop keeps small finger jitter from starting a drag. For example,
        // a slop of 8 px gives 24 px.
        gestureSlopPx = ViewConfiguration.get(this).scaledTouchSlop * 3
    }

    // All player gestures flow through one place, regardless of which view the Android
    // touch system ultimately delivers the events to. Intercept at the very top of the
    // pipeline instead. Events that land on an actively-interactive control (e.g.
    // the seek bar) are left alone so normal widget dragging still works.
    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        // Exceptions from gesture handling are swallowed so the event always reaches the normal
        // view dispatch below.
        runCatching {
            when (ev.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    // Only start tracking a gesture sequence if the touch didn't land on a
                    // real interactive control (seek bar, buttons, unlock pill, ...) --
                    // otherwise let those consume the event exactly as if this interceptor
                    // didn't exist.
                    gestureSequenceActive =
                        !controlsLocked && !panelOpen && !hitsInteractiveControl(ev.rawX, ev.rawY)
                    if (gestureSequenceActive) onPlayerGesture(ev)
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    if (gestureSequenceActive) onPlayerGesture(ev)
                    gestureSequenceActive = false
                }
                else -> {
                    if (gestureSequenceActive) onPlayerGesture(ev)
                }
            }
        }
        return super.dispatchTouchEvent(ev)
    }

    private fun hitsControl(x: Float, y: Float, v: View): Boolean {
        // A hidden view and all of its children never count as a hit.
        if (v.visibility != View.VISIBLE) return false
        // A non-clickable container is still searched through its children.
        if (v.isClickable) {
            val loc = IntArray(2)
            v.getLocationOnScreen(loc)
            // Bounds are in screen coordinates to match rawX and rawY. Right and bottom edges are
            // exclusive.
            if (x >= loc[0] && x < loc[0] + v.width && y >= loc[1] && y < loc[1] + v.height) {
                return true
            }
        }
        if (v is ViewGroup) {
            for (i in 0 until v.childCount) {
                if (hitsControl(x, y, v.getChildAt(i))) return true
            }
        }
        return false
    }

    private fun hitsInteractiveControl(x: Float, y: Float): Boolean {
        // Before the controls are set up, nothing counts as a control, so every touch can start a
        // gesture.
        if (!::controlsRoot.isInitialized) return false
        return hitsControl(x, y, controlsRoot) ||
            hitsControl(x, y, infoBar) ||
            hitsControl(x, y, btnUnlock) ||
            hitsControl(x, y, channelPanel)
    }

    private fun onPlayerGesture(event: MotionEvent) {
        if (controlsLocked) return
        // With software decoding there is no ExoPlayer, so p stays null and the gesture runs
        // against software; with neither player, gestures are ignored.
        val p = player ?: if (usingSoftware) null else return
        when (event.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                gDownX = event.x
                gDownY = event.y
                gMode = GMode.NONE
                gStartBrightness = currentBrightness()
                gStartVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
                // The start position is clamped at zero. Without ExoPlayer, the software position
                // is used, or 0 if there is none.
                gStartPosition = if (p != null) p.currentPosition.coerceAtLeast(0L)
                    else software?.position() ?: 0L
                tapDownTime = event.eventTime
            }
            // ACTION_UP and ACTION_CANCEL are handled the same way: a swipe can be cancelled
            // by the system partway through rather than delivered cleanly as ACTION_UP.
            // Finish the gesture right here instead of leaving the interaction half-resolved.
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // A repeat delivery of the same up or cancel event (same eventTime) is dropped, so
                // one release cannot toggle the controls or commit a seek twice.
                if (event.eventTime == lastUpEventTime) return
                lastUpEventTime = event.eventTime
                // A tap is a release with no drag mode chosen, less than 300 ms after the down
                // event.
                if (gMode == GMode.NONE && event.eventTime - tapDownTime < 300L) {
                    // Rate-limit toggles.
                    val now = android.os.SystemClock.uptimeMillis()
                    // Toggles are at least 400 ms apart, measured on the uptime clock rather than
                    // on event times.
                    if (now - lastToggleAtMs >= 400L) {
                        lastToggleAtMs = now
                        lastToggleTime = event.eventTime
                        toggleControls()
                    }
                }
                // Seeking happens only on release; moves just preview the target.
                if (gMode == GMode.SEEK) requestSeek(gSeekTarget)
                if (gMode == GMode.VERTICAL || gMode == GMode.SEEK) {
                    uiHandler.removeCallbacks(hideGesture)
                    // Any pending hide is replaced, so only one is queued. The overlay stays 1000
                    // ms after a vertical drag and 500 ms after a seek.
                    uiHandler.postDelayed(hideGesture, if (gMode == GMode.VERTICAL) 1000L else 500L)
                }
                gMode = GMode.NONE
            }
            MotionEvent.ACTION_MOVE -> {
                if (event.eventTime == lastMoveEventTime) return   // dedup safety net
                lastMoveEventTime = event.eventTime

                val dx = event.x - gDownX
                val dy = event.y - gDownY
                // Only a positive duration counts; an unset or zero value becomes null.
                val duration = p?.duration?.takeIf { it > 0 }
                    ?: software?.length()?.takeIf { it > 0 }
                // Without ExoPlayer, media counts as live whenever no positive length is known.
                val live = p?.isCurrentMediaItemLive ?: (duration == null)
                if (gMode == GMode.NONE &&
                    (abs(dx) > gestureSlopPx || abs(dy) > gestureSlopPx)) {
                    gMode = when {
                        // Ties go to VERTICAL, so an exact diagonal adjusts brightness or volume
                        // rather than seeking.
                        abs(dy) >= abs(dx) -> GMode.VERTICAL
                        // Only NONE is ever reassigned, so a horizontal drag on live or
                        // unknown-length media stays IGNORED and cannot turn into a seek later in
                        // the same gesture.
                        live || duration == null -> GMode.IGNORED   // live stream: ignore horizontal
                        else -> GMode.SEEK
                    }
                }
                when (gMode) {
                    GMode.VERTICAL -> applyVerticalGesture(playerRoot.height, dy)
                    GMode.SEEK -> if (duration != null) previewSeekGesture(playerRoot.width, dx, duration)
                    GMode.NONE, GMode.IGNORED -> {}
                }
            }
        }
    }

}
