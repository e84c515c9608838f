/*
 * Robolectric tests that drive the settings screens and the screens they open, on a 1280x1200dp
 * configuration, checking toasts, started intents, stored preferences, cache files and the browse
 * grids and sidebars afterwards. Each test opens its screens through ui between ui.begin() and
 * ui.end(). State written through one screen (AppPrefs, UserDataStore, SessionStore, the cache
 * folder) is read back in a later screen of the same test. AppPrefs.init(ctx) is called again
 * before some checks of values saved from a dialog.
 */
package com.galvonia.app

import android.content.ClipboardManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.provider.Settings
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Jobs 15-18: Settings, Manage categories, Manage channels, Playlists and Account. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w1280dp-h1200dp")
class SettingsJobsTest {
    private val ui = BrowseUi
    /**
     * A getter rather than a stored value, so each use reads ui.ctx as it stands at that moment,
     * not a context taken when the test instance was built.
     */
    private val ctx get() = ui.ctx

    @Before fun start() = ui.begin()
    @After fun end() = ui.end()

    private fun settings() = ui.open(SettingsActivity::class.java)
    /**
     * Idles the main looper after the click, so work the click posted, such as a dialog or an
     * activity start, has run before the next check.
     */
    private fun tile(s: SettingsActivity, id: Int) { s.findViewById<View>(id).performClick(); Stands.idle() }
    /**
     * The !! fails the test if the cache folder cannot be listed; only files whose names start
     * with "xc_" count.
     */
    private fun cacheFiles() = ctx.cacheDir.listFiles()!!.filter { it.name.startsWith("xc_") }

    @Test
    fun settingsJob() {
        val s = settings()
        assertEquals("Now: FAMILY", s.findViewById<TextView>(R.id.tvContentModeState).text.toString())
        tile(s, R.id.tileNetwork)
        assertEquals(Settings.ACTION_WIFI_SETTINGS, ui.started(s).action)
        tile(s, R.id.tileContentMode)
        assertEquals(ContentModeActivity::class.java.name, ui.started(s).component?.className)

        // One recent entry is stored first, so the check below shows that clearing history removed
        // it rather than finding an empty list.
        UserDataStore.addRecent(ctx, "vod", ContentItem("Iron Bridge", playUrl = "${ui.base}/movie/demo/demo123/203.mp4"))
        tile(s, R.id.tileClearHistory); ui.ok()
        assertEquals("Watch history cleared", ui.toast())
        assertEquals(0, UserDataStore.recents(ctx).size)

        // Loading five vod posters must leave at least one xc_ cache file, so that clearing the
        // cache has something to delete.
        val g = ui.grid("vod")
        ui.settle(5) { ui.posters(g).size }
        assertTrue(cacheFiles().isNotEmpty())
        tile(s, R.id.tileClearCache)
        // Waits for the toast before listing files, so the folder is checked only once the clear
        // has reported back.
        ui.settle("Cache cleared") { ui.toast() }
        assertEquals(emptyList<Any>(), cacheFiles())

        // Choice 0 turns the intro sound off, as the assertion below reads.
        tile(s, R.id.tileIntroSound); ui.pick(0)
        AppPrefs.init(ctx)
        assertFalse(AppPrefs.introSound)

        // The auto-boot choice is checked in two places: the preference and the enabled state of
        // the BootReceiver component, which choice 1 enables and choice 0 disables.
        val boot = ComponentName(ctx, BootReceiver::class.java)
        tile(s, R.id.tileAutoBoot); ui.pick(1)
        assertTrue(AppPrefs.autoBoot)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, ctx.packageManager.getComponentEnabledSetting(boot))
        tile(s, R.id.tileAutoBoot); ui.pick(0)
        assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, ctx.packageManager.getComponentEnabledSetting(boot))
    }

    @Test
    fun parentalPinIsSetLockedAndChangedAndTheGridAsksForIt() {
        val s = settings()
        // A two-digit PIN is refused, and the lock stays inactive.
        tile(s, R.id.tileParental); ui.pin("12")
        assertEquals("Set a 4-digit PIN", ui.toast())
        assertFalse(AppPrefs.parentalActive)
        tile(s, R.id.tileParental); ui.pin("1234")
        assertEquals("Parental lock updated", ui.toast())
        // The setter dialog is kept, so the check below can tell the grid's own PIN prompt apart
        // from it.
        val setter = ui.dialog()
        val gate = ui.grid("vod")
        assertTrue(ui.dialog() !== setter && ui.dialog().isShowing)   // the grid asks first
        ui.pin("1234")
        ui.settle(5) { ui.posters(gate).size }

        // A wrong PIN gets a toast, and the dialog shown next has no list of lock options.
        tile(s, R.id.tileParental); ui.pin("0000")
        assertEquals("Wrong PIN", ui.toast())
        assertNull(ui.dialog().listView)   // no lock options after a wrong PIN
        tile(s, R.id.tileParental); ui.pin("1234"); ui.pick(1)
        assertEquals("Parental lock is off", ui.toast())
        // Choice 2 changes the PIN to 5678 without turning the lock back on, as parentalOn stays
        // false.
        tile(s, R.id.tileParental); ui.pin("1234"); ui.pick(2); ui.pin("5678")
        AppPrefs.init(ctx)
        assertEquals("5678", AppPrefs.parentalPin)
        assertFalse(AppPrefs.parentalOn)
        tile(s, R.id.tileParental); ui.pin("5678"); ui.pick(0)
        assertTrue(AppPrefs.parentalActive)
        // Clears the unlock earned earlier in this test, so the series grid asks again; the old
        // PIN 1234 is now wrong, and the grid finishes.
        AppPrefs.sessionUnlocked = false
        val locked = ui.grid("series")
        ui.pin("1234")
        assertTrue(locked.isFinishing)
    }

    @Test
    fun playerEngineChoicePerSectionReachesThePlayer() {
        val s = settings()
        tile(s, R.id.tileVodPlayer)
        fun radio(id: Int) = ui.dialog().findViewById<RadioButton>(id)!!
        // Defaults before any choice: live on Exo, vod and series on VLC.
        assertEquals(listOf(true, true, true),
            listOf(radio(R.id.rbLiveExo).isChecked, radio(R.id.rbVodVlc).isChecked, radio(R.id.rbSeriesVlc).isChecked))
        radio(R.id.rbLiveVlc).performClick(); radio(R.id.rbVodExo).performClick()
        ui.ok()
        AppPrefs.init(ctx)
        // The live choice is stored in playerEngine; the VLC buttons map to Engine.SOFTWARE, and
        // the Exo buttons map to Engine.EXO.
        assertEquals(Engine.SOFTWARE, EnginePolicy.first(AppPrefs.playerEngine))
        assertEquals(Engine.EXO, EnginePolicy.first(PlayLauncher.engineFor("vod")))
        assertEquals(Engine.SOFTWARE, EnginePolicy.first(PlayLauncher.engineFor("series")))
        // The live tile opens the same dialog, now showing the saved choices for all three
        // sections.
        tile(s, R.id.tileLivePlayer)
        assertTrue(radio(R.id.rbLiveVlc).isChecked && radio(R.id.rbVodExo).isChecked && radio(R.id.rbSeriesVlc).isChecked)
    }

    @Test
    fun manageCategoriesHidesThemFromTheSidebars() {
        val s = settings()
        tile(s, R.id.tileCategories)
        val m = Stands.next(s, ManageCategoriesActivity::class.java)
        // A row is either a TextView itself or holds tvManageName, so both kinds give a name.
        fun names() = ui.rows(m, R.id.rvManageCats).map { (it as? TextView ?: it.findViewById(R.id.tvManageName)).text.toString() }
        ui.settle(10) { names().size }
        assertEquals(setOf("Live TV", "News", "Sports", "Kids", "Movies", "Action Movies", "Family Films",
            "Series", "Drama Series", "Comedy Shows"), names().toSet())
        fun box(name: String) = ui.row(m, R.id.rvManageCats, R.id.tvManageName, name)
        box("Action Movies").performClick()
        box("Sports").findViewById<CheckBox>(R.id.cbManageVisible).performClick()
        assertFalse(box("Action Movies").findViewById<CheckBox>(R.id.cbManageVisible).isChecked)
        // Hiding by row click and by checkbox both work: Action Movies is vod id "10", and Sports
        // is live id "2".
        assertTrue(AppPrefs.isHidden("vod", "10") && AppPrefs.isHidden("live", "2"))

        val g = ui.grid("vod")
        ui.settle(listOf("Continue Watching", "All", "Favourites", "Family Films")) { ui.texts(g, R.id.rvGridSidebar, R.id.tvSidebarName) }
        val live = ui.open(LiveTvActivity::class.java)
        ui.settle(listOf("Recently Viewed", "All", "★ Favourites", "News", "Kids")) { ui.texts(live, R.id.rvSidebar, R.id.tvSidebarName) }
        // Under "All", the channel list also leaves out the channels of the hidden Sports
        // category.
        ui.row(live, R.id.rvSidebar, R.id.tvSidebarName, "All").performClick()
        ui.settle(listOf("Galvonia News 24", "City Report", "World Today", "Cartoon Corner", "Little Science")) {
            ui.texts(live, R.id.rvChannels, R.id.tvChannelName) }

        box("Action Movies").performClick()
        assertFalse(AppPrefs.isHidden("vod", "10"))
        val shown = ui.grid("vod")
        ui.settle(5) { ui.texts(shown, R.id.rvGridSidebar, R.id.tvSidebarName).size }

        // saved as https on an http-only server: the three sections asked together all heal to http
        Stands.behindLicence(ctx, host = "https://" + Stands.proxy())
        val healed = ui.open(ManageCategoriesActivity::class.java)
        ui.settle(10) { ui.rows(healed, R.id.rvManageCats).size }
    }

    @Test
    fun manageChannelsHidesItemsFromTheLists() {
        val s = settings()
        tile(s, R.id.tileManageChannels)
        val m = Stands.next(s, ManageChannelsActivity::class.java)
        fun names() = ui.texts(m, R.id.rvManageItems, R.id.tvManageItemName)
        ui.settle(7) { names().size }
        val search = m.findViewById<EditText>(R.id.etManageSearch)
        // The uppercase query still finds "Cricket Live", so matching ignores case.
        search.setText("CRICKET")
        ui.settle(listOf("Cricket Live")) { names() }
        ui.row(m, R.id.rvManageItems, R.id.tvManageItemName, "Cricket Live").performClick()
        ui.settle(View.VISIBLE) { ui.rows(m, R.id.rvManageItems)[0].findViewById<View>(R.id.tvManageHidden).visibility }
        m.findViewById<View>(R.id.btnManageSave).performClick()
        assertEquals("Saved", ui.toast())
        // Saving stores the channel's id, "111", not its name.
        assertEquals(setOf("111"), AppPrefs.hiddenItemIds("live"))

        search.setText("")
        m.findViewById<View>(R.id.tabVod).performClick()
        ui.settle(listOf("Harbour Chase", "Desert Signal", "Iron Bridge", "The Kite Summer", "Grandma's Garden")) { names() }
        // Iron Bridge is vod id "203", the id also used in the play URL in settingsJob.
        ui.row(m, R.id.rvManageItems, R.id.tvManageItemName, "Iron Bridge").findViewById<CheckBox>(R.id.cbManageItem).performClick()
        m.findViewById<View>(R.id.tabSeries).performClick()   // leaving a tab keeps its ticks
        AppPrefs.init(ctx)
        // The tick is stored without pressing Save; switching tabs alone wrote it.
        assertEquals(setOf("203"), AppPrefs.hiddenItemIds("vod"))

        val g = ui.grid("vod")
        // Iron Bridge is gone from the grid, and the four remaining posters keep the order shown.
        ui.settle(listOf("Grandma's Garden", "The Kite Summer", "Desert Signal", "Harbour Chase")) { ui.posters(g) }
    }

    @Test
    fun playlistsShowTheDeviceAndAFailedReloadKeepsTheSession() {
        val id = DeviceIdentityStore.get(ctx)
        val p = ui.open(PlaylistsActivity::class.java)
        fun shown(v: Int) = p.findViewById<TextView>(v).text.toString()
        assertEquals(listOf(id.deviceId, id.deviceKey, "Test Viewer"),
            listOf(shown(R.id.tvPlsDeviceId), shown(R.id.tvPlsDeviceKey), shown(R.id.tvPlsName)))
        val expiry = shown(R.id.tvPlsExpiry)
        // The expiry must read like "Expiry date: Wednesday 04, Mar 2099": a weekday name, a
        // two-digit day, a three-letter month and a four-digit year.
        assertTrue(expiry, expiry.matches(Regex("Expiry date: [A-Z][a-z]+day \\d\\d, [A-Z][a-z]{2} \\d{4}")))

        val g = ui.grid("vod")
        ui.settle(5) { ui.posters(g).size }
        val cached = cacheFiles().size
        p.findViewById<View>(R.id.cardActivePlaylist).performLongClick()
        ui.pick(0)
        val calls = ApiClient.http.dispatcher
        // Waits until OkHttp's dispatcher has no running or queued calls, that is, until the
        // reload's request has ended.
        ui.settle(0) { calls.runningCallsCount() + calls.queuedCallsCount() }
        Stands.run(50)   // the panel is away, so the check has no answer: nothing may change
        assertNotEquals("Playlist reloaded", ui.toast())
        // The session, the cache file count and the shown expiry must all be as they were before
        // the failed reload.
        assertEquals(Playlist.Xtream(ui.base, "demo", "demo123"), SessionStore.playlist(ctx))
        assertEquals(cached, cacheFiles().size)
        assertEquals(expiry, shown(R.id.tvPlsExpiry))
    }

    @Test
    fun accountShowsStatusExpiryAndCopiesTheIds() {
        val pl = Playlist.Xtream(ui.base, "demo", "demo123")
        // Expiry "2099-03-04 05:06:07" is shown as "Wednesday 04, Mar 2099", and status "active"
        // is shown as "Active".
        SessionStore.save(ctx, CheckResult("active", null, "2099-03-04 05:06:07", pl, customerName = "Test Viewer"))
        val a = ui.open(PlaylistInfoActivity::class.java, Intent(ctx, PlaylistInfoActivity::class.java))
        fun shown(v: Int) = a.findViewById<TextView>(v).text.toString()
        val id = DeviceIdentityStore.get(ctx)
        assertEquals(listOf("Test Viewer", "Active", "Wednesday 04, Mar 2099", id.deviceId, id.deviceKey),
            listOf(R.id.tvPlNameValue, R.id.tvPlStatusValue, R.id.tvPlExpiryValue, R.id.tvPlDeviceIdValue,
                R.id.tvPlDeviceKeyValue).map { shown(it) })
        a.findViewById<View>(R.id.btnCopyPlKey).performClick()
        assertEquals("Device Key copied", ui.toast())
        val clip = (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager).primaryClip!!
        // The copy puts the device key in the clipboard's primary clip as its first item.
        assertEquals(id.deviceKey, clip.getItemAt(0).text.toString())

        // The stored status is still "active", but a past expiry date makes the screen show
        // "Expired".
        SessionStore.save(ctx, CheckResult("active", null, "2000-01-01 00:00:00", pl))
        val old = ui.open(PlaylistInfoActivity::class.java)
        assertEquals("Expired", old.findViewById<TextView>(R.id.tvPlStatusValue).text.toString())
    }
}
