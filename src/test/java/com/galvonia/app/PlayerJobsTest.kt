/*
 * Holds PlayerRig, the helpers every player test shares, and PlayerJobsTest, which drives
 * PlayerActivity through the screens that launch it. PlayerRig.begin must run before each test and
 * end after it. begin calls Stands for the licence and app start, resets StreamHint and the queue
 * and removes codecs, while end tears down every PlayerActivity that launch recorded. Time moves
 * only through the main looper: idle advances it by a set amount, ladder advances it in 50 ms
 * steps until a condition holds, and still runs only work already due, each with a wall-clock
 * timeout. Views are read through extension properties that fail at once when an id is missing.
 */
package com.galvonia.app

import android.app.Activity
import android.content.Intent
import android.media.AudioManager
import android.media.MediaFormat
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.SeekBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.media3.common.C
import androidx.media3.common.Player
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import androidx.recyclerview.widget.RecyclerView
import com.galvonia.app.PlayerRig.exo
import com.galvonia.app.PlayerRig.loading
import com.galvonia.app.PlayerRig.shown
import com.galvonia.app.PlayerRig.status
import com.galvonia.app.PlayerRig.text
import com.galvonia.app.PlayerRig.v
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
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.MediaCodecInfoBuilder
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaCodecList
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

/** Ways into the player and what the player tests press; shared by the player test classes. */
internal object PlayerRig {
    /**
     * Every controller that launch creates is kept here, so end can stop and destroy each player
     * even when a test never stops it.
     */
    private val opened = ArrayList<ActivityController<PlayerActivity>>()
    val ctx get() = RuntimeEnvironment.getApplication()
    /**
     * Base URL of Stands.iptv, from which movie and the job tests build stream URLs.
     */
    val host get() = Stands.iptv.baseUrl()

    fun begin() {
        Stands.behindLicence(ctx)
        Stands.appStarted()
        // StreamHint and the queue are reset so nothing from an earlier test carries over.
        StreamHint.clearForTest()
        PlayerQueueStore.items = emptyList()
        // No decoders by default, so a test that needs ExoPlayer to play audio calls aacDecoder
        // itself.
        noCodecs()
    }

    /** Ends every player (releasing its engines and connections) and drops test codecs. */
    fun end() {
        // Each step sits in its own runCatching, so a controller already stopped or destroyed does
        // not break the loop. pause and stop come before destroy, as in the Android lifecycle.
        opened.forEach { c -> runCatching { c.pause().stop() }; runCatching { c.destroy() } }
        opened.clear()
        noCodecs()
    }

    fun launch(intent: Intent): PlayerActivity {
        // Fails fast when the screen under test started something other than the player.
        assertEquals(PlayerActivity::class.java.name, intent.component?.className)
        // The controller is recorded before setup, so end still tears it down if setup throws.
        return Robolectric.buildActivity(PlayerActivity::class.java, intent).also { opened += it }.setup().get()
    }

    /** The player the [from] screen started, from the intent it sent. */
    fun opened(from: Activity) = launch(shadowOf(from).nextStartedActivity)

    /**
     * Finds the player by identity and throws if it was not started through launch. Stopping
     * leaves the activity undestroyed, so end still destroys it later.
     */
    fun stop(a: PlayerActivity) = opened.first { it.get() === a }.pause().stop()

    /** Movie 201 through its detail screen's Play (PlayLauncher), on the VOD engine from settings. */
    fun movie(engine: Int = AppPrefs.vodEngine, id: String = "201"): PlayerActivity {
        // Set before the detail screen is built, so the player it starts uses this engine.
        AppPrefs.setVodEngine(ctx, engine)
        val detail = Robolectric.buildActivity(MovieDetailActivity::class.java,
            Intent(ctx, MovieDetailActivity::class.java).putExtra(MovieDetailActivity.EXTRA_STREAM_ID, id)
                .putExtra(MovieDetailActivity.EXTRA_NAME, "Harbour Chase")
                .putExtra(MovieDetailActivity.EXTRA_PLAY_URL, "$host/movie/demo/demo123/$id.mp4")).setup().get()
        // Play on the detail screen sends the player intent that opened then picks up.
        detail.v<View>(R.id.btnPlay).performClick()
        return opened(detail)
    }

    /** A test-side AAC decoder, so ExoPlayer can play the stand-in's audio (it outputs nothing). */
    fun aacDecoder(onConfigured: () -> Unit = {}) {
        // Only the MIME type is set, which is enough for the codec list to offer this decoder for
        // AAC.
        val format = MediaFormat().apply { setString(MediaFormat.KEY_MIME, "audio/mp4a-latm") }
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName("test.aac").setCapabilities(
            MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(format).build()).build())
        ShadowMediaCodec.addDecoder("test.aac", ShadowMediaCodec.CodecConfig(100_000, 100_000,
            object : ShadowMediaCodec.CodecConfig.Codec {
                // process marks all input consumed and writes no output, so decoding goes on but
                // yields nothing.
                override fun process(input: java.nio.ByteBuffer, output: java.nio.ByteBuffer) { input.position(input.limit()) }
                // Runs the caller's hook each time a decoder is configured, letting a test count
                // configurations or throw from them.
                override fun onConfigured(f: MediaFormat?, s: android.view.Surface?, c: android.media.MediaCrypto?, flags: Int) = onConfigured()
            }))
        // Media3 caches decoder lookups, so the cache is cleared for the new codec to be seen.
        MediaCodecUtil.clearDecoderInfoCache()
    }

    fun noCodecs() {
        // The listed codecs, the shadow decoders and Media3's cache are all dropped, so the next
        // player finds no AAC decoder.
        ShadowMediaCodecList.reset()
        ShadowMediaCodec.clearCodecs()
        MediaCodecUtil.clearDecoderInfoCache()
    }

    /** Media info for Android's MediaPlayer (Robolectric's) at [url]. */
    fun mediaInfo(url: String, durationMs: Int, info: ShadowMediaPlayer.MediaInfo.() -> Unit = {}) =
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), ShadowMediaPlayer.MediaInfo(durationMs, 50).apply(info))

    /**
     * Advances the main looper clock by ms, running every task that falls due.
     */
    fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** Like Stands.until, in larger clock steps, for long ladders where no answer can be overtaken. */
    fun ladder(what: String, cond: () -> Boolean) {
        // Wall-clock limit of 30 s, while the looper clock may advance far more than that in the
        // meantime.
        val end = System.currentTimeMillis() + 30_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            // Each round moves the looper 50 ms and then sleeps 5 ms of real time, giving network
            // threads time to answer.
            idle(50); Thread.sleep(5)
        }
    }

    /** Like Stands.until with the clock standing still: only work already due runs. */
    fun still(what: String, cond: () -> Boolean) {
        // A shorter 15 s limit, with only 2 ms sleeps between rounds of Stands.idle.
        val end = System.currentTimeMillis() + 15_000
        while (!cond()) {
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Stands.idle(); Thread.sleep(2)
        }
    }

    fun key(a: Activity, code: Int) {
        // A press is a down event then an up event, both dispatched through the activity.
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, code))
        a.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, code))
    }

    /** A finger from (x0, y0) to (x1, y1) in [steps] moves, 20 ms apart, through the activity. */
    fun swipe(a: Activity, x0: Float, y0: Float, x1: Float, y1: Float, steps: Int = 4) {
        // All events share one down time t, and each event's own time is t plus its offset.
        val t = SystemClock.uptimeMillis()
        fun send(action: Int, dt: Long, x: Float, y: Float) =
            MotionEvent.obtain(t, t + dt, action, x, y, 0).also { a.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN, 0, x0, y0)
        // Points are evenly spaced: with four steps from x 0 to 100, the moves land at 25, 50, 75
        // and 100, at 20, 40, 60 and 80 ms.
        for (i in 1..steps) send(MotionEvent.ACTION_MOVE, 20L * i, x0 + (x1 - x0) * i / steps, y0 + (y1 - y0) * i / steps)
        // The up comes 10 ms after the last move, at 90 ms for four steps.
        send(MotionEvent.ACTION_UP, 20L * steps + 10, x1, y1)
    }

    /**
     * With no steps, a tap is a down and an up at one point, 10 ms apart.
     */
    fun tap(a: Activity, x: Float, y: Float) = swipe(a, x, y, x, y, 0)

    /**
     * The cast fails if the newest dialog is not an AppCompat AlertDialog.
     */
    fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks the row with no view, using the row number as the item id.
     */
    fun pick(d: AlertDialog, row: Int) = d.listView.performItemClick(null, row, row.toLong())

    fun rows(d: AlertDialog) = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }

    /**
     * The !! makes a missing view fail at once with a NullPointerException rather than later.
     */
    fun <T : View> Activity.v(id: Int): T = findViewById<T>(id)!!
    fun <T : View> View.v(id: Int): T = findViewById<T>(id)!!
    val PlayerActivity.status get() = v<TextView>(R.id.tvPlayerStatus).text.toString()
    /**
     * The player counts as loading whenever the loading overlay is visible.
     */
    val PlayerActivity.loading get() = v<View>(R.id.playerLoading).visibility == View.VISIBLE
    /**
     * The player set on the PlayerView, which is null when no ExoPlayer is attached, as with
     * Android's MediaPlayer.
     */
    val PlayerActivity.exo get() = v<PlayerView>(R.id.playerView).player
    fun PlayerActivity.text(id: Int) = v<TextView>(id).text.toString()
    fun PlayerActivity.shown(id: Int) = v<View>(id).visibility == View.VISIBLE
}


/** One test per player job (JOBS.md 20-26), each started the way the app starts the player. */
@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    private val ctx get() = PlayerRig.ctx
    private val host get() = PlayerRig.host

    /**
     * Every test starts and ends through PlayerRig, so players from one test never reach the next.
     */
    @Before fun begin() = PlayerRig.begin()
    @After fun end() = PlayerRig.end()

    /**
     * Minutes are not wrapped at an hour and seconds are taken modulo 60, so 250 000 ms gives
     * "04:10".
     */
    private fun fmt(ms: Long) = String.format("%02d:%02d", ms / 60_000, ms / 1000 % 60)
    private fun PlayerActivity.exoReady() = exo?.playbackState == Player.STATE_READY

    @Test
    fun job20_playsAMovieWithResumeRecordedInHistory() {
        // Starts on the VOD engine currently stored in the settings.
        val first = PlayerRig.movie()
        Stands.until(what = "movie playing") { !first.loading }
        PlayerRig.idle(21_000)
        val whilePlaying = UserDataStore.positionOf(ctx, "vod", "201")
        // The saved position must be past 10 s but no later than the 21 s played, so a save
        // happened during playback.
        assertTrue("saved while playing: $whilePlaying", whilePlaying in 10_001..21_000)
        PlayerRig.idle(5_000)
        PlayerRig.stop(first)
        val onStop = UserDataStore.positionOf(ctx, "vod", "201")
        // Stopping saves again, at least 5 s further on.
        assertTrue("saved on stop: $onStop", onStop >= whilePlaying + 5_000)
        val recent = UserDataStore.recents(ctx).first()
        // The newest history entry is this movie.
        assertEquals(listOf("vod", "Harbour Chase", "201"), listOf(recent.type, recent.item.name, recent.item.streamId))

        // played again from the history screen: it resumes where it stopped
        val history = Robolectric.buildActivity(HistoryActivity::class.java).setup().get()
        val rv = history.v<RecyclerView>(R.id.rvHistory)
        // Rows are bound asynchronously, so the test waits for the first view holder.
        Stands.until(what = "history row") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val again = PlayerRig.opened(history)
        Stands.until(what = "movie playing again") { !again.loading }
        // Center shows the controls, so the seek label can be read.
        PlayerRig.key(again, KeyEvent.KEYCODE_DPAD_CENTER)
        // The "mm:ss" label is turned into seconds.
        val shown = again.text(R.id.tvSeekPos).split(":").let { it[0].toLong() * 60 + it[1].toLong() }
        // Playback must resume within 3 s after the stop position, counted in whole seconds.
        assertTrue("resumed at $shown s", shown in onStop / 1000..onStop / 1000 + 3)
    }

    private fun liveChannels(): List<ContentItem> {
        var list: List<ContentItem>? = null
        // The callback's second argument is ignored, and a list that stays null keeps the wait
        // going until the timeout.
        XtreamClient(host, "demo", "demo123").liveStreams("") { items, _ -> list = items }
        Stands.until(what = "channel list") { list != null }
        return list!!
    }

    @Test
    fun job21_zapsTheQueuedChannelListWithPanelFavouriteAndInfoBar() {
        // as Live TV's fullscreen does it: the list in PlayerQueueStore, the player at the channel
        PlayerQueueStore.items = liveChannels()
        // Index 4 of the queue, shown as channel 5 because the player numbers channels from 1.
        val a = PlayerRig.launch(PlayerActivity.intentQueued(ctx, 4))
        Stands.until(what = "group and EPG") {
            // The group and EPG lines fill in asynchronously after launch.
            a.text(R.id.tvGroupLine) == "5 • Group : Sports" && a.text(R.id.tvEpgNow) == "League Match"
        }
        assertEquals(listOf("Football Arena", "League Match"), listOf(a.text(R.id.tvChannelTitle), a.text(R.id.tvEpgNext)))
        Stands.until(what = "channel playing") { !a.loading }

        // Right moves to index 5, shown as number 6.
        PlayerRig.key(a, KeyEvent.KEYCODE_DPAD_RIGHT)       // controls hidden: arrows zap
        assertEquals("Cartoon Corner", a.text(R.id.tvChannelTitle))
        assertEquals("6. Cartoon Corner", a.text(R.id.tvNowPlaying))
        // Channel down steps back to index 4.
        PlayerRig.key(a, KeyEvent.KEYCODE_CHANNEL_DOWN)
        assertEquals("Football Arena", a.text(R.id.tvChannelTitle))
        PlayerRig.key(a, KeyEvent.KEYCODE_DPAD_CENTER)      // controls shown: the buttons zap
        assertTrue(a.shown(R.id.controlsRoot) && a.shown(R.id.btnCenterNext))
        // Previous from index 4 lands on index 3, and next then returns to 4.
        a.v<View>(R.id.btnCenterPrev).performClick()
        assertEquals("Cricket Live", a.text(R.id.tvChannelTitle))
        a.v<View>(R.id.btnCenterNext).performClick()
        assertEquals("Football Arena", a.text(R.id.tvChannelTitle))

        a.v<View>(R.id.btnFav).performClick()
        // The favourite is stored against the queued item itself.
        assertTrue(UserDataStore.isFavourite(ctx, "live", PlayerQueueStore.items[4]))

        a.v<View>(R.id.btnList).performClick()
        val list = a.v<ListView>(R.id.lvChannels)
        assertTrue(a.shown(R.id.channelPanel))
        // Row 4 of the panel is the current channel, now starred.
        val star = list.adapter.getView(4, null, list)
        assertEquals("Football Arena", star.v<TextView>(R.id.tvRowName).text)
        assertEquals(View.VISIBLE, star.v<View>(R.id.tvRowStar).visibility)
        a.v<EditText>(R.id.etPanelSearch).setText("city")
        // The search leaves one match, which keeps its original number 2 rather than being
        // renumbered.
        assertEquals(1, list.adapter.count)
        assertEquals("2", list.adapter.getView(0, null, list).v<TextView>(R.id.tvRowNum).text)
        // Picking the filtered row closes the panel and plays that channel.
        list.performItemClick(null, 0, 1)
        assertFalse(a.shown(R.id.channelPanel))
        assertEquals("City Report", a.text(R.id.tvChannelTitle))
        Stands.until(what = "group of the picked channel") { a.text(R.id.tvGroupLine) == "2 • Group : News" }
        // Recents are newest first: the picked channel, then the two played before it.
        assertEquals(listOf("City Report", "Football Arena", "Cricket Live"),
            UserDataStore.recentsOfType(ctx, "live").map { it.name }.take(3))
    }

    @Test
    fun job21_seriesEpisodePlaysWithItsSeasonQueued() {
        val detail = Robolectric.buildActivity(SeriesDetailActivity::class.java,
            Intent(ctx, SeriesDetailActivity::class.java).putExtra(SeriesDetailActivity.EXTRA_SERIES_ID, "301")
                .putExtra(SeriesDetailActivity.EXTRA_NAME, "The Lighthouse Keepers")).setup().get()
        val rv = detail.v<RecyclerView>(R.id.rvEpisodes)
        // Row 1 holds the first episode here, so the test waits until it is bound.
        Stands.until(what = "episodes") { rv.findViewHolderForAdapterPosition(1) != null }
        rv.findViewHolderForAdapterPosition(1)!!.itemView.performClick()
        val a = PlayerRig.opened(detail)
        assertEquals("The Lighthouse Keepers — S1 E1: The Storm", a.text(R.id.tvChannelTitle))
        // Media next moves through the queued season to E2.
        PlayerRig.key(a, KeyEvent.KEYCODE_MEDIA_NEXT)
        assertEquals("The Lighthouse Keepers — S1 E2: Oil for the Lamp", a.text(R.id.tvChannelTitle))
        Stands.until(what = "episode playing") { !a.loading }
        PlayerRig.idle(21_000)
        // Progress is recorded under E2's stream id.
        assertTrue(UserDataStore.positionOf(ctx, "series", "4012") > 10_000)
        // Both episodes are in recents, newest first.
        assertEquals(listOf("4012", "4011"), UserDataStore.recentsOfType(ctx, "series").map { it.streamId })
    }

    @Test
    fun job22_controlsPlayPauseSeekScrubLockAndHide() {
        PlayerRig.aacDecoder()
        val a = PlayerRig.movie(engine = 0)
        Stands.until(what = "ExoPlayer ready") { a.exoReady() }
        val exo = a.exo!!
        PlayerRig.key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        assertTrue(a.shown(R.id.controlsRoot))
        // The 240 s movie is shown as 04:00.
        assertEquals("04:00", a.text(R.id.tvSeekDur))

        a.v<View>(R.id.btnCenterPlay).performClick()            // paused: the position holds still
        // Pausing clears playWhenReady, and the centre button turns to its play icon.
        assertFalse(exo.playWhenReady)
        val icon = a.v<android.widget.ImageButton>(R.id.btnCenterPlay)
        assertEquals(R.drawable.ic_p_play, shadowOf(icon.drawable).createdFromResId)
        // the seek bar dragged by touch seeks where it is let go (and is no swipe on the picture)
        PlayerRig.idle(200)
        val bar = a.v<SeekBar>(R.id.seekVod)
        val at = IntArray(2).also { bar.getLocationInWindow(it) }
        val y = at[1] + bar.height / 2f
        // The drag starts 1 px inside the track and ends at 75 % of the track width, about 180 of
        // the 240 seconds.
        PlayerRig.swipe(a, at[0] + bar.paddingLeft + 1f, y, at[0] + bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * 0.75f, y)
        assertTrue(bar.progress in 170..190)
        // Bar progress is in seconds, so the seek position is progress × 1000.
        assertEquals(bar.progress * 1000L, exo.currentPosition)
        assertFalse(a.shown(R.id.tvGestureOverlay))
        // Waits out the seek window so the next presses start a fresh one.
        PlayerRig.idle(Config.vodSeekIntervalMs)

        val p0 = exo.currentPosition
        a.v<View>(R.id.btnCenterFf).performClick()
        a.v<View>(R.id.btnCenterFf).performClick()           // inside the seek window: held back
        // The first press seeks 10 s at once, and the second, inside the window, is held back
        // until the window ends.
        assertEquals(p0 + 10_000, exo.currentPosition)
        PlayerRig.idle(Config.vodSeekIntervalMs)
        assertEquals(p0 + 20_000, exo.currentPosition)
        a.v<View>(R.id.btnCenterRew).performClick()
        PlayerRig.idle(Config.vodSeekIntervalMs)
        // Rewind undoes one 10 s step.
        assertEquals(p0 + 10_000, exo.currentPosition)
        assertEquals(fmt(p0 + 10_000), a.text(R.id.tvSeekPos))

        // remote scrub on the seek bar: three steps right, then OK seeks once (after the window)
        assertTrue(bar.requestFocus())
        repeat(3) { PlayerRig.key(a, KeyEvent.KEYCODE_DPAD_RIGHT) }
        // Each step on the focused bar moves the label 10 s, 30 s in all, while the player stays
        // put.
        assertEquals(fmt(p0 + 40_000), a.text(R.id.tvSeekPos))
        assertEquals(p0 + 10_000, exo.currentPosition)
        PlayerRig.key(a, KeyEvent.KEYCODE_DPAD_CENTER)
        PlayerRig.idle(Config.vodSeekIntervalMs)
        // OK applies the scrubbed position once the window has passed.
        assertEquals(p0 + 40_000, exo.currentPosition)

        a.v<View>(R.id.btnLock).performClick()
        PlayerRig.idle(300)
        // Locking hides the controls and leaves only the unlock button.
        assertTrue(a.shown(R.id.btnUnlock) && !a.shown(R.id.controlsRoot))
        PlayerRig.key(a, KeyEvent.KEYCODE_MEDIA_FAST_FORWARD)   // swallowed while locked
        PlayerRig.idle(Config.vodSeekIntervalMs)
        assertEquals(p0 + 40_000, exo.currentPosition)
        // Back while locked unlocks instead of leaving the activity.
        PlayerRig.key(a, KeyEvent.KEYCODE_BACK)                 // unlocks, stays in the player
        assertTrue(a.shown(R.id.controlsRoot) && !a.shown(R.id.btnUnlock) && !a.isFinishing)
        a.v<View>(R.id.btnCenterPlay).performClick()
        assertTrue(exo.playWhenReady)
        assertEquals(R.drawable.ic_p_pause, shadowOf(icon.drawable).createdFromResId)
        // The controls hide themselves after 2.5 s with no input.
        PlayerRig.idle(2_500)                                   // auto-hide
        assertFalse(a.shown(R.id.controlsRoot))
    }

    @Test
    fun job23_gesturesToggleControlsSetBrightnessVolumeAndSeek() {
        PlayerRig.aacDecoder()
        val a = PlayerRig.movie(engine = 0)
        Stands.until(what = "ExoPlayer ready") { a.exoReady() }
        val root = a.v<View>(R.id.playerRoot)
        val w = root.width.toFloat()
        val h = root.height.toFloat()
        // Waits past the 400 ms tap limit so the first tap is not dropped.
        PlayerRig.idle(500)                                      // taps toggle at most every 400 ms
        PlayerRig.tap(a, w / 2, h * 0.32f)                       // clear of the buttons
        assertTrue(a.shown(R.id.controlsRoot))
        PlayerRig.idle(500)
        PlayerRig.tap(a, w / 2, h * 0.32f)
        PlayerRig.idle(300)
        assertFalse(a.shown(R.id.controlsRoot))

        // A full-height upward swipe on the left half sets brightness to the maximum, 1.0.
        PlayerRig.swipe(a, w / 4, h * 0.9f, w / 4, h * 0.1f)    // left half, up: brightness
        assertEquals(1f, a.window.attributes.screenBrightness)
        assertEquals(listOf("Brightness", "100%"), listOf(a.text(R.id.hudLabel), a.text(R.id.hudPct)))
        val audio = ctx.getSystemService(AudioManager::class.java)!!
        // Volume starts at 0, so the swipe must raise it all the way to the maximum.
        audio.setStreamVolume(AudioManager.STREAM_MUSIC, 0, 0)
        PlayerRig.swipe(a, w * 3 / 4, h * 0.9f, w * 3 / 4, h * 0.1f) // right half, up: volume
        assertEquals(audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC), audio.getStreamVolume(AudioManager.STREAM_MUSIC))
        assertEquals(listOf("Volume", "100%"), listOf(a.text(R.id.hudLabel), a.text(R.id.hudPct)))
        // The HUD box hides again within about a second.
        PlayerRig.idle(1_100)
        assertFalse(a.shown(R.id.hudBox))

        val from = a.exo!!.currentPosition
        // A horizontal swipe of half the width seeks 90 s forward, and the overlay shows the jump
        // and the target time.
        PlayerRig.swipe(a, w / 4, h / 2, w * 3 / 4, h / 2)      // half the width: +1:30
        assertTrue(a.text(R.id.tvGestureOverlay).startsWith("+1:30  →  1:3"))
        // Up to one extra second is allowed for playback during the swipe.
        assertTrue(a.exo!!.currentPosition in from + 90_000..from + 91_000)
        // The swipe is not taken as a tap, so the controls stay hidden.
        assertFalse(a.shown(R.id.controlsRoot))
    }

    @Test
    fun job24_audioAndSubtitleChoiceOnExoPlayerAndTheSoftwareEngine() {
        PlayerRig.aacDecoder()
        val a = PlayerRig.movie(engine = 0)
        Stands.until(what = "ExoPlayer ready") { a.exoReady() }
        // Opens the menu, checks its two rows, picks one and returns the track dialog it opens.
        fun menu(row: Int): AlertDialog {
            PlayerRig.key(a, KeyEvent.KEYCODE_MENU)
            assertEquals(listOf("Audio Track", "Subtitles"), PlayerRig.rows(PlayerRig.dialog()))
            PlayerRig.pick(PlayerRig.dialog(), row)
            return PlayerRig.dialog()
        }
        var audio = menu(0)
        // ExoPlayer's list starts with Default, which is checked while no override is set.
        assertEquals(listOf("Default", "Track 1"), PlayerRig.rows(audio))
        assertEquals(0, audio.listView.checkedItemPosition)
        PlayerRig.pick(audio, 1)
        assertFalse(audio.isShowing)
        // Choosing Track 1 sets exactly one override, and the row shows as checked on reopening.
        assertEquals(1, a.exo!!.trackSelectionParameters.overrides.size)
        audio = menu(0)
        assertEquals(1, audio.listView.checkedItemPosition)
        audio.dismiss()
        val subs = menu(1)
        // With no text tracks only Off is offered, and picking it disables the text track type.
        assertEquals(listOf("Off"), PlayerRig.rows(subs))
        PlayerRig.pick(subs, 0)
        assertTrue(C.TRACK_TYPE_TEXT in a.exo!!.trackSelectionParameters.disabledTrackTypes)

        // the software engine (VLC) lists its own tracks
        val b = PlayerRig.movie(engine = 2)
        Stands.until(what = "VLC playing") { !b.loading }
        PlayerRig.key(b, KeyEvent.KEYCODE_MENU)
        PlayerRig.pick(PlayerRig.dialog(), 0)
        var vlcAudio = PlayerRig.dialog()
        // The software engine's audio list starts with Disable and has its own track checked at
        // first.
        assertEquals(listOf("Disable", "Track 1"), PlayerRig.rows(vlcAudio))
        assertEquals(1, vlcAudio.listView.checkedItemPosition)
        PlayerRig.pick(vlcAudio, 0)
        PlayerRig.key(b, KeyEvent.KEYCODE_MENU)
        PlayerRig.pick(PlayerRig.dialog(), 0)
        vlcAudio = PlayerRig.dialog()
        // After picking Disable, reopening shows row 0 checked.
        assertEquals(0, vlcAudio.listView.checkedItemPosition)
        vlcAudio.dismiss()
        PlayerRig.key(b, KeyEvent.KEYCODE_MENU)
        PlayerRig.pick(PlayerRig.dialog(), 1)
        assertEquals(listOf("Off"), PlayerRig.rows(PlayerRig.dialog()))
        // Subtitles are Off and checked there too.
        assertEquals(0, PlayerRig.dialog().listView.checkedItemPosition)
    }

    @Test
    fun job25_screenModesApplyAndAreKeptInTheSettings() {
        // a plain intent from an item list (no engine: the live/default engine, VLC)
        val list = Robolectric.buildActivity(ItemListActivity::class.java, Intent(ctx, ItemListActivity::class.java)
            .putExtra(ItemListActivity.EXTRA_SECTION, "vod").putExtra(ItemListActivity.EXTRA_CATEGORY_ID, "10")).setup().get()
        val rv = list.v<RecyclerView>(R.id.rvItems)
        // Waits for the list to bind its first movie.
        Stands.until(what = "movies") { rv.findViewHolderForAdapterPosition(0) != null }
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val a = PlayerRig.opened(list)
        Stands.until(what = "playing") { !a.loading }
        fun choose(row: Int) {
            a.v<View>(R.id.btnScreenFit).performClick()
            val d = PlayerRig.dialog()
            // Seven modes, with Fill at row 1 and Zoom 1.5x at row 6.
            assertEquals(listOf("Fit", "Fill", "Stretch", "Zoom 1.0x", "Zoom 1.1x", "Zoom 1.25x", "Zoom 1.5x"), PlayerRig.rows(d))
            PlayerRig.pick(d, row)
        }
        choose(1)
        // Fill maps to Media3's zoom resize mode.
        assertEquals(AspectRatioFrameLayout.RESIZE_MODE_ZOOM, a.v<PlayerView>(R.id.playerView).resizeMode)
        choose(6)
        val root = a.v<View>(R.id.playerRoot)
        val video = (root as android.view.ViewGroup).getChildAt(0)   // the software engine's view
        // Zoom 1.5x sizes the root's first child, the software engine's view, to 3/2 of the root,
        // so a root 1080 wide gives 1620.
        assertEquals(listOf(root.width * 3 / 2, root.height * 3 / 2), listOf(video.layoutParams.width, video.layoutParams.height))
        PlayerRig.stop(a)

        // Preferences are reread from storage, so the check does not rest on values held in
        // memory.
        AppPrefs.init(ctx)                                      // as the next launch reads them
        // Zoom mode with 150 % is stored.
        assertEquals(listOf(AppPrefs.MODE_ZOOM, 150), listOf(AppPrefs.displayMode, AppPrefs.zoomLevelPercent))
        rv.findViewHolderForAdapterPosition(0)!!.itemView.performClick()
        val b = PlayerRig.opened(list)
        Stands.until(what = "playing again") { !b.loading }
        // The next player applies the stored mode and names it after the title.
        assertEquals("Harbour Chase  •  Zoom 1.5x", b.text(R.id.tvNowPlaying))
    }

    @Test
    fun job26_eachEnginePlaysAndAFailedStreamEndsInPlayFailed() {
        PlayerRig.aacDecoder()
        val exo = PlayerRig.movie(engine = 0)
        Stands.until(what = "ExoPlayer ready") { exo.exoReady() }
        PlayerRig.key(exo, KeyEvent.KEYCODE_DPAD_CENTER)
        // ExoPlayer reports the movie's 04:00 duration.
        assertEquals("04:00", exo.text(R.id.tvSeekDur))

        // Robolectric's MediaPlayer needs registered media info for this URL before it can prepare
        // it, here 240 s long.
        PlayerRig.mediaInfo("$host/movie/demo/demo123/201.mp4", 240_000)
        val android = PlayerRig.movie(engine = 1)
        Stands.until(what = "MediaPlayer playing") { !android.loading }
        // Android's MediaPlayer attaches no ExoPlayer to the view.
        assertEquals(null, android.exo)
        PlayerRig.key(android, KeyEvent.KEYCODE_DPAD_CENTER)
        assertEquals("04:00", android.text(R.id.tvSeekDur))

        val vlc = PlayerRig.movie(engine = 2)
        Stands.until(what = "VLC playing") { !vlc.loading }

        // an unknown movie (404): ExoPlayer's retries, then the software engine's, then the message
        val bad = PlayerRig.movie(engine = 0, id = "999")
        val seen = LinkedHashSet<String>()
        // Every status seen on the way is collected until the status stops starting with
        // Connecting.
        PlayerRig.ladder("play failed") { seen += bad.status; !bad.status.startsWith("Connecting") }
        assertEquals("This stream could not be played", bad.status)
        // The retry labels of both engines appear among the statuses.
        assertTrue(seen.toString(), seen.containsAll(listOf("Connecting… (try 2)", "Connecting… (try 4)")))
        // The spinner is hidden once play has failed.
        assertFalse(bad.v<View>(R.id.pbPlayer).visibility == View.VISIBLE)
    }
}
