/*
 * Routes category, item, episode and detail requests for a playlist either to an Xtream client or
 * to the M3U store, and reports each result through a (value, error) callback. For an Xtream
 * playlist that has an M3U fallback URL, a null Xtream list is fetched again from that M3U source,
 * while the detail calls instead report null with no error. Category and item results are filtered
 * through the AppPrefs hidden flags. When always-fresh is on, the matching cache is wiped before
 * the fetch.
 */
package com.galvonia.app

/** Unified category/item/episode fetch for Xtream and M3U playlists. */
object ContentRepository {

    const val SECTION_LIVE = "live"
    const val SECTION_VOD = "vod"
    const val SECTION_SERIES = "series"

    /**
     * Any section other than vod or series, including an unknown string, maps to "Live TV".
     */
    fun sectionTitle(section: String) = when (section) {
        SECTION_VOD -> "Movies"
        SECTION_SERIES -> "Series"
        else -> "Live TV"
    }

    /**
     * Appends the reason only when err has text. For example, base "Load failed" with err
     * "timeout" gives "Load failed\nReason: timeout", and a null or blank err returns base alone.
     */
    fun loadFailedText(base: String, err: String?): String =
        if (err.isNullOrBlank()) base else "$base\nReason: $err"

    fun categories(
        playlist: Playlist,
        section: String,
        cb: (List<Category>?, String?) -> Unit
    ) {
        // Honor the global "Always load fresh" switch by wiping the relevant
        // cache before we (re)use it for this fetch.
        if (AppPrefs.alwaysFresh) {
            if (playlist is Playlist.M3u) M3uStore.clearCache()
            if (playlist is Playlist.Xtream) XtreamCache.clearAll()
        }
        when (playlist) {
            is Playlist.Xtream -> {
                val xc = XtreamClient(playlist.host, playlist.username, playlist.password)
                val m3uUrl = playlist.m3uFallbackUrl
                // The fallback runs only when Xtream returns a null list and a fallback URL
                // exists, so an empty list is passed on unchanged. The M3U fallback result goes
                // straight to cb, so hidden-category filtering applies only to Xtream categories.
                val wrapped: (List<Category>?, String?) -> Unit = { list, err ->
                    if (list == null && m3uUrl != null) m3uCategories(m3uUrl, section, cb)
                    else cb(list?.filter { !AppPrefs.isHidden(section, it.id) }, err)
                }
                // Unknown sections fall through to live categories, which matches sectionTitle.
                when (section) {
                    SECTION_VOD -> xc.vodCategories(wrapped)
                    SECTION_SERIES -> xc.seriesCategories(wrapped)
                    else -> xc.liveCategories(wrapped)
                }
            }
            is Playlist.M3u -> m3uCategories(playlist.url, section, cb)
        }
    }

    private fun m3uCategories(
        url: String,
        section: String,
        cb: (List<Category>?, String?) -> Unit
    ) {
        // A null entries list forwards the load error; otherwise the section's categories are
        // derived with a null error.
        M3uStore.load(url) { entries, err ->
            if (entries == null) cb(null, err)
            else cb(M3uStore.categories(entries, section), null)
        }
    }

    fun items(
        playlist: Playlist,
        section: String,
        categoryId: String,
        /** When true, return ALL items (including hidden ones). */
        includeHidden: Boolean = false,
        cb: (List<ContentItem>?, String?) -> Unit
    ) {
        // Filter hidden items, but pass through untouched when the caller
        // asked for all.
        val out: (List<ContentItem>?, String?) -> Unit = { list, err ->
            if (list == null || includeHidden) cb(list, err)
            else cb(list.filter { !AppPrefs.isItemHidden(section, it) && !AppPrefs.isHidden(section, it.categoryId.orEmpty()) }, err)
        }
        // Honor the global "Always load fresh" switch by wiping the relevant
        // cache before we (re)use it for this fetch.
        if (AppPrefs.alwaysFresh) {
            if (playlist is Playlist.M3u) M3uStore.clearCache()
            if (playlist is Playlist.Xtream) XtreamCache.clearAll()
        }
        when (playlist) {
            is Playlist.Xtream -> {
                val xc = XtreamClient(playlist.host, playlist.username, playlist.password)
                val m3uUrl = playlist.m3uFallbackUrl
                // Unlike categories, the fallback result here also passes through out, so hidden
                // items and hidden categories are filtered on both paths. An item with a null
                // categoryId is checked against the empty id.
                val wrapped: (List<ContentItem>?, String?) -> Unit = { list, err ->
                    if (list == null && m3uUrl != null) m3uItems(m3uUrl, section, categoryId, out)
                    else out(list, err)
                }
                when (section) {
                    SECTION_VOD -> xc.vodStreams(categoryId, wrapped)
                    SECTION_SERIES -> xc.seriesList(categoryId, wrapped)
                    else -> xc.liveStreams(categoryId, wrapped)
                }
            }
            is Playlist.M3u -> m3uItems(playlist.url, section, categoryId, out)
        }
    }

    private fun m3uItems(
        url: String,
        section: String,
        categoryId: String,
        cb: (List<ContentItem>?, String?) -> Unit
    ) {
        M3uStore.load(url) { entries, err ->
            if (entries == null) { cb(null, err); return@load }
            // An empty categoryId returns every item in the section instead of a single category.
            if (categoryId.isEmpty()) cb(M3uStore.itemsInSection(entries, section), null)
            else cb(M3uStore.items(entries, section, categoryId), null)
        }
    }

    /**
     * M3U playlists, and Xtream failures when a fallback URL exists, both yield an empty list with
     * no error, so callers see no episodes rather than a failure.
     */
    fun episodes(
        playlist: Playlist,
        seriesId: String,
        cb: (List<ContentItem>?, String?) -> Unit
    ) {
        when (playlist) {
            is Playlist.Xtream -> {
                val m3uUrl = playlist.m3uFallbackUrl
                XtreamClient(playlist.host, playlist.username, playlist.password)
                    .episodes(seriesId) { eps, err ->
                        if (eps == null && m3uUrl != null) cb(emptyList(), null)
                        else cb(eps, err)
                    }
            }
            is Playlist.M3u -> cb(emptyList(), null)
        }
    }

    /**
     * A null info with a null error means there are no details, not a failure. This holds for M3U
     * playlists and for failed Xtream calls that have a fallback URL.
     */
    fun vodInfo(playlist: Playlist, streamId: String, cb: (VodInfo?, String?) -> Unit) {
        when (playlist) {
            is Playlist.Xtream -> {
                val m3uUrl = playlist.m3uFallbackUrl
                XtreamClient(playlist.host, playlist.username, playlist.password)
                    .vodInfo(streamId) { info, err ->
                        if (info == null && m3uUrl != null) cb(null, null) else cb(info, err)
                    }
            }
            is Playlist.M3u -> cb(null, null)
        }
    }

    /**
     * Series detail follows the same rule as vodInfo: null with no error for M3U playlists or for
     * a failed Xtream call with a fallback URL.
     */
    fun seriesDetail(playlist: Playlist, seriesId: String, cb: (SeriesDetail?, String?) -> Unit) {
        when (playlist) {
            is Playlist.Xtream -> {
                val m3uUrl = playlist.m3uFallbackUrl
                XtreamClient(playlist.host, playlist.username, playlist.password)
                    .seriesDetail(seriesId) { d, err ->
                        if (d == null && m3uUrl != null) cb(null, null) else cb(d, err)
                    }
            }
            is Playlist.M3u -> cb(null, null)
        }
    }
}
