/*
 * Sets up an activity's four top tab views. It highlights the tab whose key matches the selected
 * argument, and makes every other tab open its screen and close the current one. Movies and series
 * open the same grid activity, told apart by the section extra.
 */
package com.galvonia.app

import android.content.Intent
import android.graphics.Typeface
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat

object TopTabs {

    const val TAB_HOME = "home"
    const val TAB_LIVE = "live"
    const val TAB_MOVIES = "vod"
    const val TAB_SERIES = "series"

    fun setup(activity: AppCompatActivity, selected: String) {
        val tabs = mapOf(
            TAB_HOME to activity.findViewById<TextView>(R.id.tabHome),
            TAB_LIVE to activity.findViewById<TextView>(R.id.tabLive),
            TAB_MOVIES to activity.findViewById<TextView>(R.id.tabMovies),
            TAB_SERIES to activity.findViewById<TextView>(R.id.tabSeries)
        )

        for ((key, view) in tabs) {
            // A layout without one of the tab views skips that tab instead of crashing.
            if (view == null) continue

            // Highlight selected tab
            if (key == selected) {
                view.setTextColor(ContextCompat.getColor(activity, R.color.accent))
                view.setTypeface(null, Typeface.BOLD)
            }

            view.setOnClickListener {
                if (key == selected) return@setOnClickListener // already here

                // The else branch only ever gets TAB_SERIES, since keys come only from the map
                // above.
                val intent = when (key) {
                    TAB_HOME    -> Intent(activity, DashboardActivity::class.java)
                    TAB_LIVE    -> Intent(activity, LiveTvActivity::class.java)
                    TAB_MOVIES  -> Intent(activity, PosterGridActivity::class.java)
                                     .putExtra("extra_section", "vod")
                    else        -> Intent(activity, PosterGridActivity::class.java)
                                     .putExtra("extra_section", "series")
                }
                activity.startActivity(intent)
                // Finishing keeps repeated tab switches from piling up activities on the back
                // stack.
                activity.finish()
            }
        }
    }
}
