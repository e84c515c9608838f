/*
 * Lists every category of the current playlist under section headers, each with a checkbox that
 * records in AppPrefs whether that category is hidden. onCreate reads the playlist from
 * SessionStore. M3U playlists are loaded through M3uStore and split into categories per section.
 * Xtream playlists fetch live, VOD and series categories through three separate XtreamClient
 * requests. Both paths end in showRows, which installs a fresh Adapter over the built Row list.
 * The adapter draws Header rows as plain text and Group rows as a name with a checkbox, and it
 * writes every toggle straight to AppPrefs.
 */
package com.galvonia.app

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

/**
 * Category manager. Lets the viewer curate the categories they already get.
 * Each category has a checkbox: ticked = shown, unticked = hidden.
 *
 * Stored client-side only (via AppPrefs) — it shapes what we show, it
 * doesn't change anything on the provider.
 */
class ManageCategoriesActivity : AppCompatActivity() {

    private lateinit var progress: ProgressBar
    private lateinit var recycler: RecyclerView

    /**
     * Group rows keep the section key ("live", "vod" or "series") next to the category, because
     * hidden state is stored per section and category id.
     */
    private sealed class Row {
        data class Header(val title: String) : Row()
        data class Group(val section: String, val category: Category) : Row()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_categories)
        Immersive.apply(this)
        progress = findViewById(R.id.pbManage)
        recycler = findViewById(R.id.rvManageCats)
        recycler.layoutManager = LinearLayoutManager(this)
        findViewById<TextView>(R.id.tvManageHint).setText(R.string.manage_categories)

        val playlist = SessionStore.playlist(this)
        // With no playlist, an empty adapter is still installed, so the list is set but shows no
        // rows.
        if (playlist == null) {
            showRows(emptyList())
            return
        }
        progress.visibility = View.VISIBLE

        if (playlist is Playlist.M3u) {
            M3uStore.load(playlist.url) { entries, _ ->
                runOnUiThread {
                    progress.visibility = View.GONE
                    if (entries == null) { showRows(emptyList()); return@runOnUiThread }
                    val rows = mutableListOf<Row>()
                    // Sections are always added in the order live, vod, series. A section with no
                    // categories gets no header.
                    for (section in listOf("live", "vod", "series")) {
                        val cats = M3uStore.categoriesAll(entries, section)
                        if (cats.isNotEmpty()) {
                            rows.add(Row.Header(ContentRepository.sectionTitle(section)))
                            for (c in cats) rows.add(Row.Group(section, c))
                        }
                    }
                    showRows(rows)
                }
            }
        } else if (playlist is Playlist.Xtream) {
            val xc = XtreamClient(playlist.host, playlist.username, playlist.password)
            // Build all three sections, then issue ONE adapter update.
            val all = mutableListOf<Row>()
            // Each of the three callbacks adds its rows and then calls done. The list is shown
            // only when pending reaches 0. A request that returns null cats still calls done, so
            // the other sections still appear. Sections land in the order their callbacks finish,
            // not the order they were requested.
            var pending = 3
            fun done() {
                if (--pending != 0) return
                // The UI change goes through runOnUiThread because it touches views.
                runOnUiThread { progress.visibility = View.GONE; showRows(all) }
            }
            xc.liveCategories { cats, _ ->
                if (cats != null) {
                    all.add(Row.Header(getString(R.string.live_tv)))
                    cats.forEach { all.add(Row.Group("live", it)) }
                }
                done()
            }
            xc.vodCategories { cats, _ ->
                if (cats != null) {
                    all.add(Row.Header(getString(R.string.movies)))
                    cats.forEach { all.add(Row.Group("vod", it)) }
                }
                done()
            }
            xc.seriesCategories { cats, _ ->
                if (cats != null) {
                    all.add(Row.Header(getString(R.string.series)))
                    cats.forEach { all.add(Row.Group("series", it)) }
                }
                done()
            }
        }
    }

    private fun showRows(rows: List<Row>) {
        recycler.adapter = Adapter(rows)
    }

    private inner class Adapter(private val rows: List<Row>) :
        RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        private val VIEW_HEADER = 0
        private val VIEW_ROW = 1

        /**
         * The view type follows the Row subclass, so [Header, Group, Group] gives the types 0, 1,
         * 1.
         */
        override fun getItemViewType(position: Int): Int =
            if (rows[position] is Row.Header) VIEW_HEADER else VIEW_ROW

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val inflater = LayoutInflater.from(parent.context)
            return if (viewType == VIEW_HEADER) {
                val v = inflater.inflate(R.layout.item_manage_header, parent, false)
                // The holders keep no view references, so binding looks up the child views on
                // every bind.
                object : RecyclerView.ViewHolder(v) {}
            } else {
                val v = inflater.inflate(R.layout.item_manage_category, parent, false)
                object : RecyclerView.ViewHolder(v) {}
            }
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            when (val row = rows[position]) {
                is Row.Header -> {
                    (holder.itemView as TextView).text = row.title
                }
                is Row.Group -> {
                    val name = holder.itemView.findViewById<TextView>(R.id.tvManageName)
                    val box = holder.itemView.findViewById<CheckBox>(R.id.cbManageVisible)
                    val cat = row.category
                    // A negative count means no count is shown. For example, count 12 gives "News
                    // (12)", and count -1 gives just "News".
                    name.text = if (cat.count >= 0) "${cat.name}  (${cat.count})" else cat.name
                    // Checked = visible. Stored inverted (hidden set).
                    box.setOnCheckedChangeListener(null)
                    box.isChecked = !AppPrefs.isHidden(row.section, cat.id)
                    val toggle = {
                        val nowVisible = !box.isChecked   // row taps don't toggle the box, so flip it here
                        box.isChecked = nowVisible
                        AppPrefs.setHidden(this@ManageCategoriesActivity, row.section, cat.id, !nowVisible)
                    }
                    // A tap elsewhere on the row flips the box itself and stores the result. For
                    // example, a checked (visible) row becomes unchecked, and setHidden gets true.
                    holder.itemView.setOnClickListener { toggle() }
                    // A tap on the box has already toggled it; just persist the new state.
                    box.setOnClickListener {
                        // Hidden is simply the inverse of the box's new checked state.
                        AppPrefs.setHidden(this@ManageCategoriesActivity, row.section, cat.id, !box.isChecked)
                    }
                }
            }
        }

        /**
         * The count includes header rows as well as category rows.
         */
        override fun getItemCount() = rows.size
    }
}
