/*
 * Opens the browse screens under Robolectric with a 1280x1200 dp configuration, taps their views
 * and reads RecyclerView rows. settle waits for data loaded from the local IPTV server. Every
 * ActivityController opened is kept so that end can pause, stop and destroy it, and start empties
 * the player queue. Tests follow the dashboard's cards and exit dialog; Live TV's sidebar, search,
 * favourites, preview and player queue; history and list screens down to playback; the top tabs;
 * the boot receiver switched from Settings; and the per-type favourites and recents. They end with
 * an M3U playlist and an unreachable Xtream host.
 */
package com.galvonia.app

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.net.ServerSocket
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 9, 10, 14 and 19 (Dashboard, Live TV, History and lists with the top tabs, boot) and their rules. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1200dp")
class BrowseJobsTest {
    /**
     * Getters, so the application and base URL are read again in each test and not fixed when the
     * class is built.
     */
    private val ctx get() = RuntimeEnvironment.getApplication()
    private val base get() = Stands.iptv.baseUrl()
    /**
     * Every controller built by open is collected here and torn down in end.
     */
    private val opened = ArrayList<ActivityController<*>>()
    /**
     * The sidebar expected for the test playlist, as name plus visible count. Tests copy it and
     * change only the rows that differ.
     */
    private val liveSidebar = listOf("Recently Viewed 0", "All 7", "★ Favourites 0", "News 3", "Sports 2", "Kids 2")

    /**
     * The player queue is shared, so each test starts it empty.
     */
    @Before fun start() { Stands.behindLicence(ctx); Stands.appStarted(); PlayerQueueStore.items = emptyList() }
    /**
     * runCatching keeps one failing teardown, such as an activity already finished, from stopping
     * the others.
     */
    @After fun end() { opened.forEach { runCatching { it.pause().stop().destroy() } }; opened.clear() }

    private fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(ctx, type)): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()
    /**
     * Robolectric's nextStartedActivity takes the intent off the queue, so each call returns the
     * following start.
     */
    private fun started(a: Activity): Intent? = shadowOf(a).nextStartedActivity
    /** The activity [a] started last, built from its intent. */
    private fun <T : Activity> next(a: Activity, type: Class<T>): T =
        started(a)!!.also { assertEquals(type.name, it.component?.className) }.let { open(type, it) }
    private fun text(a: Activity, id: Int) = a.findViewById<TextView>(id).text.toString()
    private fun rows(a: Activity, rv: Int) = a.findViewById<RecyclerView>(rv).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    private fun texts(a: Activity, rv: Int, id: Int) = rows(a, rv).map { it.findViewById<TextView>(id).text.toString() }
    private fun row(a: Activity, rv: Int, id: Int, name: String) = rows(a, rv).first { it.findViewById<TextView>(id).text.toString() == name }
    /**
     * Each row reads as its name, plus its count when the badge is visible: "News 3", or just
     * "All" when no count is shown.
     */
    private fun sidebar(a: Activity) = rows(a, R.id.rvSidebar).map { r ->
        val c = r.findViewById<TextView>(R.id.tvSidebarCount)
        r.findViewById<TextView>(R.id.tvSidebarName).text.toString() + if (c.visibility == View.VISIBLE) " ${c.text}" else ""
    }
    private fun channels(a: Activity) = texts(a, R.id.rvChannels, R.id.tvChannelName)
    private fun channel(a: Activity, name: String) = row(a, R.id.rvChannels, R.id.tvChannelName, name)
    private fun side(a: Activity, name: String) = row(a, R.id.rvSidebar, R.id.tvSidebarName, name).performClick()
    /**
     * Waits up to 8 s for the value. A timeout is swallowed so that assertEquals can report
     * expected against actual.
     */
    private fun <T> settle(expected: T, actual: () -> T) {
        try { Stands.until(8_000) { actual() == expected } } catch (_: IllegalStateException) {}
        assertEquals(expected, actual())
    }
    private fun dialogMessage() = ShadowDialog.getLatestDialog().findViewById<TextView>(android.R.id.message).text.toString()
    /**
     * A live ContentItem built the same way for each stream id, so playUrl can be compared with
     * what the screens load.
     */
    private fun live(name: String, id: String) = ContentItem(name, "$base/img/live/$id.png", "$base/demo/demo123/$id", streamId = id)

    @Test
    fun dashboardJob() {
        // A crash summary saved before opening should be shown once as a dialog on the dashboard.
        ctx.getSharedPreferences("crash_guard", 0).edit().putString("crash_summary", "IllegalStateException: boom").commit()
        // Wallpaper choice 2 is expected to give the red background drawable.
        AppPrefs.setWallpaper(ctx, 2)
        val clock = SimpleDateFormat("HH:mm", Locale.US)
        // The clock is read before and after opening, so a minute change in between does not fail
        // the test.
        val before = clock.format(Date())
        val d = open(DashboardActivity::class.java)
        assertTrue(text(d, R.id.tvClock) in setOf(before, clock.format(Date())))
        assertEquals(SimpleDateFormat("EEEE, dd MMM yyyy", Locale.ENGLISH).format(Date()), text(d, R.id.tvDate))
        assertEquals("Test Viewer", text(d, R.id.tvTitle))
        val id = DeviceIdentityStore.get(ctx)
        assertEquals("Device ID: ${id.deviceId} · Key: ${id.deviceKey}", text(d, R.id.tvDeviceInfo))
        // Expiry is stored as yyyy-MM-dd HH:mm:ss and shown with the weekday, in English.
        val expiry = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).parse(SessionStore.expiresAt(ctx)!!)!!
        assertEquals("Expires: " + SimpleDateFormat("EEEE dd, MMM yyyy", Locale.ENGLISH).format(expiry), text(d, R.id.tvExpiry))
        assertEquals(R.drawable.bg_wall_red, shadowOf(d.findViewById<View>(R.id.dashRoot).background).createdFromResId)
        // the last crash's summary, shown once
        assertTrue(dialogMessage().startsWith("IllegalStateException: boom\n\n"))
        ShadowDialog.reset()
        // A second dashboard shows no dialog, because the summary is shown only once.
        open(DashboardActivity::class.java)
        assertNull(ShadowDialog.getLatestDialog())

        // Clicks a view and returns the intent that started, or null when nothing started.
        fun press(id: Int): Intent? { d.findViewById<View>(id).performClick(); return started(d) }
        assertEquals(LiveTvActivity::class.java.name, press(R.id.cardLive)?.component?.className)
        for ((card, section) in listOf(R.id.cardMovies to "vod", R.id.cardSeries to "series")) {
            val i = press(card)!!
            assertEquals(PosterGridActivity::class.java.name, i.component?.className)
            assertEquals(section, i.getStringExtra("extra_section"))
        }
        assertEquals(PlaylistInfoActivity::class.java.name, press(R.id.btnAccount)?.component?.className)
        // Wi-Fi opens the system settings action, not one of the app's screens.
        assertEquals(Settings.ACTION_WIFI_SETTINGS, press(R.id.btnWifi)?.action)
        assertEquals(PlaylistsActivity::class.java.name, press(R.id.btnPlaylists)?.component?.className)
        assertEquals(SettingsActivity::class.java.name, press(R.id.btnSettings)?.component?.className)
        press(R.id.btnDashReload)   // the panel does not answer: the session stays, a notice says so
        settle("Could not load. Please try again.") { ShadowToast.getTextOfLatestToast() }
        assertFalse(d.isFinishing)

        press(R.id.btnDashExit)
        assertEquals("Do you want to exit the app?", dialogMessage())
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Stands.idle()
        assertTrue(d.isFinishing)
    }

    @Test
    fun liveTvJob() {
        // A recent live channel seeds the Recently Viewed count and makes City Report the first
        // preview.
        UserDataStore.addRecent(ctx, "live", live("City Report", "102"))
        val a = open(LiveTvActivity::class.java)
        settle(liveSidebar.toMutableList().also { it[0] = "Recently Viewed 1" }) { sidebar(a) }
        settle(listOf("Galvonia News 24", "City Report", "World Today")) { channels(a) }
        // the channel watched last starts in the preview, and plays
        assertEquals("City Report", text(a, R.id.tvPreviewName))
        // The preview is done loading once its progress bar is gone; it gets up to 10 s.
        Stands.until(10_000, "preview") { a.findViewById<View>(R.id.pbPreview).visibility == View.GONE }
        assertEquals(View.GONE, a.findViewById<View>(R.id.tvPreviewNote).visibility)
        assertEquals(View.VISIBLE, channel(a, "City Report").findViewById<View>(R.id.tvPlaying).visibility)

        side(a, "Sports")
        settle(listOf("Cricket Live", "Football Arena")) { channels(a) }
        val search = a.findViewById<EditText>(R.id.etChannelSearch)
        // A leading space and capitals still match Football Arena, so search trims and ignores
        // case.
        search.setText(" FOOT")
        settle(listOf("Football Arena")) { channels(a) }
        channel(a, "Football Arena").performClick()
        assertEquals("Football Arena", text(a, R.id.tvPreviewName))
        // With an EPG, the preview line shows the current programme with its times and the next
        // title.
        settle(true) { Regex("Now: League Match \\(\\d\\d:\\d\\d–\\d\\d:\\d\\d\\)  •  Next: League Match").matches(text(a, R.id.tvPreviewMeta)) }
        search.setText("")
        settle(listOf("Cricket Live", "Football Arena")) { channels(a) }

        // favourite by long-press and by the preview's button
        channel(a, "Cricket Live").performLongClick()
        assertEquals("Added to Favourites", ShadowToast.getTextOfLatestToast())
        settle(View.VISIBLE) { channel(a, "Cricket Live").findViewById<View>(R.id.tvFavStar).visibility }
        // Index 2 is the favourites row, the third in the sidebar.
        settle("★ Favourites 1") { sidebar(a)[2] }
        a.findViewById<View>(R.id.btnPreviewFav).performClick()
        assertEquals("Remove from Favourites", text(a, R.id.btnPreviewFav))
        settle("★ Favourites 2") { sidebar(a)[2] }
        side(a, "★ Favourites")
        // Football Arena, favourited last, comes first.
        settle(listOf("Football Arena", "Cricket Live")) { channels(a) }
        // A long press on the channel in the preview removes it from favourites, and the preview
        // button flips back to Add.
        channel(a, "Football Arena").performLongClick()   // the channel in the preview
        assertEquals("Add to Favourites", text(a, R.id.btnPreviewFav))

        // OK on the channel in the preview: full screen, with the list it is in queued
        side(a, "Sports")
        settle(listOf("Cricket Live", "Football Arena")) { channels(a) }
        channel(a, "Football Arena").performClick()
        // A click on the channel already in the preview opens the player instead of previewing it
        // again.
        val play = started(a)!!
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertTrue(play.getBooleanExtra("extra_use_queue", false))
        // Index 1 is Football Arena's place in the queued Sports list, which is shown below.
        assertEquals(1, play.getIntExtra("extra_start_index", -1))
        assertEquals("live", play.getStringExtra("extra_history_type"))
        assertEquals(listOf(live("Cricket Live", "111"), live("Football Arena", "112")).map { it.playUrl },
            PlayerQueueStore.items.map { it.playUrl })

        // News, the first category, answers only after Sports was chosen: Sports' list stays
        val news = CountDownLatch(1)
        // The proxy holds the News request (category 1) for up to 20 s, so it answers after Sports
        // is chosen.
        Stands.behindLicence(ctx, host = "http://" + Stands.proxy {
            if ("action=get_live_streams" in it && "category_id=1" in it) news.await(20, TimeUnit.SECONDS) })
        val late = open(LiveTvActivity::class.java)
        // Row 4 is Sports. Waiting for it means the categories have loaded while News is still
        // held.
        settle("Sports 2") { sidebar(late).getOrNull(4) }
        side(late, "Sports")
        settle(listOf("Cricket Live", "Football Arena")) { channels(late) }
        news.countDown()
        // Released and given 1.5 s, the late News answer must not replace the Sports list.
        Stands.run(1500)
        assertEquals(listOf("Cricket Live", "Football Arena"), channels(late))
    }

    @Test
    fun historyListsAndTopTabsJob() {
        val movie = ContentItem("Iron Bridge", "$base/img/movie/203.png", "$base/movie/demo/demo123/203.mp4", streamId = "203")
        UserDataStore.addRecent(ctx, "vod", movie)   // as the player records what it plays
        UserDataStore.addRecent(ctx, "live", live("Cricket Live", "111"))
        val h = open(HistoryActivity::class.java)
        // Newest first: the live channel was added after the movie.
        settle(listOf("Cricket Live", "Iron Bridge")) { texts(h, R.id.rvHistory, R.id.tvItemName) }
        row(h, R.id.rvHistory, R.id.tvItemName, "Iron Bridge").performClick()
        val again = started(h)!!
        assertEquals(PlayerActivity::class.java.name, again.component?.className)
        // A history entry replays with its URL, title, type, id and image passed as extras.
        assertEquals(listOf(movie.playUrl, "Iron Bridge", "vod", "203", movie.imageUrl),
            listOf("extra_url", "extra_title", "extra_history_type", "extra_history_id", "extra_history_image").map { again.getStringExtra(it) })
        // A movie carries the VOD engine preference.
        assertEquals(AppPrefs.vodEngine, again.getIntExtra("extra_engine", -1))
        row(h, R.id.rvHistory, R.id.tvItemName, "Cricket Live").performClick()
        assertFalse(started(h)!!.hasExtra("extra_engine"))   // live plays with the live engine choice
        UserDataStore.clearRecents(ctx)
        // With no recents, the empty-history view shows.
        assertEquals(View.VISIBLE, open(HistoryActivity::class.java).findViewById<View>(R.id.tvHistoryEmpty).visibility)

        // category list -> item list -> play
        fun list(section: String) = open(CategoryListActivity::class.java,
            Intent(ctx, CategoryListActivity::class.java).putExtra("extra_section", section))
        val c = list("vod")
        assertEquals("Movies", text(c, R.id.tvSectionTitle))
        settle(listOf("Action Movies", "Family Films")) { texts(c, R.id.rvCategories, R.id.tvCategoryName) }
        row(c, R.id.rvCategories, R.id.tvCategoryName, "Family Films").performClick()
        val items = next(c, ItemListActivity::class.java)
        assertEquals("Family Films", text(items, R.id.tvListTitle))
        settle(listOf("The Kite Summer", "Grandma's Garden")) { texts(items, R.id.rvItems, R.id.tvItemName) }
        row(items, R.id.rvItems, R.id.tvItemName, "Grandma's Garden").performClick()
        // Picking a movie starts playback with its stream URL.
        assertEquals("$base/movie/demo/demo123/212.mp4", started(items)?.getStringExtra("extra_url"))

        // a series opens its episodes, and an episode plays
        val s = list("series")
        settle(listOf("Drama Series", "Comedy Shows")) { texts(s, R.id.rvCategories, R.id.tvCategoryName) }
        row(s, R.id.rvCategories, R.id.tvCategoryName, "Comedy Shows").performClick()
        val shows = next(s, ItemListActivity::class.java)
        settle(listOf("Flat 4B", "Office Plants")) { texts(shows, R.id.rvItems, R.id.tvItemName) }
        row(shows, R.id.rvItems, R.id.tvItemName, "Flat 4B").performClick()
        val eps = next(shows, ItemListActivity::class.java)
        assertEquals("Flat 4B", text(eps, R.id.tvListTitle))
        // Episode rows are labelled with their season number before the title, across both
        // seasons.
        settle(listOf("S1 — Moving In", "S1 — The Rota", "S2 — Rent Day", "S2 — The Party")) { texts(eps, R.id.rvItems, R.id.tvItemName) }
        row(eps, R.id.rvItems, R.id.tvItemName, "S2 — Rent Day").performClick()
        val ep = started(eps)!!
        assertEquals(PlayerActivity::class.java.name, ep.component?.className)
        assertEquals("$base/series/demo/demo123/5021.mp4", ep.getStringExtra("extra_url"))

        // the top tabs: the current one is marked and stays; the others replace the screen
        val home = open(DashboardActivity::class.java)
        val accent = ctx.getColor(R.color.accent)
        assertEquals(accent, home.findViewById<TextView>(R.id.tabHome).currentTextColor)
        // The current tab only stays marked; tapping it finishes nothing.
        home.findViewById<View>(R.id.tabHome).performClick()
        assertFalse(home.isFinishing)
        home.findViewById<View>(R.id.tabLive).performClick()
        // Another tab starts its screen and finishes the current one.
        assertTrue(home.isFinishing)
        val lv = next(home, LiveTvActivity::class.java)
        assertEquals(accent, lv.findViewById<TextView>(R.id.tabLive).currentTextColor)
        lv.findViewById<View>(R.id.tabMovies).performClick()
        val movies = next(lv, PosterGridActivity::class.java)
        assertEquals("Movies", text(movies, R.id.tvSectionLabel))
        assertEquals(accent, movies.findViewById<TextView>(R.id.tabMovies).currentTextColor)
        movies.findViewById<View>(R.id.tabSeries).performClick()
        val series = next(movies, PosterGridActivity::class.java)
        assertEquals("Series", text(series, R.id.tvSectionLabel))
        series.findViewById<View>(R.id.tabHome).performClick()
        next(series, DashboardActivity::class.java)
        assertTrue(series.isFinishing)
    }

    @Test
    fun bootJob() {
        val s = open(SettingsActivity::class.java)
        fun autoBoot(choice: Int) {
            s.findViewById<View>(R.id.tileAutoBoot).performClick(); Stands.idle()
            (ShadowDialog.getLatestDialog() as AlertDialog).listView.performItemClick(null, choice, choice.toLong()); Stands.idle()
        }
        /** The boot broadcast, delivered to the receivers the package manager finds enabled for it. */
        fun boot(): Intent? {
            // Earlier starts are cleared, so only what this broadcast started is returned.
            shadowOf(ctx).clearNextStartedActivities()
            val i = Intent(Intent.ACTION_BOOT_COMPLETED)
            // Only receivers the package manager reports as enabled get the broadcast, which is
            // how the setting takes effect here.
            for (r in ctx.packageManager.queryBroadcastReceivers(i, 0))
                (Class.forName(r.activityInfo.name).getDeclaredConstructor().newInstance() as BroadcastReceiver).onReceive(ctx, i)
            return shadowOf(ctx).nextStartedActivity
        }
        assertNull(boot())   // off until chosen
        // Item 1 of the auto-boot dialog turns it on; item 0 below turns it off.
        autoBoot(1)
        val app = boot()!!
        assertEquals(SplashActivity::class.java.name, app.component?.className)
        // The receiver must add NEW_TASK to the start.
        assertTrue(app.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
        autoBoot(0)
        // Turning it off disables the receiver component itself, so the next boot finds no
        // receiver.
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED,
            ctx.packageManager.getComponentEnabledSetting(ComponentName(ctx, BootReceiver::class.java)))
        assertNull(boot())
    }

    @Test
    fun favouritesAndRecentsAreKeptPerTypeNewestFirst() {
        val news = live("Galvonia News 24", "101")
        // This movie shares stream id 101 with a channel, to show that favourites are kept apart
        // by type.
        val sameIdMovie = ContentItem("Film", playUrl = "$base/movie/demo/demo123/101.mp4", streamId = "101")
        assertTrue(UserDataStore.toggleFavourite(ctx, "live", news))
        assertTrue(UserDataStore.toggleFavourite(ctx, "live", live("Cricket Live", "111")))
        assertFalse(UserDataStore.isFavourite(ctx, "vod", sameIdMovie))
        // Favourites are newest first, and toggle returns true on adding.
        assertEquals(listOf("111", "101"), UserDataStore.favourites(ctx, "live").map { it.streamId })
        // A second toggle removes the favourite and returns false.
        assertFalse(UserDataStore.toggleFavourite(ctx, "live", news))
        assertEquals(listOf("111"), UserDataStore.favourites(ctx, "live").map { it.streamId })

        // a replay moves to the front; nothing without a URL; 50 at most, the oldest falling off
        UserDataStore.addRecent(ctx, "live", news)
        UserDataStore.addRecent(ctx, "vod", sameIdMovie)
        UserDataStore.addRecent(ctx, "live", news)
        UserDataStore.addRecent(ctx, "live", ContentItem("No URL", streamId = "9"))
        // Replaying news moved it in front of the movie, and the item without a URL was never
        // added. Keys read type|id.
        assertEquals(listOf("live|101", "vod|101"), UserDataStore.recents(ctx).map { it.key })
        // 50 movies on top of 2 entries would make 52, so the list stays at 50 and the two oldest
        // fall off.
        for (i in 1..50) UserDataStore.addRecent(ctx, "vod", ContentItem("M$i", playUrl = "$base/movie/demo/demo123/$i.mp4", streamId = "m$i"))
        assertEquals(50, UserDataStore.recents(ctx).size)
        assertEquals(listOf("M50", "M1"), UserDataStore.recents(ctx).let { listOf(it.first(), it.last()) }.map { it.item.name })
        // names padded with playlist attributes and images that are no plain links are cleaned on reading
        UserDataStore.addRecent(ctx, "live", ContentItem("\"Geo News\" tvg-logo=\"x\"", "logo.png", "$base/demo/demo123/5", streamId = "5"))
        // The name loses its quotes and the attributes after them, and an image that is not a
        // plain link reads as null.
        assertEquals(ContentItem("Geo News", null, "$base/demo/demo123/5", streamId = "5"), UserDataStore.recentsOfType(ctx, "live").first())
        // the Live sidebar counts them
        val a = open(LiveTvActivity::class.java)
        settle(liveSidebar.toMutableList().also { it[0] = "Recently Viewed 1"; it[2] = "★ Favourites 1" }) { sidebar(a) }
    }

    @Test
    fun plainM3uPlaylistShowsTheSameLiveListsAndHidesLikeXtream() {
        Stands.behindLicence(ctx, m3u = true); Stands.appStarted()
        val a = open(LiveTvActivity::class.java)
        settle(liveSidebar) { sidebar(a) }
        settle(listOf("Galvonia News 24", "City Report", "World Today")) { channels(a) }
        // The same sidebar and list come from an M3U playlist.
        assertEquals("Channel 1 of 3", text(a, R.id.tvPreviewMeta))   // no EPG without Xtream

        // Hiding the Sports category and one News channel leaves All 4 (7 - 2 - 1) and News 2,
        // with Sports gone from the sidebar.
        AppPrefs.setHidden(ctx, "live", "Sports", true)
        AppPrefs.setItemHidden(ctx, "live", "$base/demo/demo123/101", true)
        val b = open(LiveTvActivity::class.java)
        settle(listOf("Recently Viewed 0", "All 4", "★ Favourites 0", "News 2", "Kids 2")) { sidebar(b) }
        settle(listOf("City Report", "World Today")) { channels(b) }
    }

    @Test
    fun failedXtreamApiFallsBackToTheM3uElseShowsTheError() {
        // Binding port 0 and closing it gives a free port, so nothing answers on that host.
        val dead = "http://127.0.0.1:" + ServerSocket(0).use { it.localPort }
        val m3u = "$base/get.php?username=demo&password=demo123&type=m3u&output=ts"
        // The unreachable Xtream host has its M3U link set, so Live TV loads the same lists from
        // the M3U.
        SessionStore.save(ctx, CheckResult("active", null, SessionStore.expiresAt(ctx), Playlist.Xtream(dead, "demo", "demo123", m3u)))
        val a = open(LiveTvActivity::class.java)
        settle(liveSidebar) { sidebar(a) }
        settle(listOf("Galvonia News 24", "City Report", "World Today")) { channels(a) }

        // Without an M3U link, the failure shows as the error text with a reason.
        SessionStore.save(ctx, CheckResult("active", null, SessionStore.expiresAt(ctx), Playlist.Xtream(dead, "demo", "demo123")))
        val b = open(LiveTvActivity::class.java)
        settle(true) { text(b, R.id.tvLiveEmpty).startsWith("Could not load. Please try again.\nReason: ") }
        // The All row shows no count once loading has failed.
        assertEquals(listOf("Recently Viewed 0", "All", "★ Favourites 0"), sidebar(b))
    }
}
