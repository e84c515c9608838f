/*
 * Drives the Movies/Series poster grid and the movie and series detail screens through Robolectric
 * activities, using BrowseUi as a shared toolkit. begin resets licence, session and queue state,
 * open builds activities and records their controllers so end can tear them down, and the read
 * helpers turn attached RecyclerView rows into plain strings. settle polls through Stands.until
 * and then asserts, so asynchronous loads are awaited before checking. The tests cover the
 * parental PIN gate, sidebar counts and sections, favourites, sorting and search, hidden groups
 * and the intents that the grids and detail screens start.
 */
package com.galvonia.app

import android.app.Activity
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.recyclerview.widget.RecyclerView
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertEquals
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

/** What the browsing tests press and read (shared by GridJobsTest and SettingsJobsTest). */
internal object BrowseUi {
    val ctx get() = RuntimeEnvironment.getApplication()
    val base get() = Stands.iptv.baseUrl()
    /**
     * Holds the controllers of every activity opened, because BrowseUi is an object shared by all
     * tests; end empties it.
     */
    private val opened = ArrayList<ActivityController<*>>()

    /** Behind the licence check with fresh stores and a locked parental session. */
    fun begin(m3u: Boolean = false) {
        // Relocks the parental session and empties the play queue, because a correct PIN stays
        // valid for the rest of a session and would otherwise carry over between tests.
        Stands.behindLicence(ctx, m3u); Stands.appStarted()
        AppPrefs.sessionUnlocked = false; PlayerQueueStore.items = emptyList()
    }

    /**
     * Each teardown runs inside runCatching, so one failing controller does not stop the others or
     * skip the clear.
     */
    fun end() { opened.forEach { runCatching { it.pause().stop().destroy() } }; opened.clear() }

    /**
     * The controller is recorded before setup, so end still destroys it even if setup throws.
     */
    fun <T : Activity> open(type: Class<T>, intent: Intent = Intent(ctx, type)): T =
        Robolectric.buildActivity(type, intent).also { opened += it }.setup().get()

    /** The grid with the intent the Dashboard's Movies/Series cards send. */
    fun grid(section: String) = open(PosterGridActivity::class.java,
        Intent(ctx, PosterGridActivity::class.java).putExtra("extra_section", section))

    /**
     * Only rows currently attached to the RecyclerView are returned, not the whole adapter, which
     * is why the test class asks for a large screen.
     */
    fun rows(a: Activity, rv: Int): List<View> =
        a.findViewById<RecyclerView>(rv).let { r -> (0 until r.childCount).map { r.getChildAt(it) } }
    /**
     * A row without that TextView reads as "".
     */
    fun text(v: View, id: Int) = v.findViewById<TextView>(id)?.text?.toString().orEmpty()
    fun texts(a: Activity, rv: Int, id: Int) = rows(a, rv).map { text(it, id) }
    /**
     * Throws NoSuchElementException when no attached row shows that name.
     */
    fun row(a: Activity, rv: Int, id: Int, name: String) = rows(a, rv).first { text(it, id) == name }

    /** Sidebar rows as "name count" (a hidden count badge leaves the name alone). */
    fun sidebar(a: Activity) = rows(a, R.id.rvGridSidebar).map { r ->
        val c = r.findViewById<TextView>(R.id.tvSidebarCount)
        // A row named "Action Movies" with a visible badge of 3 reads "Action Movies 3"; with a
        // hidden badge it reads "Action Movies".
        text(r, R.id.tvSidebarName) + if (c.visibility == View.VISIBLE) " ${c.text}" else ""
    }
    fun posters(a: Activity) = texts(a, R.id.rvPosters, R.id.tvPosterName)
    fun poster(a: Activity, name: String) = row(a, R.id.rvPosters, R.id.tvPosterName, name)
    fun side(a: Activity, name: String) =
        rows(a, R.id.rvGridSidebar).first { text(it, R.id.tvSidebarName) == name }.performClick()

    /** Waits until [actual] gives [expected]; on timeout fails showing what it gave. */
    fun <T> settle(expected: T, actual: () -> T) {
        // Any IllegalStateException from Stands.until is swallowed, so the assertEquals below
        // reports the last value actually seen.
        try { Stands.until { actual() == expected } } catch (_: IllegalStateException) {}
        assertEquals(expected, actual())
    }

    fun toast(): String? = ShadowToast.getTextOfLatestToast()
    /**
     * The cast fails if the latest dialog is not an AlertDialog.
     */
    fun dialog(): AlertDialog = ShadowDialog.getLatestDialog() as AlertDialog
    /**
     * Searches depth-first and returns the first match in child order.
     */
    fun <T : View> find(v: View, type: Class<T>): T? = when {
        type.isInstance(v) -> type.cast(v)
        v is ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { find(v.getChildAt(it), type) }
        else -> null
    }
    /**
     * Stands.idle runs the work posted by the click before the test reads the screen.
     */
    fun ok(d: Dialog = dialog()) {
        (d as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick(); Stands.idle()
    }
    fun pick(index: Int, d: AlertDialog = dialog()) {
        // Clicks a list item by position without a row view, which is enough for a single-choice
        // list dialog.
        d.listView.performItemClick(null, index, index.toLong()); Stands.idle()
    }
    /** Types a PIN into the latest dialog's field and presses OK. */
    fun pin(p: String) {
        // The dialog must already be showing, since window!! throws when the dialog has no window.
        val d = dialog(); find(d.window!!.decorView, EditText::class.java)!!.setText(p); ok(d)
    }
    /** The newest activity started (the splash's own later hand-off to MainActivity aside). */
    fun started(a: Activity): Intent = generateSequence { shadowOf(a).nextStartedActivity }
        .firstOrNull { it.component?.className != MainActivity::class.java.name }
        ?: throw AssertionError("no activity was started")
}

/** Jobs 11-13: the Movies/Series grid and the two detail screens, against the IPTV stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1200dp")
class GridJobsTest {
    private val ui = BrowseUi
    /**
     * The order the vod grid shows under its default Newest sort.
     */
    private val newest = listOf("Grandma's Garden", "The Kite Summer", "Iron Bridge", "Desert Signal", "Harbour Chase")

    @Before fun start() = ui.begin()
    @After fun end() = ui.end()

    @Test
    fun moviesGridJob() {
        AppPrefs.setParental(ui.ctx, "1234", true)
        // This one recent entry is what gives Continue Watching its count of 1.
        UserDataStore.addRecent(ui.ctx, "vod",
            ContentItem("Iron Bridge", playUrl = "${ui.base}/movie/demo/demo123/203.mp4", streamId = "203"))
        val refused = ui.grid("vod")
        ui.pin("9999")
        assertEquals("Wrong PIN", ui.toast())
        // A wrong PIN both shows a toast and finishes the grid.
        assertTrue(refused.isFinishing)

        val a = ui.grid("vod")
        ui.pin("1234")
        // The sidebar order is the history section, All, Favourites, then the categories, each
        // with its count.
        ui.settle(listOf("Continue Watching 1", "All 5", "Favourites 0", "Action Movies 3", "Family Films 2")) { ui.sidebar(a) }
        ui.settle(newest) { ui.posters(a) }
        ui.side(a, "Action Movies")
        ui.settle(listOf("Iron Bridge", "Desert Signal", "Harbour Chase")) { ui.posters(a) }
        // The header label joins the section name and its count with no space.
        assertEquals("Action Movies(3)", a.findViewById<TextView>(R.id.tvGridCount).text.toString())

        // A long press toggles a favourite and shows a toast.
        ui.poster(a, "Desert Signal").performLongClick()
        assertEquals("Added to Favourites", ui.toast())
        ui.settle(View.VISIBLE) { ui.poster(a, "Desert Signal").findViewById<View>(R.id.tvPosterFav).visibility }
        // Index 2 is the Favourites row in the sidebar order checked above.
        ui.settle("Favourites 1") { ui.sidebar(a)[2] }
        ui.side(a, "Favourites")
        ui.settle(listOf("Desert Signal")) { ui.posters(a) }
        ui.side(a, "Continue Watching")
        ui.settle(listOf("Iron Bridge")) { ui.posters(a) }

        ui.poster(a, "Iron Bridge").performClick()
        val detail = ui.started(a)
        assertEquals(MovieDetailActivity::class.java.name, detail.component?.className)
        assertEquals("203", detail.getStringExtra("extra_stream_id"))
        assertEquals("${ui.base}/movie/demo/demo123/203.mp4", detail.getStringExtra("extra_play_url"))

        // the right PIN unlocks the rest of the session: the Series grid opens without asking
        val series = ui.grid("series")
        // The Series grid shows 4 posters without a PIN dialog, because the vod grid unlocked the
        // session.
        ui.settle(4) { ui.posters(series).size }

        // All answers only after Continue Watching was chosen: that list and its label stay
        val all = CountDownLatch(1)
        // Points the licence host at a proxy whose hook holds any get_vod_streams request until
        // all is counted down or 20 s pass.
        Stands.behindLicence(ui.ctx, host = "http://" + Stands.proxy {
            if ("action=get_vod_streams" in it) all.await(20, TimeUnit.SECONDS) })
        val late = ui.grid("vod")
        // While All is held back, the history row is already in the sidebar and can be chosen.
        ui.settle("Continue Watching 1") { ui.sidebar(late).firstOrNull() }
        ui.side(late, "Continue Watching")
        ui.settle(listOf("Iron Bridge")) { ui.posters(late) }
        all.countDown()
        // Once All answers, the grid must keep the chosen section's list and label instead of
        // switching to All.
        Stands.run(1500)
        assertEquals(listOf("Iron Bridge"), ui.posters(late))
        assertEquals("Recently Viewed(1)", late.findViewById<TextView>(R.id.tvGridCount).text.toString())
    }

    @Test
    fun parentalGateAsksOnlyWhenLockIsOnWithAPin() {
        AppPrefs.setParental(ui.ctx, "1234", true)
        val backed = ui.grid("vod")
        // Cancelling the PIN dialog finishes the grid before anything is loaded, which leaves the
        // sidebar empty.
        ui.dialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); Stands.idle()
        assertTrue(backed.isFinishing)
        assertEquals(emptyList<String>(), ui.sidebar(backed))

        AppPrefs.setParental(ui.ctx, "1234", false)
        val off = ui.grid("vod")
        ui.settle(newest) { ui.posters(off) }
        // With the lock on but an empty PIN, the grid opens without asking.
        AppPrefs.setParental(ui.ctx, "", true)
        val noPin = ui.grid("vod")
        ui.settle(newest) { ui.posters(noPin) }
    }

    @Test
    fun sortsAndSearchOrderTheCatalogue() {
        val a = ui.grid("vod")
        val sortButton = a.findViewById<TextView>(R.id.btnSort)
        // Opens the sort dialog and picks an option by index: 0 is A–Z, 1 is Z–A and 2 is Newest.
        fun sort(option: Int) { sortButton.performClick(); Stands.idle(); ui.pick(option) }
        ui.settle(newest) { ui.posters(a) }
        assertEquals("Newest ▾", sortButton.text.toString())
        sort(0)
        val az = listOf("Desert Signal", "Grandma's Garden", "Harbour Chase", "Iron Bridge", "The Kite Summer")
        ui.settle(az) { ui.posters(a) }
        assertEquals("Name A–Z ▾", sortButton.text.toString())
        sort(1)
        ui.settle(az.reversed()) { ui.posters(a) }

        val search = a.findViewById<EditText>(R.id.etSearch)
        // The query is trimmed and matched without case: "ar" hits Harbour Chase and Grandma's
        // Garden, listed Z–A because of the sort chosen last.
        search.setText(" AR ")
        ui.settle(listOf("Harbour Chase", "Grandma's Garden")) { ui.posters(a) }
        search.setText("zzz")
        ui.settle(emptyList<String>()) { ui.posters(a) }
        val empty = a.findViewById<TextView>(R.id.tvGridEmpty)
        // No match shows the empty label.
        assertEquals("Nothing here" to View.VISIBLE, empty.text.toString() to empty.visibility)
        search.setText("")
        sort(2)
        ui.settle(newest) { ui.posters(a) }
    }

    @Test
    fun plainM3uHasNoDatesSoNewestKeepsPlaylistOrderAndAHiddenGroupLeavesAll() {
        // Called again with m3u set so the grid loads a plain playlist, where Newest falls back to
        // playlist order.
        ui.begin(m3u = true)
        val a = ui.grid("vod")
        ui.settle(listOf("Continue Watching 0", "All 5", "Favourites 0", "Action Movies 3", "Family Films 2")) { ui.sidebar(a) }
        ui.settle(listOf("Harbour Chase", "Desert Signal", "Iron Bridge", "The Kite Summer", "Grandma's Garden")) { ui.posters(a) }
        // Hiding a category removes its row and also takes its 3 items out of All, 5 becomes 2.
        AppPrefs.setHidden(ui.ctx, "vod", "Action Movies", true)
        val hidden = ui.grid("vod")
        ui.settle(listOf("Continue Watching 0", "All 2", "Favourites 0", "Family Films 2")) { ui.sidebar(hidden) }
        ui.settle(listOf("The Kite Summer", "Grandma's Garden")) { ui.posters(hidden) }
    }

    @Test
    fun historyAndFavouritesListTheirOwnSection() {
        UserDataStore.toggleFavourite(ui.ctx, "vod", ContentItem("Iron Bridge", streamId = "203"))
        UserDataStore.toggleFavourite(ui.ctx, "series", ContentItem("Flat 4B", seriesId = "311", streamId = "311"))
        val episode = "${ui.base}/series/demo/demo123/5011.mp4"
        // The history label in a series grid is Recently Viewed, and its count includes only the
        // series entry, not the vod one added below.
        UserDataStore.addRecent(ui.ctx, "series", ContentItem("Flat 4B — S1 E1: Moving In", playUrl = episode, streamId = "5011"))
        UserDataStore.addRecent(ui.ctx, "vod", ContentItem("Iron Bridge", playUrl = "${ui.base}/movie/demo/demo123/203.mp4", streamId = "203"))
        val a = ui.grid("series")
        ui.settle(listOf("Recently Viewed 1", "All 4", "Favourites 1", "Drama Series 2", "Comedy Shows 2")) { ui.sidebar(a) }

        // an episode in the history plays at once, with the Series engine
        ui.side(a, "Recently Viewed")
        ui.settle(listOf("Flat 4B — S1 E1: Moving In")) { ui.posters(a) }
        // A history episode starts PlayerActivity directly with the series engine, not a detail
        // screen.
        ui.poster(a, "Flat 4B — S1 E1: Moving In").performClick()
        val play = ui.started(a)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals(episode, play.getStringExtra("extra_url"))
        assertEquals("series", play.getStringExtra("extra_history_type"))
        assertEquals(AppPrefs.seriesEngine, play.getIntExtra("extra_engine", -1))

        // un-favouriting inside Favourites takes the row away
        ui.side(a, "Favourites")
        ui.settle(listOf("Flat 4B")) { ui.posters(a) }
        // Removing the favourite from inside Favourites empties the list, shows its own empty text
        // and sets the badge to 0.
        ui.poster(a, "Flat 4B").performLongClick()
        assertEquals("Removed from Favourites", ui.toast())
        ui.settle(emptyList<String>()) { ui.posters(a) }
        assertEquals("No favourites yet", a.findViewById<TextView>(R.id.tvGridEmpty).text.toString())
        assertEquals("Favourites 0", ui.sidebar(a)[2])
    }

    @Test
    fun movieDetailJob() {
        val g = ui.grid("vod")
        ui.settle(newest) { ui.posters(g) }
        ui.poster(g, "Desert Signal").performClick()
        val d = Stands.next(g, MovieDetailActivity::class.java)
        assertEquals("Desert Signal", d.findViewById<TextView>(R.id.tvDetailTitle).text.toString())
        // The info text is the labelled lines shown here, joined by newlines.
        ui.settle("Rating: 6.4\nDuration: 00:05:00\nGenre: Action, Thriller\nReleased: 2019-09-02\n" +
            "Director: L. Perez\nCast: M. Ortiz, J. Lee") { d.findViewById<TextView>(R.id.tvDetailInfo).text.toString() }
        assertEquals("A radio engineer hears a call for help from an empty valley.",
            d.findViewById<TextView>(R.id.tvDetailPlot).text.toString())

        // Play passes the stream URL, the title, the history section and id, and the vod engine.
        d.findViewById<View>(R.id.btnPlay).performClick()
        val play = ui.started(d)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertEquals("${ui.base}/movie/demo/demo123/202.mp4", play.getStringExtra("extra_url"))
        assertEquals("Desert Signal", play.getStringExtra("extra_title"))
        assertEquals("vod", play.getStringExtra("extra_history_type"))
        assertEquals("202", play.getStringExtra("extra_history_id"))
        assertEquals(AppPrefs.vodEngine, play.getIntExtra("extra_engine", -1))

        val fav = d.findViewById<TextView>(R.id.btnFav)
        // The button text and the stored favourites both follow each toggle.
        fav.performClick()
        assertEquals("Remove from Favourites", fav.text.toString())
        assertEquals(listOf("202"), UserDataStore.favourites(ui.ctx, "vod").map { it.streamId })
        fav.performClick()
        assertEquals("Add to Favourites", fav.text.toString())
        assertEquals(0, UserDataStore.favourites(ui.ctx, "vod").size)
    }

    @Test
    fun seriesDetailJobAndItsFavouriteOpensFromTheGrid() {
        val g = ui.grid("series")
        ui.settle(4) { ui.posters(g).size }
        ui.poster(g, "Flat 4B").performClick()
        val d = Stands.next(g, SeriesDetailActivity::class.java)
        // Season header rows read as their header text; episode rows join number, title and
        // duration.
        fun episodes() = ui.rows(d, R.id.rvEpisodes).map { r ->
            r.findViewById<TextView>(R.id.tvSeasonHeader)?.text?.toString()
                ?: (ui.text(r, R.id.tvEpNum) + " " + ui.text(r, R.id.tvEpTitle) + " " + ui.text(r, R.id.tvEpDuration))
        }
        ui.settle(listOf("Season 1", "Episode 1 Moving In 00:01:30", "Episode 2 The Rota 00:01:30",
            "Season 2", "Episode 1 Rent Day 00:01:30", "Episode 2 The Party 00:01:30")) { episodes() }
        assertEquals("Rating: 6.9\nGenre: Comedy\nDirector: G. Rossi\nCast: B. Conti, V. Neri\n" +
            "Four flatmates share one kitchen and no rules.", d.findViewById<TextView>(R.id.tvSeriesInfo).text.toString())

        // Clicking one episode queues every episode across both seasons in order, and the player
        // starts at index 1, The Rota.
        ui.row(d, R.id.rvEpisodes, R.id.tvEpTitle, "The Rota").performClick()
        assertEquals(listOf("Flat 4B — S1 E1: Moving In", "Flat 4B — S1 E2: The Rota",
            "Flat 4B — S2 E1: Rent Day", "Flat 4B — S2 E2: The Party"), PlayerQueueStore.items.map { it.name })
        assertEquals("${ui.base}/series/demo/demo123/5012.mp4", PlayerQueueStore.items[1].playUrl)
        val play = ui.started(d)
        assertEquals(PlayerActivity::class.java.name, play.component?.className)
        assertTrue(play.getBooleanExtra("extra_use_queue", false))
        assertEquals(1, play.getIntExtra("extra_start_index", -1))
        assertEquals("series", play.getStringExtra("extra_history_type"))
        assertEquals(AppPrefs.seriesEngine, play.getIntExtra("extra_engine", -1))

        // favourited here, it is a series in the grid's Favourites and opens its detail again
        val fav = d.findViewById<TextView>(R.id.btnSeriesFav)
        // A series favourited on its detail screen then appears in the grid's Favourites, and
        // clicking it opens the detail screen again with id 311.
        fav.performClick()
        assertEquals("Remove from Favourites", fav.text.toString())
        val again = ui.grid("series")
        ui.settle("Favourites 1") { ui.sidebar(again).getOrNull(2) }
        ui.side(again, "Favourites")
        ui.settle(listOf("Flat 4B")) { ui.posters(again) }
        ui.poster(again, "Flat 4B").performClick()
        val reopened = ui.started(again)
        assertEquals(SeriesDetailActivity::class.java.name, reopened.component?.className)
        assertEquals("311", reopened.getStringExtra("extra_series_id"))
    }
}
