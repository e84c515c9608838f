/*
 * Builds an Xtream playlist from a get.php M3U URL's scheme, host, port and login query values, or
 * returns null when any of them is missing.
 */
package com.galvonia.app

import android.net.Uri

/**
 * Derives an Xtream login from a get.php?...username=&password= M3U URL.
 */
object XtreamLink {

    fun fromM3uUrl(url: String): Playlist.Xtream? {
        val uri = try {
            Uri.parse(url)
        } catch (e: Exception) {
            return null
        }
        if (uri.path?.endsWith("get.php") != true) return null
        val username = uri.getQueryParameter("username")?.trim().orEmpty()
        val password = uri.getQueryParameter("password").orEmpty()
        if (username.isEmpty() || password.isEmpty()) return null
        val scheme = uri.scheme ?: "http"
        val host = uri.host ?: return null
        val port = if (uri.port > 0) ":${uri.port}" else ""
        val base = "$scheme://$host$port"
        return Playlist.Xtream(base, username, password, url)
    }
}
