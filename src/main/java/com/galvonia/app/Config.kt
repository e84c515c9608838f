package com.galvonia.app

import android.net.Uri

object Config {
    // Settings (JVM system properties, read at each use; unset keeps the hosts given here):
    // galvonia.panel = the panel base URL, or several separated by commas (the first is also
    // PANEL_BASE_URL), e.g. http://127.0.0.1:8081 for the stand-in in stubs/servers;
    // galvonia.appDownload = the update APK's URL (APP_DOWNLOAD_URL).
    val PANEL_BASE_URLS get() = System.getProperty("galvonia.panel")?.split(",") ?: listOf(
        "https://panel.streamhost.example"
    )
    val PANEL_BASE_URL get() = PANEL_BASE_URLS.first()

    fun checkUrl(deviceKey: String): String {
        return checkUrl(deviceKey, 0)
    }

    fun checkUrl(deviceKey: String, baseIndex: Int): String {
        return checkUrl(deviceKey, baseIndex, null)
    }

    // Builds the check.php URL; `did` is only appended when a device id is given.
    fun checkUrl(
        deviceKey: String,
        baseIndex: Int,
        deviceId: String?
    ): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        var url = "$base/api/check.php?key=${Uri.encode(deviceKey)}"
        if (!deviceId.isNullOrEmpty()) {
            url = url + "&did=" + Uri.encode(deviceId)
        }
        return url
    }

    fun selfTrialUrl(baseIndex: Int): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        return "$base/api/self_trial.php"
    }

    fun payStartUrl(baseIndex: Int): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        return "$base/api/pay_start.php"
    }

    fun contentModeUrl(baseIndex: Int): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        return "$base/api/content_mode.php"
    }

    const val FALLBACK_WHATSAPP_LINK = "https://wa.me/920000000000"

    // Minimum gap between two VOD seeks in the player (ms).
    const val vodSeekIntervalMs = 1200L

    val APP_DOWNLOAD_URL get() = System.getProperty("galvonia.appDownload") ?: "https://streamhost.example/app.apk"

    fun payStatusUrl(baseIndex: Int): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        return "$base/api/pay_status.php"
    }

    fun announceUrl(baseIndex: Int): String {
        val base = PANEL_BASE_URLS.getOrElse(baseIndex) { PANEL_BASE_URL }
        return "$base/api/announce.php"
    }
}
