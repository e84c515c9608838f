package com.galvonia.app

import android.content.Context
import java.io.File
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

// ठीक किए गए M3U links
private val healedM3uUrls = ConcurrentHashMap<String, String>()

/** Downloads, caches and filters the M3U playlist (channels / movies / series). */
object M3uStore {
    @Volatile private var cache: List<M3uEntry>? = null
    @Volatile private var cachedKey: String? = null
    @Volatile private var appContext: Context? = null
    fun init(ctx: Context) { appContext = ctx.applicationContext }

    /** Drops the in-memory parse and the disk copy (on the returned thread, null before init). */
    fun clearCache(): Thread? {
        cache = null
        cachedKey = null
        val ctx = appContext ?: return null
        return Thread {
            try {
                // The "m3u_" prefix covers the raw copies, the records, their .tmp files and the
                // download temps.
                ctx.cacheDir.listFiles()?.filter { it.name.startsWith("m3u_") }?.forEach { it.delete() }
            } catch (_: Exception) {}
        }.apply { start() }
    }

    /** Mixed with the playlist version so any playlist change starts from a cold cache. */
    private fun cacheKey(url: String): String {
        // Without a context the version is 0, so keys made before init differ from later ones.
        val v = appContext?.let { SessionStore.playlistVersion(it) } ?: 0
        return "$url|v$v"
    }

    private fun diskFile(key: String): File? {
        val ctx = appContext ?: return null
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)
        return File(ctx.cacheDir, "m3u_$hex.m3u")
    }

    /** Persisted, already-parsed entry records — sits next to the raw cache file. */
    private fun recordsFile(key: String): File? {
        val ctx = appContext ?: return null
        val hex = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray()).joinToString("") { "%02x".format(it) }.take(20)
        return File(ctx.cacheDir, "m3u_$hex.rec")
    }

    /** Writes the entries as flat records: name, group, logo, url, ungrouped flag. */
    private fun writeEntries(f: File, entries: List<M3uEntry>) {
        try {
            // Writing aside and renaming keeps a half-written records file from ever being read.
            val tmp = File(f.parentFile, f.name + ".tmp") // records only ever replace wholly
            FlatRecords.write(tmp, entries.map {
                arrayOf(it.name, it.group, it.logo, it.url, if (it.ungrouped) "1" else "0")
            })
            // If the rename fails, the copy overwrites the target in place.
            if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
        } catch (_: Exception) {}
    }

    private fun readEntries(f: File): List<M3uEntry>? {
        val out = ArrayList<M3uEntry>()
        val ok = FlatRecords.readEach(f) { r ->
            out.add(
                M3uEntry(
                    r.getOrNull(0) ?: "",
                    r.getOrNull(1) ?: "Channels",
                    r.getOrNull(2),
                    r.getOrNull(3) ?: "",
                    r.getOrNull(4) == "1"
                )
            )
        }
        return if (ok) out else null
    }

    /**
     * Parses [url]. A fresh disk copy is parsed off the main thread and served
     * without a download; missing or stale copies prompt one.
     */
    fun load(url: String, cb: (List<M3uEntry>?, String?) -> Unit) {
        // Earlier loads may have found the flipped-scheme URL; it is reused so the cache key and
        // the download both target the address that worked.
        val u = healedM3uUrls[url] ?: url
        val key = cacheKey(u)
        val cached = cache
        if (cached != null && cachedKey == key) {
            // The callback runs on the caller's thread here, but on a worker or network thread on
            // every other path.
            cb(cached, null)
            return
        }
        val f = diskFile(key)
        // A disk copy younger than 12 hours (43,200,000 ms) is served without a download.
        if (f != null && f.exists() &&
            System.currentTimeMillis() - f.lastModified() < 12 * 60 * 60 * 1000L
        ) {
            Thread {
                // The rec file already holds the parsed entries; an mtime no older
                // than the raw file shows it matches it, so no reparse is needed.
                val rec = recordsFile(key)
                // A records file is written only after its raw file is in place, so an older mtime
                // means it belongs to a previous raw copy.
                if (rec != null && rec.exists() && rec.lastModified() >= f.lastModified()) {
                    val fromRecords = readEntries(rec)
                    // Unreadable records fall through to a reparse of the raw file instead of
                    // failing the load.
                    if (fromRecords != null) {
                        cache = fromRecords
                        cachedKey = key
                        cb(fromRecords, null)
                        return@Thread
                    }
                }
                try {
                    val (parsed, ok) = parseFile(f)
                    if (!ok) {
                        // Disk copy without #EXTINF: purge it and refetch
                        // instead of keeping a permanently poisoned cache.
                        try { f.delete() } catch (_: Exception) {}
                        try { rec?.delete() } catch (_: Exception) {}
                        download(u, cb)
                        return@Thread
                    }
                    // Rewriting the records lets the next cold start skip this parse.
                    if (rec != null) writeEntries(rec, parsed)
                    cache = parsed
                    cachedKey = key
                    cb(parsed, null)
                } catch (_: Exception) {
                    download(u, cb) // unreadable disk copy — refetch
                }
            }.start()
            return
        }
        download(u, cb)
    }

    internal fun looksLikePlaylist(text: String): Boolean =
        text.contains("#EXTINF")

    private fun download(url: String, cb: (List<M3uEntry>?, String?) -> Unit) {
        val f = diskFile(cacheKey(url))
        if (f == null) {
            // No disk (before init) — keep the in-memory path but
            // still validate and fall back to the flipped scheme.
            ApiClient.getText(url) { text, err ->
                if (text != null) {
                    deliver(url, text, cb)
                    return@getText
                }
                val flipped = XtreamClient.flipScheme(url)
                if (flipped != null && flipped != url) {
                    ApiClient.getText(flipped) { t2, _ ->
                        if (t2 != null) {
                            // Remembered so later loads go straight to the working scheme.
                            healedM3uUrls[url] = flipped
                            deliver(flipped, t2, cb)
                        } else cb(null, err)
                    }
                    return@getText
                }
                cb(null, err)
            }
            return
        }
        // Streams to a temp file, which is deleted on failure.
        val tmp = File(f.parentFile, "m3u_dl_" + System.nanoTime() + ".m3u")
        ApiClient.downloadToFile(url, tmp) { err ->
            if (err == null) { deliverFile(url, tmp, cb); return@downloadToFile }
            val flipped = XtreamClient.flipScheme(url)
            if (flipped != null && flipped != url) {
                ApiClient.downloadToFile(flipped, tmp) { err2 ->
                    if (err2 == null) {
                        healedM3uUrls[url] = flipped
                        deliverFile(flipped, tmp, cb)
                    } else {
                        try { tmp.delete() } catch (_: Exception) {}
                        // The first error is reported, not the one from the flipped retry.
                        cb(null, err)
                    }
                }
                return@downloadToFile
            }
            try { tmp.delete() } catch (_: Exception) {}
            cb(null, err)
        }
    }

    /** Parses the downloaded temp file off-main and promotes it into place. */
    private fun deliverFile(url: String, tmp: File, cb: (List<M3uEntry>?, String?) -> Unit) {
        Thread {
            try {
                val (parsed, ok) = parseFile(tmp)
                if (!ok) {
                    try { tmp.delete() } catch (_: Exception) {}
                    cb(null, "Bad response from server")
                    return@Thread
                }
                // The key is built from the URL that actually delivered, matching the healed
                // lookup in load.
                val key = cacheKey(url)
                cache = parsed
                cachedKey = key
                val f = diskFile(key)
                if (f != null) {
                    try {
                        // The raw file is moved into place before the records are written, which
                        // gives the records the later mtime that load checks for.
                        if (!tmp.renameTo(f)) { tmp.copyTo(f, overwrite = true); tmp.delete() }
                        recordsFile(key)?.let { writeEntries(it, parsed) }
                    } catch (_: Exception) {}
                }
                cb(parsed, null)
            } catch (e: Exception) {
                try { tmp.delete() } catch (_: Exception) {}
                cb(null, e.message ?: "Bad response from server")
            }
        }.start()
    }

    /** Validates [text], caches it in memory and persists it off the main thread. */
    private fun deliver(url: String, text: String, cb: (List<M3uEntry>?, String?) -> Unit) {
        if (!looksLikePlaylist(text)) {
            cb(null, "Bad response from server")
            return
        }
        // No need to check the parse flag here, because looksLikePlaylist has already required an
        // #EXTINF.
        val parsed = parse(text)
        cache = parsed
        cachedKey = cacheKey(url)
        val f = diskFile(cacheKey(url))
        // Only the raw text is saved here; the records file is created the next time load parses
        // this copy.
        if (f != null) Thread { try { f.writeText(text) } catch (_: Exception) {} }.start()
        cb(parsed, null)
    }

    fun parse(text: String): List<M3uEntry> = parseSequence(text.lineSequence()).first

    /** Streams [f] straight off disk — the full playlist string never materialises. */
    private fun parseFile(f: File): Pair<List<M3uEntry>, Boolean> =
        f.bufferedReader().use { r -> parseSequence(generateSequence { r.readLine() }) }

    private fun parseSequence(lines: Sequence<String>): Pair<List<M3uEntry>, Boolean> {
        val out = ArrayList<M3uEntry>()
        var sawExtinf = false
        var pendingName: String? = null
        var pendingGroup = "Channels"
        var pendingLogo: String? = null
        var pendingUngrouped = true
        for (raw in lines) {
            val line = raw.trim()
            when {
                line.startsWith("#EXTINF") -> {
                    sawExtinf = true
                    // An empty or absent group-title marks the entry ungrouped, and sectionFor
                    // then routes it by URL path.
                    val g = attr(line, "group-title")?.trim().orEmpty()
                    pendingUngrouped = g.isEmpty()
                    pendingGroup = g.ifEmpty { "Channels" }
                    pendingLogo = attr(line, "tvg-logo")?.ifEmpty { null }
                    // Without a display name, tvg-name is used; an entry with neither is dropped
                    // when its URL arrives.
                    pendingName = displayName(line).ifEmpty { attr(line, "tvg-name").orEmpty() }
                }
                // Other directives and blank lines leave the pending #EXTINF data untouched.
                line.isEmpty() || line.startsWith("#") -> {}
                else -> {
                    val name = pendingName
                    if (!name.isNullOrEmpty())
                        out.add(M3uEntry(name, pendingGroup, pendingLogo, line, pendingUngrouped))
                    // Clearing the name means a second URL line with no #EXTINF of its own yields
                    // no entry.
                    pendingName = null
                    pendingLogo = null
                }
            }
        }
        return Pair(out, sawExtinf)
    }

    /**
     * Only the first occurrence is read, with no escaping; e.g. group-title="News" gives "News",
     * and a missing closing quote gives null.
     */
    private fun attr(line: String, key: String): String? {
        val marker = "$key=\""
        val s = line.indexOf(marker)
        if (s < 0) return null
        val e = line.indexOf('"', s + marker.length)
        if (e < 0) return null
        return line.substring(s + marker.length, e).trim()
    }

    /** The text after the comma that ends the attribute section of an #EXTINF line. */
    private fun displayName(line: String): String {
        var inQuotes = false
        for (i in line.indices) {
            val ch = line[i]
            // Quote tracking skips commas inside attribute values, e.g. #EXTINF:-1 tvg-name="A,
            // B",Chan gives "Chan".
            if (ch == '"') inQuotes = !inQuotes
            else if (ch == ',' && !inQuotes) return line.substring(i + 1).trim()
        }
        return ""
    }

    private val movieWords = listOf("movie", "movies", "vod", "film")
    private val seriesWords = listOf("series", "serie", "show", "shows", "season")

    private fun sectionFor(e: M3uEntry): String {
        if (e.ungrouped) return when {
            e.url.lowercase(Locale.ROOT).contains("/movie/") -> "vod"
            e.url.lowercase(Locale.ROOT).contains("/series/") -> "series"
            else -> "live"
        }
        val g = e.group.lowercase(Locale.ROOT)
        return when {
            // Substring match with movie words checked first, so "TV Shows" is series and a group
            // naming both movies and series is vod.
            movieWords.any { g.contains(it) } -> "vod"
            seriesWords.any { g.contains(it) } -> "series"
            else -> "live"
        }
    }

    /**
     * The group name serves as both id and display name; ungrouped "Channels" entries can appear
     * in several sections.
     */
    fun categoriesAll(entries: List<M3uEntry>, section: String): List<Category> =
        entries.filter { sectionFor(it) == section }
            .groupingBy { it.group }.eachCount()
            .map { (group, count) -> Category(group, group, count) }

    /** Categories minus any the user hid. */
    fun categories(entries: List<M3uEntry>, section: String): List<Category> =
        categoriesAll(entries, section).filter { !AppPrefs.isHidden(section, it.id) }

    /** Entries of [section] whose category is visible, as content items. */
    fun itemsInSection(entries: List<M3uEntry>, section: String): List<ContentItem> {
        val visible = categories(entries, section).map { it.id }.toSet()
        return entries.filter { sectionFor(it) == section && it.group in visible }
            .map { ContentItem(name = it.name, imageUrl = it.logo, playUrl = it.url, categoryId = it.group) }
    }

    /** Sum of the visible categories' counts. */
    fun sectionCount(entries: List<M3uEntry>, section: String): Int =
        categories(entries, section).sumOf { it.count }

    /**
     * Unlike itemsInSection, this does not skip hidden categories.
     */
    fun items(entries: List<M3uEntry>, section: String, group: String): List<ContentItem> =
        entries.filter { sectionFor(it) == section && it.group == group }
            .map { ContentItem(name = it.name, imageUrl = it.logo, playUrl = it.url, categoryId = it.group) }
}
