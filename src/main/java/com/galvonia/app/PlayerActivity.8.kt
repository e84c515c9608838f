package com.galvonia.app

import android.annotation.SuppressLint
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.PlayerView
import kotlin.math.abs
import kotlin.math.roundToInt
import org.json.JSONArray
import org.json.JSONObject

class PlayerActivity : AppCompatActivity() {

    companion object {
        private const val EXTRA_URL = "extra_url"
        private const val EXTRA_TITLE = "extra_title"
        private const val EXTRA_CHANNELS_JSON = "extra_channels_json"
        private const val EXTRA_START_INDEX = "extra_start_index"
        private const val EXTRA_USE_QUEUE = "extra_use_queue"
        private const val EXTRA_ENGINE = "extra_engine"
        private const val EXTRA_HISTORY_TYPE = "extra_history_type"
        private const val EXTRA_HISTORY_ID = "extra_history_id"
        private const val EXTRA_HISTORY_IMAGE = "extra_history_image"

        fun intentSingle(context: Context, url: String, title: String,
                         historyType: String? = null, historyId: String? = null,
                         image: String? = null, engineOverride: Int = -1): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_URL, url)
                .putExtra(EXTRA_TITLE, title)
                .apply {
                    // The engine extra is written only for values of 0 or more, so its absence
                    // means no override.
                    if (engineOverride >= 0) putExtra(EXTRA_ENGINE, engineOverride)
                    if (historyType != null) putExtra(EXTRA_HISTORY_TYPE, historyType)
                    if (historyId != null) putExtra(EXTRA_HISTORY_ID, historyId)
                    if (image != null) putExtra(EXTRA_HISTORY_IMAGE, image)
                }

        /** Opens the queued playlist, starting at [startIndex]. */
        fun intentQueued(context: Context, startIndex: Int, historyType: String = "live",
                         engineOverride: Int = -1): Intent =
            Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_USE_QUEUE, true)
                .apply {
                    if (engineOverride >= 0) putExtra(EXTRA_ENGINE, engineOverride)
                }
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_HISTORY_TYPE, historyType)

        fun intentChannels(context: Context, items: List<ContentItem>, startIndex: Int): Intent {
            val arr = JSONArray()
            items.forEach { item ->
                arr.put(JSONObject().apply {
                    put("name", item.name)
                    // Null fields are stored as empty strings, so every entry carries all five
                    // keys.
                    put("url", item.playUrl ?: "")
                    put("image", item.imageUrl ?: "")
                    put("id", item.streamId ?: "")
                    put("cat", item.categoryId ?: "")
                })
            }
            return Intent(context, PlayerActivity::class.java)
                .putExtra(EXTRA_CHANNELS_JSON, arr.toString())
                .putExtra(EXTRA_START_INDEX, startIndex)
                .putExtra(EXTRA_HISTORY_TYPE, "live")
        }
    }

    private data class PlayChannel(
        val name: String, val url: String,
        val image: String?, val id: String?, val categoryId: String? = null
    )

    private var channels: List<PlayChannel> = emptyList()
    private var channelIndex = 0

    private lateinit var etPanelSearch: EditText
    private lateinit var tvGesture: TextView

    private var player: ExoPlayer? = null
    private lateinit var playerView: PlayerView
    private var resumeSaver: Runnable? = null
    private var retryRunnable: Runnable? = null

    // ---- Channel panel ----

    @SuppressLint("NotifyDataSetChanged")
    private inner class PanelAdapter : BaseAdapter() {
        var entries: List<PanelEntry> = emptyList()
        private var favKeys: Set<String> = emptySet()

        fun refresh() {
            favKeys = UserDataStore.favourites(this@PlayerActivity, "live")
                .map { UserDataStore.keyOf("live", it) }.toSet()
            // A blank or missing query keeps every channel.
            val query = etPanelSearch.text?.toString()?.trim()?.lowercase() ?: ""
            // Each entry keeps its index into channels, so filtered rows still map to the right
            // channel and item ID.
            entries = channels.mapIndexed { i, ch -> PanelEntry(i, ch) }
                .filter { query.isEmpty() || it.ch.name.lowercase().contains(query) }
            notifyDataSetChanged()
        }

        /**
         * Returns -1 when the channel is filtered out of the current entries.
         */
        fun positionOfChannel(channelIdx: Int): Int = entries.indexOfFirst { it.index == channelIdx }

        override fun getCount() = entries.size
        override fun getItem(position: Int) = entries[position]
        override fun getItemId(position: Int) = entries[position].index.toLong()

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view = convertView
                ?: LayoutInflater.from(this@PlayerActivity).inflate(R.layout.item_player_channel, parent, false)
            val entry = entries[position]
            // Row numbers are shown 1-based.
            view.findViewById<TextView>(R.id.tvRowNum).text = (entry.index + 1).toString()
            val tvName = view.findViewById<TextView>(R.id.tvRowName)
            tvName.text = entry.ch.name
            // The row for the playing channel is tinted to mark it.
            tvName.setTextColor(if (entry.index == channelIndex) 0xFFFF7A18.toInt() else 0xFFFFFFFF.toInt())
            val key = UserDataStore.keyOf("live", contentItemFor(entry.ch))
            view.findViewById<TextView>(R.id.tvRowStar).visibility =
                if (key in favKeys) View.VISIBLE else View.GONE
            return view
        }
    }

    private data class PanelEntry(val index: Int, val ch: PlayChannel)

    private class TrackOption(
        val label: String,
        val group: Tracks.Group?,
        val trackIndex: Int,
        val selected: Boolean
    )

    // ---- Up/Down-swipe gestures: brightness (left) and volume (right) ----

    private lateinit var audioManager: AudioManager
    private lateinit var hudBox: View
    private lateinit var hudLabel: TextView
    private lateinit var hudBar: ProgressBar
    private lateinit var hudPct: TextView
    private var gDownX = 0f
    private var gStartBrightness = 0f
    private var gStartVolume = 0
    private var gStartPosition = 0L
    private var gSeekTarget = 0L
    private val uiHandler = Handler(Looper.getMainLooper())
    private val hideGesture = Runnable { tvGesture.visibility = View.GONE }

    private fun currentBrightness(): Float {
        val w = window.attributes.screenBrightness
        // A negative window brightness means the window follows the system setting. The system
        // value is 0..255 (125 if it can't be read), so 51 maps to 0.2. The lower bound of 0.02
        // keeps the screen from going fully dark.
        if (w >= 0f) return w
        val system = try {
            Settings.System.getInt(contentResolver, Settings.System.SCREEN_BRIGHTNESS)
        } catch (_: Exception) { 125 }
        return (system / 255f).coerceIn(0.02f, 1f)
    }

    /** vHeight/vWidth = view size; dx/dy = displacement from gesture start. */
    private fun applyVerticalGesture(vHeight: Int, dy: Float) {
        if (vHeight <= 0) return
        // Swiping up gives a negative dy and so a positive delta. On a 1000 px view, a 375 px
        // upward swipe gives delta 0.5.
        val delta = -dy / (vHeight * 0.75f) // full swipe across 75% of the height -> 0..1
        // The side is picked from the touch-down X against half the display width, not the view
        // width.
        if (gDownX < resources.displayMetrics.widthPixels / 2f) {
            // Left half: brightness
            val b = (gStartBrightness + delta).coerceIn(0.02f, 1f)
            val attrs = window.attributes
            attrs.screenBrightness = b
            window.attributes = attrs
            showHud("Brightness", (b * 100).roundToInt())
        } else {
            // Right half: volume
            val max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
            // The swipe scales across the whole volume range. For example, a start of 5, a max of
            // 15 and a delta of 0.5 give 12.5, which rounds to 13, then is clamped to 0..max.
            val target = (gStartVolume + delta * max).roundToInt().coerceIn(0, max)
            // Setting the volume is skipped when the level wouldn't change, so small finger
            // movements don't issue repeated calls.
            if (target != audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)) {
                @Suppress("DEPRECATION")
                audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
            }
            // A max of zero would divide by zero, so it shows 0%.
            val pct = if (max > 0) target * 100 / max else 0
            showHud("Volume", pct)
        }
    }

    /** Shows the brightness/volume HUD with a label and a percentage. */
    private fun showHud(label: String, pct: Int) {
        hudLabel.text = label
        hudBar.progress = pct.coerceIn(0, 100)
        hudPct.text = "$pct%"
        if (hudBox.visibility != View.VISIBLE) hudBox.visibility = View.VISIBLE
        uiHandler.removeCallbacks(hideGesture)
    }

    /** Shows the seek offset and target time for a horizontal swipe. */
    private fun previewSeekGesture(vWidth: Int, dx: Float, duration: Long) {
        if (vWidth <= 0 || duration <= 0) return
        // Swiping the full width moves 180 000 ms. On a 1080 px view, dx 540 gives +90 000 ms,
        // shown as "+1:30".
        val delta = (dx / vWidth * 180_000f).toLong() // swipe the width = scrub ±3 minutes
        // The target is clamped to 0..duration, so the shown time never falls outside the stream.
        gSeekTarget = (gStartPosition + delta).coerceIn(0L, duration)
        // The magnitude is formatted with abs() and the sign is added separately, so formatTime
        // only ever gets non-negative values.
        val sign = if (delta >= 0) "+" else "−"
        showGestureText("$sign${formatTime(abs(delta))}  →  ${formatTime(gSeekTarget)}")
    }

    private fun showGestureText(text: String) {
        tvGesture.text = text
        if (tvGesture.visibility != View.VISIBLE) tvGesture.visibility = View.VISIBLE
        // Any pending hide is cancelled, so the text stays visible while the gesture continues.
        uiHandler.removeCallbacks(hideGesture)
    }

    private fun formatTime(ms: Long): String {
        val s = ms / 1000
        val h = s / 3600
        val m = (s % 3600) / 60
        val sec = s % 60
        // Hours appear only when non-zero: 3 725 000 ms gives "1:02:05" and 65 000 ms gives
        // "1:05".
        return if (h > 0) "%d:%02d:%02d".format(h, m, sec) else "%d:%02d".format(m, sec)
    }

    // ---- Lifecycle ----

    private fun releasePlayer() {
        // The view is detached before release so it holds no released player.
        if (::playerView.isInitialized) playerView.player = null
        player?.release()
        player = null
    }

    override fun onStop() {
        super.onStop()
        // The position is saved first, while the player still exists. releasePlayer below clears
        // it.
        saveResumePosition()
        resumeSaver?.let { uiHandler.removeCallbacks(it) }
        resumeSaver = null
        disarmFirstFrameWatchdog()
        disarmStallWatchdog()
        retryRunnable?.let { uiHandler.removeCallbacks(it) }
        retryRunnable = null
        releasePlayer()
        releaseSoftware()
    }

    override fun onDestroy() {
        // This drops every pending runnable on the main handler, including the hide and retry
        // tasks, so none runs after destroy.
        uiHandler.removeCallbacksAndMessages(null)
        releasePlayer()
        super.onDestroy()
    }
}
