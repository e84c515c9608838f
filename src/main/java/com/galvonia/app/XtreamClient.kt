package com.galvonia.app

import android.net.Uri
import android.util.Base64
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import java.io.BufferedReader
import java.io.File
import java.io.FileInputStream
import java.io.InputStreamReader
import java.io.Reader

/**
 * Small Xtream Codes API client. Endpoints use the standard player_api.php form:
 *   {host}/player_api.php?username=..&password=..&action=get_live_categories
 * A server may answer on a different scheme (http/https) than the one given, so when a
 * request fails on the scheme in use, it is retried with the other scheme and that scheme
 * is kept for later calls.
 */
class XtreamClient(givenHost: String, private val username: String, private val password: String) {

    private var host: String = healedHostFor(givenHost)
    private val givenHost: String = givenHost

    private fun apiUrl(action: String, extra: Map<String, String> = emptyMap()): String {
        // Built off `host` so any scheme healing done earlier is reused.
        val sb = StringBuilder(host)
            .append("/player_api.php?username=").append(Uri.encode(username))
            .append("&password=").append(Uri.encode(password))
            .append("&action=").append(action)
        for ((k, v) in extra) sb.append("&").append(k).append("=").append(Uri.encode(v))
        return sb.toString()
    }

    /**
     * Generic "fetch a JSON array, map each object" pipeline shared by the list endpoints
     * (categories, streams, series).
     *
     * Cache-first: if a fresh cache file exists for this exact URL, it is read off the main
     * thread WITHOUT any network call. Otherwise it downloads to a temp file, parses it by
     * streaming the array, persists a flat-record cache file, and falls back to a stale cached
     * copy when the network fails.
     */
    private fun <T> fetchList(
        url: String,
        fromJson: (JSONObject) -> T?,
        toRecord: (T) -> Array<String?>,
        fromRecord: (Array<String?>) -> T?,
        cb: (List<T>?, String?) -> Unit
    ) {
        val key = XtreamCache.keyFor(url)

        // Offline-first: parse the fresh cache off the main thread, no network.
        XtreamCache.freshFile(key)?.let { src ->
            Thread {
                val items = readRecords(src, fromRecord)
                if (items != null) cb(items, null)
                else { XtreamCache.delete(key); fetchListNetwork(url, key, fromJson, toRecord, fromRecord, cb) }
            }.start()
            return
        }
        fetchListNetwork(url, key, fromJson, toRecord, fromRecord, cb)
    }

    /** Stale cached copy when present, else [err]. */
    private fun <T> staleOrFail(
        key: String,
        fromRecord: (Array<String?>) -> T?,
        cb: (List<T>?, String?) -> Unit,
        err: String
    ) {
        val items = XtreamCache.staleFile(key)?.let { readRecords(it, fromRecord) }
        if (items != null) cb(items, null) else cb(null, err)
    }

    @Suppress("TooGenericExceptionCaught")
    private fun <T> fetchListNetwork(
        url: String,
        key: String,
        fromJson: (JSONObject) -> T?,
        toRecord: (T) -> Array<String?>,
        fromRecord: (Array<String?>) -> T?,
        cb: (List<T>?, String?) -> Unit
    ) {
        val tmp = XtreamCache.targetFile("$key|dl|${System.nanoTime()}")
        if (tmp == null) { staleOrFail(key, fromRecord, cb, "Network error"); return }
        downloadHealed(url, tmp) { err, workingUrl ->
            if (err != null) {
                try { tmp.delete() } catch (_: Exception) {}
                staleOrFail(key, fromRecord, cb, err); return@downloadHealed
            }
            Thread {
                if (!startsLikeJsonArray(tmp)) {
                    try { tmp.delete() } catch (_: Exception) {}
                    staleOrFail(key, fromRecord, cb, "Bad response from server"); return@Thread
                }
                try {
                    val items = parseJsonArrayFile(tmp, fromJson)
                    // Persist the parsed list to the flat-record cache (keyed off the scheme that
                    // actually served it).
                    val target = XtreamCache.targetFile(XtreamCache.keyFor(workingUrl))
                    if (target != null) {
                        try {
                            val records = items.map(toRecord)
                            val recTmp = File(target.parentFile, target.name + ".tmp")
                            FlatRecords.write(recTmp, records)
                            if (!recTmp.renameTo(target)) {
                                recTmp.copyTo(target, overwrite = true)
                                recTmp.delete()
                            }
                        } catch (_: Exception) {}
                    }
                    try { tmp.delete() } catch (_: Exception) {}
                    cb(items, null)
                } catch (ex: Exception) {
                    try { tmp.delete() } catch (_: Exception) {}
                    cb(null, ex.message ?: "Parse error")
                }
            }.start()
        }
    }

    /**
     * Read all records from a flat cache file, calling [fromRecord] on each.
     * Returns null when [FlatRecords.readEach] fails.
     */
    private fun <T> readRecords(file: File, fromRecord: (Array<String?>) -> T?): List<T>? {
        val out = ArrayList<T>()
        val ok = FlatRecords.readEach(file) { rec -> fromRecord(rec)?.let { out.add(it) } }
        return if (ok) out else null
    }

    /** True when the file's first non-whitespace char is '[' (a JSON array). */
    private fun startsLikeJsonArray(file: File): Boolean = try {
        FileInputStream(file).use { ins ->
            val buf = ByteArray(256)
            val n = ins.read(buf)
            if (n <= 0) return@use false
            val firstMeaningful = buf.take(n).map { it.toInt().toChar() }
                .firstOrNull { it != ' ' && it != '\t' && it != '\r' && it != '\n' }
            firstMeaningful == '['
        }
    } catch (_: Exception) { false }

    /**
     * Stream-parse a top-level JSON array of objects from [file], mapping each object via
     * [fromJson]. Only one element is held as text at a time.
     */
    private fun <T> parseJsonArrayFile(file: File, fromJson: (JSONObject) -> T?): List<T> {
        val out = ArrayList<T>()
        BufferedReader(
            InputStreamReader(FileInputStream(file), Charsets.UTF_8)
        ).use { br ->
            val scanner = JsonArrayScanner(br)
            if (!scanner.expectArrayOpen()) throw JSONException("Response is not a JSON array")
            while (true) {
                val elem = scanner.nextElementText() ?: break // null => end ']'
                if (elem.startsWith("{")) {
                    fromJson(JSONObject(elem))?.let { out.add(it) }
                }
            }
        }
        return out
    }

    /** Minimal streaming reader that yields the raw text of each element of a top-level JSON array. */
    private class JsonArrayScanner(private val reader: Reader) {
        private var pushback = NO_PUSHBACK

        private fun read(): Int {
            if (pushback != NO_PUSHBACK) {
                val c = pushback
                pushback = NO_PUSHBACK
                return c
            }
            return reader.read()
        }

        private fun unread(c: Int) {
            pushback = c
        }

        private fun nextNonWs(): Int {
            while (true) {
                val c = read()
                if (c == -1 || c.toChar() !in " \t\r\n") return c
            }
        }

        /** Consume the array's opening '['. Returns false if the input isn't an array. */
        fun expectArrayOpen(): Boolean = nextNonWs() == '['.code

        /**
         * Read the next element's raw text, or null when the array's closing ']' is reached.
         * Skips the ',' between elements. Throws [JSONException] when the input ends before the
         * array's final ']'. Numbers/literals end at whitespace, ',' or ']'; a ',' or ']' is left
         * unconsumed so the next call sees it.
         */
        fun nextElementText(): String? {
            val c = nextNonWs()
            when {
                c == -1 -> throw JSONException("Unterminated JSON array")
                c == ']'.code -> return null
                c == ','.code -> return nextElementText() // separator; keep reading the next element
            }
            return readValueText(c)
        }

        private fun readValueText(first: Int): String {
            val sb = StringBuilder()
            when (first) {
                '"'.code -> {
                    var esc = false
                    sb.append('"')
                    while (true) {
                        val c = read()
                        if (c == -1) throw JSONException("Unterminated JSON string")
                        sb.append(c.toChar())
                        when {
                            esc -> esc = false
                            c == '\\'.code -> esc = true
                            c == '"'.code -> return sb.toString()
                        }
                    }
                }
                '{'.code, '['.code -> {
                    var depth = 0
                    var inStr = false
                    var esc = false
                    var c = first
                    while (true) {
                        sb.append(c.toChar())
                        when {
                            esc -> esc = false
                            inStr && c == '\\'.code -> esc = true
                            c == '"'.code -> inStr = !inStr
                            !inStr && (c == '{'.code || c == '['.code) -> depth++
                            !inStr && (c == '}'.code || c == ']'.code) -> {
                                if (--depth == 0) return sb.toString()
                            }
                        }
                        c = read()
                        if (c == -1) throw JSONException("Unterminated JSON value")
                    }
                }
                else -> {
                    var c = first
                    while (true) {
                        val ch = c.toChar()
                        if (ch == ' ' || ch == '\t' || ch == '\r' || ch == '\n' || ch == ',' || ch == ']') {
                            if (ch == ',' || ch == ']') unread(c)
                            return sb.toString()
                        }
                        sb.append(ch)
                        c = read()
                        if (c == -1) throw JSONException("Unterminated JSON value")
                    }
                }
            }
        }

        private companion object {
            const val NO_PUSHBACK = -2
        }
    }

    /** The host [url] was built with: another request may have healed [host] since. */
    private fun hostOf(url: String): String =
        if (url.startsWith(host)) host else flipScheme(host) ?: host

    /**
     * Download [url] to [dest], retrying with the other scheme (http<->https) when the
     * current one fails. A scheme that works is remembered for later calls.
     */
    private fun downloadHealed(url: String, dest: File, cb: (String?, String) -> Unit) {
        ApiClient.downloadToFile(url, dest) { err ->
            if (err == null) { cb(null, url); return@downloadToFile }
            val used = hostOf(url)
            val flipped = flipScheme(used)
            if (flipped != null && flipped != used) {
                val altUrl = url.replaceFirst(used, flipped)
                ApiClient.downloadToFile(altUrl, dest) { err2 ->
                    if (err2 == null) {
                        host = flipped
                        rememberHealed(givenHost, flipped)
                        cb(null, altUrl)
                    } else {
                        cb(err, url)
                    }
                }
            } else {
                cb(err, url)
            }
        }
    }

    /** Variant of [downloadHealed] that returns the response body as text. */
    private fun getTextHealed(url: String, cb: (String?, String?, String) -> Unit) {
        ApiClient.getText(url) { body, err ->
            if (body != null) { cb(body, null, url); return@getText }
            val used = hostOf(url)
            val flipped = flipScheme(used)
            if (flipped != null && flipped != used) {
                val altUrl = url.replaceFirst(used, flipped)
                ApiClient.getText(altUrl) { body2, _ ->
                    if (body2 != null) {
                        host = flipped
                        rememberHealed(givenHost, flipped)
                        cb(body2, null, altUrl)
                    } else {
                        cb(null, err, url)
                    }
                }
            } else {
                cb(null, err, url)
            }
        }
    }

    // ---- Categories ----

    fun liveCategories(cb: (List<Category>?, String?) -> Unit) = fetchCategories("get_live_categories", cb)
    fun vodCategories(cb: (List<Category>?, String?) -> Unit) = fetchCategories("get_vod_categories", cb)
    fun seriesCategories(cb: (List<Category>?, String?) -> Unit) = fetchCategories("get_series_categories", cb)

    private fun fetchCategories(action: String, cb: (List<Category>?, String?) -> Unit) {
        fetchList(
            apiUrl(action),
            fromJson = { o ->
                val name = o.optString("category_name").trim()
                if (name.isEmpty()) null else Category(o.optString("category_id"), name)
            },
            toRecord = { c -> arrayOf(c.id, c.name) },
            fromRecord = { r -> Category(r.getOrNull(0).orEmpty(), r.getOrNull(1).orEmpty()) },
            cb = cb
        )
    }

    /** Live channels → streams. categoryId empty = all channels. */
    fun liveStreams(categoryId: String, cb: (List<ContentItem>?, String?) -> Unit) =
        fetchStreams("get_live_streams", categoryId, cb, { o ->
            val name = o.optString("name").trim()
            val id = o.optString("stream_id")
            if (name.isEmpty()) null else ContentItem(
                name, o.optString("stream_icon").ifEmpty { null },
                "$host/$username/$password/$id",
                streamId = id.ifEmpty { null },
                added = o.optString("added").toLongOrNull() ?: 0L,
                categoryId = o.optString("category_id").ifEmpty { null }
            )
        }, { i -> arrayOf(i.name, i.imageUrl, i.streamId, i.added.toString(), i.categoryId) },
        { r -> ContentItem(
            r.getOrNull(0).orEmpty(), r.getOrNull(1),
            "$host/$username/$password/${r.getOrNull(2).orEmpty()}",
            streamId = r.getOrNull(2)?.ifEmpty { null },
            added = r.getOrNull(3)?.toLongOrNull() ?: 0L,
            categoryId = r.getOrNull(4)
        ) })

    /** Movies → VOD items. categoryId empty = all movies (still one network request). */
    fun vodStreams(categoryId: String, cb: (List<ContentItem>?, String?) -> Unit) =
        fetchStreams("get_vod_streams", categoryId, cb, { o ->
            val name = o.optString("name").trim()
            val id = o.optString("stream_id")
            val ext = o.optString("container_extension").ifEmpty { "mp4" }
            if (name.isEmpty()) null else ContentItem(
                name, o.optString("stream_icon").ifEmpty { null },
                "$host/movie/$username/$password/$id.$ext",
                streamId = id.ifEmpty { null },
                added = o.optString("added").toLongOrNull() ?: 0L,
                rating = o.optString("rating").trim().ifEmpty { null },
                categoryId = o.optString("category_id").ifEmpty { null }
            )
        }, { i ->
            arrayOf(i.name, i.imageUrl, i.streamId, i.playUrl?.substringAfterLast("/").orEmpty(),
                i.added.toString(), i.rating, i.categoryId)
        }, { r -> ContentItem(
            r.getOrNull(0).orEmpty(), r.getOrNull(1),
            "$host/movie/$username/$password/${r.getOrNull(3).orEmpty()}",
            streamId = r.getOrNull(2),
            added = r.getOrNull(4)?.toLongOrNull() ?: 0L,
            rating = r.getOrNull(5),
            categoryId = r.getOrNull(6)
        ) })

    /**
     * TV series shows → ContentItems whose [ContentItem.seriesId] is the series_id (used to
     * fetch episodes). categoryId empty = all series.
     */
    fun seriesList(categoryId: String, cb: (List<ContentItem>?, String?) -> Unit) =
        fetchStreams("get_series", categoryId, cb, { o ->
            val name = o.optString("name").trim()
            val sid = o.optString("series_id")
            if (name.isEmpty()) null else ContentItem(
                name, o.optString("cover").ifEmpty { null },
                seriesId = sid,
                streamId = sid.ifEmpty { null },
                added = o.optString("last_modified").toLongOrNull()
                    ?: o.optString("added").toLongOrNull() ?: 0L,
                rating = o.optString("rating").trim().ifEmpty { null },
                categoryId = o.optString("category_id").ifEmpty { null }
            )
        }, { i -> arrayOf(i.name, i.imageUrl, i.seriesId, i.added.toString(), i.rating, i.categoryId) },
        { r ->
            val sid = r.getOrNull(2).orEmpty()
            ContentItem(r.getOrNull(0).orEmpty(), r.getOrNull(1), seriesId = sid,
                streamId = sid.ifEmpty { null }, added = r.getOrNull(3)?.toLongOrNull() ?: 0L,
                rating = r.getOrNull(4), categoryId = r.getOrNull(5))
        })

    private fun fetchStreams(
        action: String, categoryId: String,
        cb: (List<ContentItem>?, String?) -> Unit,
        fromJson: (JSONObject) -> ContentItem?,
        toRecord: (ContentItem) -> Array<String?>,
        fromRecord: (Array<String?>) -> ContentItem?
    ) {
        // Omit the param entirely for "all".
        val params = if (categoryId.isEmpty()) emptyMap() else mapOf("category_id" to categoryId)
        // Stream the body to a file and parse from disk rather than holding the whole JSON
        // array in memory.
        fetchList(apiUrl(action, params), fromJson, toRecord, fromRecord, cb)
    }

    /** Flattened episode items (used when a series is opened as a plain list). */
    fun episodes(seriesId: String, cb: (List<ContentItem>?, String?) -> Unit) {
        seriesDetail(seriesId) { detail, err ->
            if (detail == null) { cb(null, err); return@seriesDetail }
            val flat = ArrayList<ContentItem>()
            for (season in detail.seasons) for (ep in season.episodes) flat.add(
                ContentItem("S${season.number} — ${ep.title}", playUrl = ep.playUrl, streamId = ep.id)
            )
            cb(flat, null)
        }
    }

    /** Movie details from get_vod_info; blank fields become null. */
    fun vodInfo(streamId: String, cb: (VodInfo?, String?) -> Unit) {
        getTextHealed(apiUrl("get_vod_info", mapOf("vod_id" to streamId))) { body, err, _ ->
            if (body == null) { cb(null, err); return@getTextHealed }
            try {
                val info = JSONObject(body).optJSONObject("info") ?: JSONObject()
                var duration = info.optString("duration").trim()
                if (duration.isEmpty()) {
                    // Some feeds give only the raw seconds; render it as h:mm:ss.
                    duration = formatDurationSecs(info.optString("duration_secs")) ?: ""
                }
                cb(
                    VodInfo(
                        name = info.optString("name").trim().ifEmpty { null },
                        imageUrl = info.optString("movie_image").ifEmpty { info.optString("cover_big") }
                            .ifEmpty { null },
                        rating = info.optString("rating").trim().ifEmpty { null },
                        duration = duration.ifEmpty { null },
                        genre = info.optString("genre").trim().ifEmpty { null },
                        director = info.optString("director").trim().ifEmpty { null },
                        cast = info.optString("cast").ifEmpty { info.optString("actors") }
                            .trim().ifEmpty { null },
                        plot = info.optString("plot").ifEmpty { info.optString("description") }
                            .trim().ifEmpty { null },
                        releaseDate = info.optString("release_date").ifEmpty { info.optString("releasedate") }
                            .trim().ifEmpty { null }
                    ),
                    null
                )
            } catch (ex: Exception) {
                cb(null, ex.message ?: "Parse error")
            }
        }
    }

    /**
     * Full series detail grouped into seasons with playable episodes. Parsing is
     * defensive: series JSON varies a lot between providers (different key names,
     * numbers as strings), so we never index blindly.
     */
    fun seriesDetail(seriesId: String, cb: (SeriesDetail?, String?) -> Unit) {
        getTextHealed(apiUrl("get_series_info", mapOf("series_id" to seriesId))) { body, err, _ ->
            if (body == null) { cb(null, err); return@getTextHealed }
            try {
                val root = JSONObject(body)
                val info = root.optJSONObject("info") ?: JSONObject()
                val seasons = ArrayList<Season>()
                val epsObj = root.optJSONObject("episodes")
                if (epsObj != null) {
                    val keys = ArrayList<String>()
                    val it = epsObj.keys()
                    while (it.hasNext()) keys.add(it.next())
                    // Numeric season keys sort numerically ("10" after "9"); anything
                    // non-numeric (specials, blank) sinks to the end.
                    keys.sortBy { it.toIntOrNull() ?: Int.MAX_VALUE }
                    for (k in keys) {
                        val arr = epsObj.optJSONArray(k) ?: continue
                        val eps = ArrayList<Episode>()
                        for (i in 0 until arr.length()) {
                            val e = arr.optJSONObject(i) ?: continue
                            val eid = e.optString("id")
                            if (eid.isEmpty()) continue // unplayable without an id
                            val ext = e.optString("container_extension").ifEmpty { "mp4" }
                            val num = e.optString("episode_num").toIntOrNull() ?: (i + 1)
                            val title = e.optString("title").trim().ifEmpty { "Episode $num" }
                            val sub = e.optJSONObject("info")
                            val dur = sub?.optString("duration")?.trim()?.ifEmpty { null }
                                ?: formatDurationSecs(sub?.optString("duration_secs"))
                            eps.add(
                                Episode(eid, num, title, dur, "$host/series/$username/$password/$eid.$ext")
                            )
                        }
                        eps.sortBy { it.number }
                        if (eps.isNotEmpty()) seasons.add(Season(k.toIntOrNull() ?: 0, eps))
                    }
                }
                cb(
                    SeriesDetail(
                        name = info.optString("name").trim(),
                        imageUrl = info.optString("cover").ifEmpty { null },
                        rating = info.optString("rating").trim().ifEmpty { null },
                        genre = info.optString("genre").trim().ifEmpty { null },
                        director = info.optString("director").trim().ifEmpty { null },
                        cast = info.optString("cast").ifEmpty { info.optString("actors") }
                            .trim().ifEmpty { null },
                        plot = info.optString("plot").ifEmpty { info.optString("description") }
                            .trim().ifEmpty { null },
                        seasons = seasons
                    ),
                    null
                )
            } catch (ex: Exception) {
                cb(null, ex.message ?: "Parse error")
            }
        }
    }

    /**
     * Short EPG for one live channel, decoded and sorted. Best-effort: any error or
     * a server that doesn't support it yields an empty list and the caller simply
     * shows no guide. Titles come back base64-encoded.
     */
    fun shortEpg(streamId: String, cb: (List<EpgEntry>) -> Unit) {
        getTextHealed(apiUrl("get_simple_data_table", mapOf("stream_id" to streamId))) { body, _, _ ->
            if (body == null) { cb(emptyList()); return@getTextHealed }
            try {
                val arr = JSONObject(body).optJSONArray("epg_listings") ?: JSONArray()
                val out = ArrayList<EpgEntry>(arr.length())
                for (i in 0 until arr.length()) {
                    val e = arr.optJSONObject(i) ?: continue
                    val title = decodeB64(e.optString("title"))
                    val start = e.optLong("start_timestamp", 0L)
                    val stop = e.optLong("stop_timestamp", 0L)
                    if (title.isNotEmpty() && start > 0L && stop > start) {
                        out.add(EpgEntry(title, start, stop))
                    }
                }
                out.sortBy { it.start }
                cb(out)
            } catch (ex: Exception) {
                cb(emptyList())
            }
        }
    }

    private fun decodeB64(s: String): String = try {
        String(Base64.decode(s, Base64.DEFAULT), Charsets.UTF_8).trim()
    } catch (ex: Exception) {
        // Not valid base64: fall back to the raw text.
        s.trim()
    }

    /** Render a raw seconds string as h:mm:ss / m:ss, or null if unparseable or not positive. */
    private fun formatDurationSecs(raw: String?): String? {
        val secs = raw?.trim()?.toLongOrNull() ?: return null
        if (secs <= 0) return null
        val h = secs / 3600
        val m = (secs % 3600) / 60
        val s = secs % 60
        return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%d:%02d".format(m, s)
    }

    companion object {
        // Process-wide record of servers already healed, keyed by the host string the user
        // entered, so later requests start on the scheme that actually responds.
        private val healedHosts = HashMap<String, String>()

        fun healedHostFor(given: String): String = synchronized(healedHosts) {
            healedHosts[given] ?: given
        }

        private fun rememberHealed(given: String, working: String) = synchronized(healedHosts) {
            healedHosts[given] = working
        }

        fun flipScheme(url: String): String? = when {
            url.startsWith("https://") -> "http://" + url.removePrefix("https://")
            url.startsWith("http://") -> "https://" + url.removePrefix("http://")
            else -> null
        }

        /** Whether [text], ignoring leading whitespace, begins like a JSON array or object. */
        fun isCacheableJson(text: String): Boolean {
            val t = text.trimStart()
            return t.startsWith("[") || t.startsWith("{")
        }
    }
}
