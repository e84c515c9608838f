package com.galvonia.app

/**
 * Builds loading variants for a stream URL, most-likely-to-work first.
 *
 * Given the entered stream URL, it yields both the MPEG-TS and HLS forms so
 * the player can fall through them.
 */
object StreamVariants {

    /** One variant: stream URL plus optional MIME override. */
    data class Variant(val url: String, val mimeType: String?)

    fun variantsFor(url: String): List<Variant> {
        val out = mutableListOf<Variant>()
        out.add(Variant(url, null))   // 1) exactly what the user entered
        val path = url.substringBefore('?')
        val query = url.removePrefix(path)
        // extension of the last path segment only, so dots in the host are ignored
        val ext = path.substringAfterLast('/').substringAfterLast('.', "").lowercase()
        /**
         * The extension is empty when the last segment has no dot, and such URLs are treated as
         * live.
         */
        val liveLike = path.contains("/live/") || ext == "ts" || ext == "m3u8" || ext.isEmpty()
        if (liveLike) {
            // the same URL with an HLS MIME hint
            addVariant(out, url, "application/x-mpegURL")
            when (ext) {
                "" -> {
                    // extensionless: try raw TS then HLS manifest
                    if (query.isEmpty()) {
                        // Only without a query, because appending ".ts" to a URL with one would
                        // put it after the query string.
                        addVariant(out, "$url.ts", "video/mp2t")
                        addVariant(out, "$url.m3u8", "application/x-mpegURL")
                    }
                }
                "ts" -> addVariant(out, path.removeSuffix(".ts") + ".m3u8" + query,
                    "application/x-mpegURL")
                "m3u8" -> addVariant(out, path.removeSuffix(".m3u8") + ".ts" + query,
                    "video/mp2t")
            }
            // host/<user>/<pass>/<id>[.ext] -> /live/<user>/<pass>/<id>.ext
            val canon = canonicalLiveForms(path)
            // The canonical forms are added after the extension swaps, so they are tried last.
            if (canon != null) {
                addVariant(out, canon.first + query, "video/mp2t")
                addVariant(out, canon.second + query, "application/x-mpegURL")
            }
        }
        return out
    }

    private fun addVariant(out: MutableList<Variant>, u: String, mime: String) {
        // Duplicates are matched on URL and MIME together, so the user's entry with a null MIME
        // always stays first.
        if (out.none { it.url == u && it.mimeType == mime }) out.add(Variant(u, mime))
    }

    /**
     * host[:port]/<user>/<pass>/<id>[.ext]  ->  host[:port]/live/<user>/<pass>/<id>.{ts,m3u8}
     * Returns (tsUrl, m3u8Url) or null when the path is not that shape.
     */
    private fun canonicalLiveForms(path: String): Pair<String, String>? {
        val schemeSep = path.indexOf("://")
        if (schemeSep < 0) return null
        val afterScheme = path.substring(schemeSep + 3)
        val originEnd = afterScheme.indexOf('/')
        if (originEnd < 0) return null
        val origin = path.substring(0, schemeSep + 3) + afterScheme.substring(0, originEnd)
        val segs = afterScheme.substring(originEnd + 1).split('/')
        if (segs.size != 3) return null
        val (u, pw, idRaw) = segs
        if (u.isEmpty() || pw.isEmpty()) return null
        if (u == "live" || u == "movie" || u == "series") return null   // already canonical
        // With dot > 0, an id starting with '.' keeps its dot and then fails the digit check.
        val dot = idRaw.lastIndexOf('.')
        val id = if (dot > 0) idRaw.substring(0, dot) else idRaw
        // Only all-digit ids are rewritten.
        if (id.isEmpty() || !id.all { it.isDigit() }) return null
        val base = "$origin/live/$u/$pw/$id"
        return Pair("$base.ts", "$base.m3u8")
    }
}
