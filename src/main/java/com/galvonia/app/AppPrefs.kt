/*
 * Holds app settings in memory as volatile fields and mirrors each change into one private
 * SharedPreferences file. init must run first: it loads every field from storage, runs a chain of
 * one-shot migrations that overwrite the stored player engine, live-external flag and legacy
 * screen fit, and finally derives displayMode. Each migration is guarded by its own boolean marker
 * key. After init, each setter updates its field and writes the same value back with an
 * asynchronous apply, so reads never touch storage. Hidden categories and hidden items are sets of
 * "section|id" strings that are replaced whole on every change.
 */
package com.galvonia.app

import android.content.Context
import android.content.SharedPreferences

/**
 * Tiny persistence for app settings and per-category hidden flags. Keys: "<section>|<group>".
 * Kept in SharedPreferences for simplicity.
 */
object AppPrefs {
    /**
     * Every read and write in this object uses this one file name.
     */
    private const val PREFS = "app_prefs"

    // display modes for the FIT/FILL/STRETCH/ZOOM cycle
    const val MODE_FIT = 0; const val MODE_FILL = 1; const val MODE_STRETCH = 2; const val MODE_ZOOM = 3

    /**
     * These strings are the stored key names; renaming one orphans the saved value, and init then
     * silently falls back to its default.
     */
    private const val K_PARENTAL = "parental_on"
    private const val K_PIN = "parental_pin"
    private const val K_LIVE_EXT = "live_external"
    private const val K_VOD_ENGINE = "vod_engine"
    private const val K_WALLPAPER = "wallpaper"
    private const val K_FRESH = "always_fresh"
    private const val K_FIT = "screen_fit"

    private const val K_AUTOBOOT = "autoboot"


    private const val K_ENGINE = "player_engine"
    private const val K_INTRO_SOUND = "intro_sound"
    // one-time purge of in-memory content caches (preferences kept)
    private const val K_CACHE_PURGE_270 = "cache_purge_270"

    /** purge in-memory content caches once (preferences kept) */
    fun purgeContentCachesOnce270(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // Once the marker is true, later calls return here without touching any cache.
        if (p.getBoolean(K_CACHE_PURGE_270, false)) return
        XtreamCache.clearAll(); M3uStore.clearCache()
        // The marker is written only after both clears return, so an exception in either leaves it
        // unset and the purge runs again on the next call.
        p.edit().putBoolean(K_CACHE_PURGE_270, true).apply()
    }
    // one-time switch of the display mode to STRETCH
    private const val K_STRETCH_ONCE_279 = "stretch_once_279"
    /** one-time: set the display mode to STRETCH */
    fun forceStretchOnce279(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        if (p.getBoolean(K_STRETCH_ONCE_279, false)) return
        // The marker is set before the mode changes, so later calls return early even after the
        // user picks another mode; STRETCH is forced only once.
        p.edit().putBoolean(K_STRETCH_ONCE_279, true).apply()
        setDisplayMode(context, MODE_STRETCH)
    }
    // player engine migration markers: each migration runs once, then never again
    private const val K_PLAYER_CHOICE_263 = "player_choice_263"
    private const val K_PLAYER_CHOICE_265 = "player_choice_265"
    private const val K_PLAYER_CHOICE_266 = "player_choice_266"
    private const val K_PLAYER_CHOICE_269 = "player_choice_269"
    private const val K_PLAYER_CHOICE_282 = "player_choice_282"

    // one-time screen-fit reset markers
    private const val K_FIT_RESET_258 = "fit_reset_258"
    private const val K_FIT_RESET_262 = "fit_reset_262"
    private const val K_FIT_RESET_269 = "fit_reset_269"
    // unified fit/fill/stretch/zoom
    private const val K_DISPLAY_MODE = "display_mode"
    private const val K_ZOOM_LEVEL = "zoom_level_pct"

    // cached paywall rates; a missing or non-positive stored value falls back to the default
    private const val K_RATE_1 = "pay_rate_1"
    private const val K_RATE_3 = "pay_rate_3"
    private const val K_RATE_6 = "pay_rate_6"
    private const val K_RATE_12 = "pay_rate_12"

    private const val K_CONTENT_MODE = "content_mode"      // "family" | "adult"
    private const val K_LAST_CLEAR = "content_last_clear_ms"

    /**
     * Each set is replaced rather than mutated, so a reader on another thread sees either the
     * whole old set or the whole new one.
     */
    @Volatile var hiddenCategories: Set<String> = emptySet(); private set
    // per-item hide. keys: "<section>|<stable item id>"
    @Volatile var hiddenItems: Set<String> = emptySet(); private set
    @Volatile var parentalPin: String = ""; private set
    // session-only unlock flag; in-memory only, never persisted
    @Volatile var sessionUnlocked: Boolean = false

    @Volatile var parentalOn: Boolean = false; private set
    @Volatile var liveExternal: Boolean = false; private set
    @Volatile var vodEngine: Int = 2; private set
    @Volatile var seriesEngine: Int = 2; private set
    @Volatile var wallpaper: Int = 0; private set
    @Volatile var alwaysFresh: Boolean = false; private set
    @Volatile var autoBoot: Boolean = false; private set
    @Volatile var screenFit: Int = MODE_STRETCH; private set   // legacy FIT/FILL/STRETCH; seeds displayMode when none is stored
    @Volatile var displayMode: Int = MODE_STRETCH; private set
    @Volatile var zoomLevelPercent: Int = 125; private set // ZOOM mode scale
    @Volatile var playerEngine: Int = 0; private set
    @Volatile var introSound: Boolean = true; private set
    // paywall rate cache; defaults until stored rates are loaded
    @Volatile var payRates: Rates = Rates.DEFAULT; private set
    // "family" or "adult"
    @Volatile var contentMode: String = "family"; private set
    @Volatile var lastContentClearMs: Long = 0L; private set

    /**
     * Must be called before any field is read; until then every field holds its declared default.
     * The migration blocks below run in a fixed order, and later blocks may overwrite what earlier
     * ones set.
     */
    fun init(context: Context) {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        hiddenCategories = p.getStringSet(K_HIDDEN, emptySet())?.toSet() ?: emptySet()
        hiddenItems = p.getStringSet(K_HIDDEN_ITEMS, emptySet())?.toSet() ?: emptySet()
        parentalPin = p.getString(K_PIN, "") ?: ""
        parentalOn = p.getBoolean(K_PARENTAL, false)
        liveExternal = p.getBoolean(K_LIVE_EXT, false)
        vodEngine = p.getInt(K_VOD_ENGINE, 2)
        seriesEngine = p.getInt(K_ENGINE_SERIES, 2)
        wallpaper = p.getInt(K_WALLPAPER, 0)
        alwaysFresh = p.getBoolean(K_FRESH, false)
        autoBoot = p.getBoolean(K_AUTOBOOT, false)
        // Each of the three fit-reset blocks forces STRETCH while its marker is unset. A stored
        // FIT or FILL therefore survives only if it was saved after all three markers were already
        // true.
        screenFit = p.getInt(K_FIT, MODE_STRETCH)   // legacy; seeds displayMode only
        // one-time reset of the screen fit to STRETCH
        if (!p.getBoolean(K_FIT_RESET_258, false)) {
            screenFit = MODE_STRETCH
            edit(context).putInt(K_FIT, screenFit).putBoolean(K_FIT_RESET_258, true).apply()
        }
        // second one-time reset of the screen fit to STRETCH
        if (!p.getBoolean(K_FIT_RESET_262, false)) {
            screenFit = MODE_STRETCH
            edit(context).putInt(K_FIT, screenFit).putBoolean(K_FIT_RESET_262, true).apply()
        }
        introSound = p.getBoolean(K_INTRO_SOUND, true)
        playerEngine = p.getInt(K_ENGINE, 0)
        // seed the paywall rate cache from stored rates (or defaults)
        fun rate(key: String, def: Int): Int =
            p.getInt(key, -1).let { if (it > 0) it else def }
        // rate() reads with -1 as a sentinel, so an absent key, a stored 0 or a stored negative
        // value all yield the default. For example, a stored 0 under pay_rate_3 gives
        // Rates.DEFAULT.m3.
        payRates = Rates(
            rate(K_RATE_1, Rates.DEFAULT.m1), rate(K_RATE_3, Rates.DEFAULT.m3),
            rate(K_RATE_6, Rates.DEFAULT.m6), rate(K_RATE_12, Rates.DEFAULT.m12)
        )
        // content mode: Family unless "adult" is stored; then last-cleared time
        contentMode = if (p.getString(K_CONTENT_MODE, "family") == "adult") "adult" else "family"
        lastContentClearMs = p.getLong(K_LAST_CLEAR, 0L)
        // one-time: engine 0, live external off
        if (!p.getBoolean(K_PLAYER_CHOICE_263, false)) {
            // On a first run with no markers stored, all five engine blocks fire in order: 0, then
            // 2, then 3, then 3 again. The last block then maps 3 back to 0, so the stored engine
            // ends at 0 and liveExternal ends false.
            playerEngine = 0; liveExternal = false
            edit(context).putInt(K_ENGINE, 0).putBoolean(K_LIVE_EXT, false).putBoolean(K_PLAYER_CHOICE_263, true).apply()
        }
        // one-time: engine 2
        if (!p.getBoolean(K_PLAYER_CHOICE_265, false)) {
            playerEngine = 2
            edit(context).putInt(K_ENGINE, 2).putBoolean(K_PLAYER_CHOICE_265, true).apply()
        }
        // one-time: engine 3, live external off
        if (!p.getBoolean(K_PLAYER_CHOICE_266, false)) {
            playerEngine = 3; liveExternal = false
            edit(context).putInt(K_ENGINE, 3).putBoolean(K_LIVE_EXT, false).putBoolean(K_PLAYER_CHOICE_266, true).apply()
        }
        // one-time: engine 3
        if (!p.getBoolean(K_PLAYER_CHOICE_269, false)) {
            playerEngine = 3
            edit(context).putInt(K_ENGINE, 3).putBoolean(K_PLAYER_CHOICE_269, true).apply()
        }
        // third one-time reset of the screen fit to STRETCH
        if (!p.getBoolean(K_FIT_RESET_269, false)) {
            screenFit = MODE_STRETCH
            edit(context).putInt(K_FIT, screenFit).putBoolean(K_FIT_RESET_269, true).apply()
        }
        // one-time: keep engine 0 or 2, anything else falls back to 0
        if (!p.getBoolean(K_PLAYER_CHOICE_282, false)) {
            // Only engines 0 and 2 pass through this block unchanged. For example, an install
            // whose earlier markers are set and whose stored engine is 3 ends with 0.
            if (playerEngine != 0 && playerEngine != 2) playerEngine = 0
            edit(context).putInt(K_ENGINE, playerEngine).putBoolean(K_PLAYER_CHOICE_282, true).apply()
        }
        // unified fit/fill/stretch/zoom: derive displayMode from legacy screenFit if never set
        // (FIT=0->0, FILL=1->1, anything else -> STRETCH).
        displayMode = if (p.contains(K_DISPLAY_MODE)) p.getInt(K_DISPLAY_MODE, MODE_STRETCH)
        else when (screenFit) { 0 -> MODE_FIT; 1 -> MODE_FILL; else -> MODE_STRETCH }
        // The displayMode line above reads screenFit only when no display_mode key is stored.
        // Because of the fit resets, a fresh install derives STRETCH there. The zoom level falls
        // back to 125 when no value is stored.
        zoomLevelPercent = p.getInt(K_ZOOM_LEVEL, 125)
    }

    /**
     * Opens a fresh editor on each call; every setter finishes with apply, which commits in memory
     * at once and writes to disk asynchronously.
     */
    private fun edit(context: Context): SharedPreferences.Editor =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()

    fun setHidden(context: Context, section: String, group: String, hidden: Boolean) {
        val key = "$section|$group"
        // Adding a key already present or removing one that is absent gives an equal set, but it
        // is still written back.
        hiddenCategories = if (hidden) hiddenCategories + key else hiddenCategories - key
        edit(context).putStringSet(K_HIDDEN, hiddenCategories).apply()
    }

    fun isHidden(section: String, group: String): Boolean =
        hiddenCategories.contains("$section|$group")

    fun setItemHidden(context: Context, section: String, stableId: String, hidden: Boolean) {
        val key = "$section|$stableId"
        hiddenItems = if (hidden) hiddenItems + key else hiddenItems - key
        edit(context).putStringSet(K_HIDDEN_ITEMS, hiddenItems).apply()
    }

    /**
     * Builds its key from item.stableId(), so it matches keys that setItemHidden stored with that
     * same stable id.
     */
    fun isItemHidden(section: String, item: ContentItem): Boolean =
        hiddenItems.contains("$section|${item.stableId()}")

    /**
     * Filters on the prefix with its trailing "|", so section "live" matches "live|42" and returns
     * "42", but does not match "live2|7".
     */
    fun hiddenItemIds(section: String): Set<String> =
        hiddenItems.filter { it.startsWith("$section|") }
            .map { it.removePrefix("$section|") }.toSet()

    fun setParental(context: Context, pin: String, on: Boolean) {
        // The pin is stored even when on is false; parentalActive requires both the flag and a
        // non-empty pin.
        parentalPin = pin; parentalOn = on
        edit(context).putString(K_PIN, pin).putBoolean(K_PARENTAL, on).apply()
    }

    fun setLiveExternal(context: Context, external: Boolean) {
        liveExternal = external; edit(context).putBoolean(K_LIVE_EXT, external).apply()
    }

    fun setVodEngine(context: Context, engine: Int) {
        vodEngine = engine; edit(context).putInt(K_VOD_ENGINE, engine).apply()
    }

    fun setSeriesEngine(context: Context, engine: Int) {
        seriesEngine = engine; edit(context).putInt(K_ENGINE_SERIES, engine).apply()
    }

    fun setWallpaper(context: Context, index: Int) {
        wallpaper = index; edit(context).putInt(K_WALLPAPER, index).apply()
    }

    /**
     * Does not change displayMode; init reads the legacy value only when no display_mode key is
     * stored.
     */
    fun setScreenFit(context: Context, mode: Int) {
        screenFit = mode; edit(context).putInt(K_FIT, mode).apply()
    }

    fun setDisplayMode(context: Context, mode: Int) {
        displayMode = mode; edit(context).putInt(K_DISPLAY_MODE, mode).apply()
    }

    fun setZoomLevelPercent(context: Context, pct: Int) {
        zoomLevelPercent = pct; edit(context).putInt(K_ZOOM_LEVEL, pct).apply()
    }

    fun setAlwaysFresh(context: Context, fresh: Boolean) {
        alwaysFresh = fresh; edit(context).putBoolean(K_FRESH, fresh).apply()
    }

    fun setAutoBoot(context: Context, on: Boolean) {
        autoBoot = on; edit(context).putBoolean(K_AUTOBOOT, on).apply()
    }

    fun setPlayerEngine(context: Context, engine: Int) {
        playerEngine = engine; edit(context).putInt(K_ENGINE, engine).apply()
    }

    fun setIntroSound(context: Context, on: Boolean) {
        introSound = on; edit(context).putBoolean(K_INTRO_SOUND, on).apply()
    }

    fun setPayRates(context: Context, rates: Rates) {
        // When the new rates equal the cached ones, nothing is written to storage.
        if (rates == payRates) return
        payRates = rates
        edit(context).putInt(K_RATE_1, rates.m1).putInt(K_RATE_3, rates.m3)
            .putInt(K_RATE_6, rates.m6).putInt(K_RATE_12, rates.m12).apply()
    }

    fun setContentMode(context: Context, mode: String) {
        // Any value other than exactly "adult" becomes "family"; for example, "Adult" or "" both
        // store "family". A mode equal to the current one is not rewritten.
        val m = if (mode == "adult") "adult" else "family"
        if (m == contentMode) return
        contentMode = m
        edit(context).putString(K_CONTENT_MODE, m).apply()
    }

    fun markContentCleared(context: Context) {
        // Stores wall-clock milliseconds, so a change to the device clock moves this value too.
        lastContentClearMs = System.currentTimeMillis()
        edit(context).putLong(K_LAST_CLEAR, lastContentClearMs).apply()
    }

    /**
     * Derived on each read, never stored: true only when parental control is on and a pin has been
     * set.
     */
    val parentalActive: Boolean get() = parentalOn && parentalPin.isNotEmpty()

    /**
     * These keys are declared after init, which is harmless because const vals are compile-time
     * constants inlined at each use.
     */
    private const val K_HIDDEN = "hidden_categories"
    private const val K_ENGINE_SERIES = "series_engine"
    private const val K_HIDDEN_ITEMS = "hidden_items"
}
