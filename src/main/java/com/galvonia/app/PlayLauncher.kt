package com.galvonia.app

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Centralised launch logic.
 *
 *  - [playSingle]      : play one explicit item in the in-app player.
 *  - openExternal      : open the raw stream in an installed third-party player.
 */
object PlayLauncher {

    /** Engine preference for a history/content type. */
    fun engineFor(historyType: String?): Int = when (historyType) {
        "series" -> AppPrefs.seriesEngine
        else -> AppPrefs.vodEngine
    }

    /**
     * Play a single stream in the in-app player. Live streams pass engine -1
     * instead of the stored engine preference.
     */
    fun playSingle(
        activity: Activity,
        live: Boolean,
        url: String,
        title: String,
        historyType: String? = null,
        historyId: String? = null,
        image: String? = null
    ) {
        // Only "series" uses seriesEngine; null, "vod" and any other type use vodEngine.
        activity.startActivity(
            PlayerActivity.intentSingle(
                activity, url, title, historyType, historyId, image,
                if (live) -1 else engineFor(historyType)
            )
        )
    }

    /** Open in an installed third-party player. */
    fun openExternal(activity: Activity, url: String): Boolean {
        // Returns true only when an activity was started.
        return try {
            activity.startActivity(
                Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse(url), "video/*")
            )
            true
        } catch (e: ActivityNotFoundException) {
            // A toast appears only when no app handles the intent.
            Toast.makeText(activity, R.string.no_external_player, Toast.LENGTH_LONG).show()
            false
        } catch (e: Exception) { false }
    }
}
