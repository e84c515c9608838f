package com.galvonia.app

import android.content.res.ColorStateList
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.exoplayer.ExoPlayer
import coil.load
import java.util.Locale

/**
 * Media3/ExoPlayer player.
 */
class PlayerActivity : AppCompatActivity() {

    private var player: ExoPlayer? = null

    private var sessionLive = false

    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideControlsRunnable = Runnable { hideControls() }

    private var channels: List<PlayChannel> = emptyList()
    private var channelIndex = 0
    private var variants: List<StreamVariants.Variant> = emptyList()
    private var variantIndex = 0
    private var variantRetries = 0
    private var decoderRetries = 0
    private var engineSwitchUsed = false

    // Last known video size, shown on the LIVE badge
    private var lastVideoW = 0
    private var lastVideoH = 0

    // Control overlay widgets (info block)
    private lateinit var imgLogo: ImageView
    private lateinit var tvChannelTitle: TextView
    private lateinit var tvGroupLine: TextView
    private lateinit var tvEpgNow: TextView
    private lateinit var tvEpgNext: TextView
    private lateinit var tvLiveBadge: TextView
    private lateinit var btnFav: ImageButton
    private lateinit var btnUnlock: ImageButton

    // Category id→name map, loaded lazily
    private var categoryNames: Map<String, String> = emptyMap()
    private var categoryNamesLoaded = false

    // Guards against stale EPG callbacks
    private var playerEpgToken: String? = null
    private var playerXtreamClient: XtreamClient? = null

    private fun fmtTime(ms: Long): String {
        // Negative input is clamped to zero. For example, 3725000 gives "1:02:05", 65000 gives
        // "01:05", and -5 gives "00:00".
        val s = (ms / 1000).coerceAtLeast(0L)
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        return if (h > 0L) String.format(Locale.US, "%d:%02d:%02d", h, m, sec)
        else String.format(Locale.US, "%02d:%02d", m, sec)
    }

    private fun groupNameFor(ch: PlayChannel): String? {
        val cid = ch.categoryId.orEmpty()
        if (cid.isEmpty()) return null
        // A raw id is shown only if it contains a letter. Purely numeric ids without a loaded name
        // give no group line.
        return categoryNames[cid]
            ?: if (cid.any { it.isLetter() }) cid else null
    }

    private fun updateInfoForChannel(index: Int, ch: PlayChannel) {
        tvChannelTitle.text = ch.name
        val grp = groupNameFor(ch)
        // The position shown is 1-based.
        tvGroupLine.text = if (grp != null) "${index + 1} • Group : $grp" else "${index + 1}"
        if (!ch.image.isNullOrEmpty()) {
            imgLogo.load(ch.image)
        } else {
            imgLogo.setImageResource(R.drawable.ic_placeholder)
        }
        // Reset quality readout on new channel
        lastVideoW = 0; lastVideoH = 0
        // The size is cleared first so the badge does not keep the previous channel's resolution.
        updateLiveBadge()
        updateFavButton()
        loadPlayerEpg(ch)
        if (panelOpen) panelAdapter.refresh()
    }

    /** Title and logo only, for a single stream. */
    private fun updateInfoForSingle(title: String, image: String?) {
        tvChannelTitle.text = title
        if (!image.isNullOrEmpty()) {
            imgLogo.load(image)
        } else {
            imgLogo.setImageResource(R.drawable.ic_placeholder)
        }
    }

    private fun loadCategoryNames() {
        if (categoryNamesLoaded) return
        val pl = SessionStore.playlist(this) ?: return
        // M3U playlists are marked loaded with no names, so they are never requested. A null
        // result leaves the flag false, so a later call tries again.
        if (pl is Playlist.M3u) { categoryNamesLoaded = true; return }
        ContentRepository.categories(pl, "live") { cats, _ ->
            if (cats == null) return@categories
            categoryNames = cats.associate { it.id to it.name }
            categoryNamesLoaded = true
            // Refresh the group line now that names are available
            val ch = channels.getOrNull(channelIndex) ?: return@categories
            // The group line is updated only for live sessions.
            if (sessionLive) {
                val grp = groupNameFor(ch)
                tvGroupLine.text = if (grp != null) "${channelIndex + 1} • Group : $grp" else "${channelIndex + 1}"
            }
        }
    }

    /** Update live quality readout on the LIVE badge. */
    private fun updateLiveBadge() {
        // Views may not be bound yet when this runs.
        if (!this::tvLiveBadge.isInitialized) return
        if (!sessionLive) return
        tvLiveBadge.text = if (lastVideoW > 0 && lastVideoH > 0)
            "● LIVE | ${lastVideoW}x${lastVideoH}"
        else
            "● LIVE"
    }

    /** Load both Now and Next titles for the channel. */
    private fun loadPlayerEpg(ch: PlayChannel) {
        // Both lines are reset before the early returns, so non-live sessions, channels without an
        // id and non-Xtream playlists show "no information".
        tvEpgNow.text = getString(R.string.no_information)
        tvEpgNext.text = getString(R.string.no_information)
        if (!sessionLive) return
        val sid = ch.id.orEmpty(); if (sid.isEmpty()) return
        val pl = SessionStore.playlist(this) as? Playlist.Xtream ?: return
        val client = playerXtreamClient ?: XtreamClient(pl.host, pl.username, pl.password)
            .also { playerXtreamClient = it }
        val token = "$sid|${ch.name}"
        // The token is stored before the request, so an answer for an earlier channel fails the
        // check below and is dropped.
        playerEpgToken = token
        client.shortEpg(sid) { entries ->
            runOnUiThread {
                if (playerEpgToken != token) return@runOnUiThread
                // Entry start and stop are compared as epoch seconds. Start is inclusive and stop
                // is exclusive.
                val now = System.currentTimeMillis() / 1000
                val cur = entries.firstOrNull { now >= it.start && now < it.stop }
                val next = entries.firstOrNull { it.start > now }
                if (cur != null) tvEpgNow.text = cur.title
                if (next != null) tvEpgNext.text = next.title
            }
        }
    }

    private fun contentItemFor(ch: PlayChannel): ContentItem =
        ContentItem(name = ch.name, image = ch.image, categoryId = ch.categoryId,
            streamId = ch.id?.takeIf { it.isNotEmpty() }, playUrl = ch.url)

    private fun updateFavButton() {
        val ch = channels.getOrNull(channelIndex) ?: return
        val fav = UserDataStore.isFavourite(this, "live", contentItemFor(ch))
        btnFav.imageTintList =
            ColorStateList.valueOf(if (fav) 0xFFFF5252.toInt() else 0xFFFFFFFF.toInt())
    }

    private fun toggleCurrentFavourite() {
        val ch = channels.getOrNull(channelIndex) ?: return
        UserDataStore.toggleFavourite(this, "live", contentItemFor(ch))
        updateFavButton()
        if (panelOpen) panelAdapter.refresh()
        pokeControls()
    }

    // ---- Lock ----

    private var controlsLocked = false

    private fun lockControls() {
        controlsLocked = true
        // The panel is closed first so that nothing stays visible or focused while locked.
        closeChannelPanel()
        hideControls()
        btnUnlock.visibility = View.VISIBLE
    }

    private fun unlockControls() {
        controlsLocked = false
        btnUnlock.visibility = View.GONE
        showControls()
    }

    // ---- Channel panel ----

    private lateinit var channelPanel: LinearLayout
    private lateinit var lvChannels: ListView
    private lateinit var etPanelSearch: EditText
    private lateinit var panelAdapter: PanelAdapter
    private var panelOpen = false

    private fun openChannelPanel(focusSearch: Boolean) {
        if (!sessionLive) return
        panelOpen = true
        // A pending auto-hide is cancelled so the overlay is not hidden as the panel opens.
        uiHandler.removeCallbacks(hideControlsRunnable)
        panelAdapter.refresh()
        channelPanel.visibility = View.VISIBLE
        // Scroll to the playing channel
        val pos = panelAdapter.positionOfChannel(channelIndex)
        // A negative position means the playing channel is not in the adapter's list, so the
        // scroll is skipped.
        if (pos >= 0) lvChannels.setSelection(pos)
        if (focusSearch) {
            etPanelSearch.requestFocus()
            (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
                ?.showSoftInput(etPanelSearch, InputMethodManager.SHOW_IMPLICIT)
        } else {
            lvChannels.requestFocus()
        }
        pokeControls()
    }

    private fun closeChannelPanel() {
        // Closing again when already closed does nothing.
        if (!panelOpen) return
        panelOpen = false
        channelPanel.visibility = View.GONE
        (getSystemService(INPUT_METHOD_SERVICE) as? InputMethodManager)
            ?.hideSoftInputFromWindow(etPanelSearch.windowToken, 0)
        pokeControls()
    }

    // ---- Retry / failure ----

    private fun playVariant() {
        val exo = player ?: return
        val v = variants.getOrNull(variantIndex) ?: return
        showLoading(getString(R.string.connecting))
        // The previous item is stopped and cleared so the new variant starts from a fresh prepare.
        exo.stop()
        exo.clearMediaItems()
        val item = MediaItem.Builder()
            .setUri(v.url)
            .setMimeType(v.mimeType)
            .build()
        exo.setMediaItem(item)
        exo.prepare()
        exo.playWhenReady = true
    }

    private fun onStreamError(error: PlaybackException) {
        // Errors that arrive after the player is released or the activity is finishing are
        // ignored.
        if (player == null) return
        if (isFinishing) return

        // Escalation order is decoder retry, player rebuild, same-variant retries, next variant,
        // software player, then failure. Codes 4000..4999 are Media3 decoder errors. A third
        // decoder error skips both decoder steps and uses the normal retry path.
        val code = error.errorCode
        val maxSame = StreamRetry.sameVariantRetries(code)

        // Decoder errors: one short retry, then a player rebuild
        if (code in 4000..4999 && decoderRetries == 0) {
            decoderRetries = 1
            showLoading(getString(R.string.connecting))
            scheduleRetry(1200L)
            return
        }
        if (code in 4000..4999 && decoderRetries == 1) {
            decoderRetries = 2
            showLoading(getString(R.string.connecting))
            scheduleRebuild()
            return
        }

        // Retry the same variant
        if (variantRetries < maxSame) {
            // The first try counts as attempt 1, so after one retry the label shows attempt 2.
            variantRetries++
            showLoading(getString(R.string.connecting_retry, variantRetries + 1))
            scheduleRetry(StreamRetry.delayMs(variantRetries))
            return
        }

        // Next variant
        if (variantIndex + 1 < variants.size) {
            // Both counters reset so each variant gets its own full retry and decoder budget.
            variantIndex++
            variantRetries = 0
            decoderRetries = 0
            showLoading(getString(R.string.connecting))
            scheduleRetry(500)
            return
        }

        // Last resort: switch to the software player
        if (!engineSwitchUsed) {
            // This is offered only while engineSwitchUsed is false. Once it is true, errors that
            // reach here show the failure screen.
            switchToSoftwarePlayer()
            return
        }

        showPlayFailed(code)
    }

}
