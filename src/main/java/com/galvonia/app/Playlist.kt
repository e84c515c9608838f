package com.galvonia.app

/**
 * A connected content source: either a raw M3U/M3U8 playlist URL, or an
 * Xtream Codes account (host + username + password).
 */
sealed class Playlist {

    /** Raw playlist URL (M3U / M3U8). */
    data class M3u(val url: String) : Playlist()

    /** Xtream Codes portal with an optional M3U fallback URL. */
    data class Xtream(
        val host: String,
        val username: String,
        val password: String,
        val m3uFallbackUrl: String? = null
    ) : Playlist()
}
