/*
 * Persists the activated session (playlist credentials, expiry, customer name, contact and
 * playlist version) in a private SharedPreferences file and reads it back. save writes a
 * CheckResult, but first compares the incoming playlist with the stored one and clears the Xtream
 * and M3U caches when its identity differs. playlist rebuilds a typed Playlist from the stored
 * type tag, and isActivated counts the session as live only when that playlist exists and the
 * stored expiry parses to a future instant.
 */
package com.galvonia.app

import android.content.Context
import java.text.SimpleDateFormat
import java.util.Locale

object SessionStore {
    private const val PREFS = "session"
    private const val K_TYPE = "pl_type"
    private const val K_URL = "pl_url"               // M3U
    private const val K_HOST = "pl_host"
    private const val K_USER = "pl_user"
    private const val K_PASS = "pl_pass"
    private const val K_FALLBACK = "pl_fallback_url"
    private const val K_NAME = "customer_name"
    private const val K_EXPIRY = "expires_at"
    private const val K_WHATSAPP = "whatsapp"
    private const val K_PLVER = "playlist_version"

    fun save(context: Context, result: CheckResult) {
        // Invalidate the per-playlist caches if the playlist identity changed.
        val old = playlist(context)
        // The incoming M3U URL goes through the same XtreamLink conversion that playlist() applies
        // when reading, so both sides of the comparison are in the same form.
        val newPlaylist = result.playlist?.let {
            if (it is Playlist.M3u) XtreamLink.fromM3uUrl(it.url) ?: it else it
        }
        val identityChanged = when {
            // Exactly one null side means the identity changed, while both null means it did not;
            // for example, old null and new M3u gives true != false, which is true. Mixed M3u and
            // Xtream types also count as changed.
            old == null || newPlaylist == null -> (old == null) != (newPlaylist == null)
            old is Playlist.M3u && newPlaylist is Playlist.M3u -> old.url != newPlaylist.url
            old is Playlist.Xtream && newPlaylist is Playlist.Xtream ->
                old.host != newPlaylist.host || old.username != newPlaylist.username ||
                    old.password != newPlaylist.password
            else -> true
        }
        if (identityChanged) {
            XtreamCache.clearAll()
            M3uStore.clearCache()
        }

        val e = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
        when (val pl = result.playlist) {
            is Playlist.M3u -> {
                e.putString(K_TYPE, "m3u")
                e.putString(K_URL, pl.url)
                // An M3U playlist has no fallback, so any fallback left from an earlier Xtream
                // playlist is dropped.
                e.remove(K_FALLBACK)
            }
            is Playlist.Xtream -> {
                e.putString(K_TYPE, "xtream")
                e.putString(K_HOST, pl.host)
                e.putString(K_USER, pl.username)
                e.putString(K_PASS, pl.password)
                if (!pl.m3uFallbackUrl.isNullOrEmpty()) e.putString(K_FALLBACK, pl.m3uFallbackUrl)
                else e.remove(K_FALLBACK)
            }
            // Removing only the type tag is enough to make playlist() return null and isActivated
            // false.
            null -> e.remove(K_TYPE)
        }
        e.putString(K_EXPIRY, result.expiresAt)
        e.putInt(K_PLVER, result.playlistVersion)
        // A null or empty name or contact keeps the previously stored value instead of erasing it.
        if (!result.customerName.isNullOrEmpty()) e.putString(K_NAME, result.customerName)
        if (!result.whatsapp.isNullOrEmpty()) e.putString(K_WHATSAPP, result.whatsapp)
        e.apply()
    }

    /**
     * This wipes every key, including playlist_version, so playlistVersion returns 0 afterwards.
     */
    fun clear(context: Context) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().clear().apply()
    }

    /** Last saved playlist_version, or 0. */
    fun playlistVersion(context: Context): Int =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(K_PLVER, 0)

    fun isActivated(context: Context): Boolean {
        if (playlist(context) == null) return false
        val raw = expiresAt(context) ?: return false
        return try {
            // No time zone is set, so the expiry is read in the device's default zone. A missing,
            // unparseable or past expiry all yield false.
            val fmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val exp = fmt.parse(raw) ?: return false
            exp.time > System.currentTimeMillis()
        } catch (e: Exception) {
            false
        }
    }

    fun playlist(context: Context): Playlist? {
        val p = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        return when (p.getString(K_TYPE, null)) {
            "xtream" -> {
                val host = p.getString(K_HOST, null) ?: return null
                // An empty host counts as no playlist, while a missing username or password
                // becomes an empty string.
                if (host.isEmpty()) return null
                Playlist.Xtream(
                    host = host,
                    username = p.getString(K_USER, "") ?: "",
                    password = p.getString(K_PASS, "") ?: "",
                    m3uFallbackUrl = p.getString(K_FALLBACK, null)?.takeIf { it.isNotEmpty() }
                )
            }
            "m3u" -> {
                val url = p.getString(K_URL, null)?.takeIf { it.isNotEmpty() } ?: return null
                // Use an Xtream playlist when XtreamLink recognizes the URL.
                XtreamLink.fromM3uUrl(url) ?: Playlist.M3u(url)
            }
            else -> null
        }
    }

    // customerName returns the saved account name, or null when missing or empty.
    fun customerName(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_NAME, null)?.takeIf { it.isNotEmpty() }

    fun expiresAt(context: Context): String? =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(K_EXPIRY, null)

    /**
     * When no non-empty contact is stored, a built-in default link is returned.
     */
    fun whatsapp(context: Context): String =
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(K_WHATSAPP, null)?.takeIf { it.isNotEmpty() }
            ?: "https://wa.me/15550100000"

    /**
     * Reformats the stored expiry for display, so "2030-01-05 10:00:00" becomes "Saturday 05, Jan
     * 2030". Null or empty input gives "-", and unparseable input is returned unchanged.
     */
    fun formatExpiry(raw: String?): String {
        if (raw.isNullOrEmpty()) return "-"
        return try {
            val inFmt = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US)
            val outFmt = SimpleDateFormat("EEEE dd, MMM yyyy", Locale.ENGLISH)
            val date = inFmt.parse(raw)
            date?.let { outFmt.format(it) } ?: raw
        } catch (e: Exception) {
            raw
        }
    }
}
