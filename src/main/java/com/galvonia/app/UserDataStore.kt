package com.galvonia.app

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject

/**
 * Local, on-device favourites + recently-played (SharedPreferences, recents capped at 50).
 */
object UserDataStore {
    const val TYPE_LIVE = "live"
    const val TYPE_VOD = "vod"
    const val TYPE_SERIES = "series"

    private const val PREFS = "user_data"
    private const val K_FAVOURITES = "favourites"
    private const val K_RECENTS = "recents"
    private const val MAX_RECENTS = 50

    data class Entry(val type: String, val key: String, val item: ContentItem)

    /** Builds a stable unique key that includes the content type, so a live channel,
     *  a VOD movie, a series and a stream that happen to share the SAME id never
     *  collide in the favourites/recently-played lists. */
    fun keyOf(type: String, item: ContentItem): String = "$type|${item.stableId()}"

    // ───────────────────────── Favourites ─────────────────────────

    fun isFavourite(context: Context, type: String, item: ContentItem): Boolean {
        val key = keyOf(type, item)
        return readAll(context, K_FAVOURITES).any { it.key == key }
    }

    /** @return true if the item is now a favourite after this call, false if removed. */
    fun toggleFavourite(context: Context, type: String, item: ContentItem): Boolean {
        val key = keyOf(type, item)
        val list = readAll(context, K_FAVOURITES).toMutableList()
        val idx = list.indexOfFirst { it.key == key }
        return if (idx >= 0) {
            list.removeAt(idx)
            writeAll(context, K_FAVOURITES, list)
            false
        } else {
            // New favourites go to index 0, so favourites() lists the newest first.
            list.add(0, Entry(type, key, item))
            writeAll(context, K_FAVOURITES, list)
            true
        }
    }

    fun favourites(context: Context, type: String): List<ContentItem> =
        readAll(context, K_FAVOURITES).filter { it.type == type }.map { clean(it.item) }

    // ─────────────────── Recently played (history) ───────────────────
    //
    // Recently-played is kept in this app's own on-device SharedPreferences.

    /** Record that a piece of content was just opened/played (most-recent-first, capped). */
    fun addRecent(context: Context, type: String, item: ContentItem) {
        // Items with no play URL are never recorded, so every recent entry can be replayed.
        if (item.playUrl.isNullOrEmpty()) return
        val key = keyOf(type, item)
        val list = readAll(context, K_RECENTS).toMutableList()
        // Dropping any earlier copy before prepending moves a replayed item to the front instead
        // of listing it twice.
        list.removeAll { it.key == key }          // one entry per (type,id)
        list.add(0, Entry(type, key, item))
        // take keeps the first 50, so the oldest entries fall off the end.
        writeAll(context, K_RECENTS, list.take(MAX_RECENTS))
    }

    /**
     * Cleaning happens on read only; stored JSON keeps the raw names and images.
     */
    fun recents(context: Context): List<Entry> =
        readAll(context, K_RECENTS).map { it.copy(item = clean(it.item)) }

    /** Wipe the whole on-device recently-played list. */
    fun clearRecents(context: Context) {
        writeAll(context, K_RECENTS, emptyList())
    }

    fun recentsOfType(context: Context, type: String): List<ContentItem> =
        readAll(context, K_RECENTS).filter { it.type == type }.map { clean(it.item) }

    // ───────────────────────── storage ─────────────────────────

    /**
     * Repairs provider-polluted names (some IPTV panels stuff the raw `#EXTINF` attribute
     * text into the name), and drops image URLs that aren't plain http(s) links.
     */
    private fun clean(item: ContentItem): ContentItem {
        var name = item.name
        for (marker in listOf("\" tvg-", "\" group-", " tvg-logo=", " group-title=", " tvg-name=")) {
            val idx = name.indexOf(marker)
            // idx > 0 leaves a name that starts with a marker intact rather than cutting it to
            // nothing.
            if (idx > 0) name = name.substring(0, idx)
        }
        name = name.trim().trim('"').trim()
        val safeImage = item.imageUrl?.takeIf { path ->
            path.startsWith("http") && !path.contains(' ') && !path.contains('"')
        }
        // Returns the same instance when nothing changed; an emptied name falls back to the
        // original.
        return if (name == item.name && safeImage == item.imageUrl) item
        else item.copy(name = name.ifEmpty { item.name }, imageUrl = safeImage)
    }

    private fun readAll(context: Context, prefsKey: String): List<Entry> {
        val raw = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(prefsKey, null) ?: return emptyList()
        // Any parse failure yields an empty list, and the next writeAll then overwrites the stored
        // value.
        return try {
            val arr = JSONArray(raw)
            val out = ArrayList<Entry>(arr.length())
            for (i in 0 until arr.length()) {
                // Elements that aren't JSON objects are skipped.
                val o = arr.optJSONObject(i) ?: continue
                val item = ContentItem(
                    name = o.optString("name"),
                    imageUrl = o.optString("image").ifEmpty { null },
                    playUrl = o.optString("url").ifEmpty { null },
                    seriesId = o.optString("seriesId").ifEmpty { null },
                    streamId = o.optString("streamId").ifEmpty { null },
                )
                // Entries without a stored type are treated as live.
                val type = o.optString("type", TYPE_LIVE)
                // Entries without a stored "key" fall back to the computed one.
                val key = o.optString("key").ifEmpty { keyOf(type, item) }
                out.add(Entry(type = type, key = key, item = item))
            }
            out
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun writeAll(context: Context, prefsKey: String, entries: List<Entry>) {
        val arr = JSONArray()
        for (e in entries) {
            arr.put(JSONObject().apply {
                put("type", e.type)
                put("key", e.key)
                put("name", e.item.name)
                // Null is written as "" and read back as null, so null and empty strings are not
                // told apart.
                put("image", e.item.imageUrl ?: "")
                put("url", e.item.playUrl ?: "")
                put("seriesId", e.item.seriesId ?: "")
                put("streamId", e.item.streamId ?: "")
            })
        }
        // apply() persists asynchronously, but the new value is visible to the next read at once.
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(prefsKey, arr.toString()).apply()
    }

    // ── per-stream remember-watching position ──
    /** Save a playback position (ms). Keyed by a stable type+id string. */
    fun savePosition(context: Context, type: String, id: String, positionMs: Long) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val key = "positions"
        // Android forbids modifying the set getStringSet returns, so changes go into a fresh
        // HashSet.
        val current = sp.getStringSet(key, emptySet()).orEmpty()
        // Bound the list (max 100 entries) to avoid unbounded growth.
        val next = HashSet<String>(current.size + 1)
        // limit = 3 keeps the position in one piece; any stored entry for this type and id is
        // replaced.
        current.filterNotTo(next) { it.split("|", limit = 3).let { p -> p.size == 3 && p[0] == type && p[1] == id } }
        if (next.size >= 100) {
            // drop arbitrary older entries (hash order) — simple trim, before the new one goes in
            val iter = next.iterator(); var n = next.size - 99
            while (iter.hasNext() && n > 0) { iter.next(); iter.remove(); n-- }
        }
        next.add("$type|$id|$positionMs")
        sp.edit().putStringSet(key, next).apply()
    }

    /** Returns the saved position for this item, or 0 if none. */
    fun positionOf(context: Context, type: String, id: String): Long {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        for (entry in sp.getStringSet("positions", emptySet()).orEmpty()) {
            val p = entry.split("|", limit = 3)
            // An unparseable stored position reads as 0.
            if (p.size == 3 && p[0] == type && p[1] == id) return p[2].toLongOrNull() ?: 0L
        }
        return 0L
    }

    /** Clear a saved position. */
    fun clearPosition(context: Context, type: String, id: String) {
        val sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        val current = sp.getStringSet("positions", emptySet()).orEmpty().toHashSet()
        val removed = current.removeAll { it.split("|", limit = 3).let { p -> p.size == 3 && p[0] == type && p[1] == id } }
        // Only writes when an entry was actually removed.
        if (removed) sp.edit().putStringSet("positions", current).apply()
    }
}
