/*
 * Lists every item of one section of the session playlist, hidden ones included, so the user can
 * pick which to hide. loadSection fetches the items and seeds pendingHidden from AppPrefs. Row and
 * checkbox taps change only pendingHidden. applyPending writes just the difference to AppPrefs,
 * both on Save and before another section's tab takes over. Search filtering runs on a worker
 * thread, and a generation counter lets only the newest result reach the adapter.
 */
package com.galvonia.app

import android.graphics.Typeface
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.EditText
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.Coil
import coil.dispose
import coil.request.ImageRequest

/** Item manager: hide/show entries per section (live, VOD, series). */
class ManageChannelsActivity : AppCompatActivity() {

    private lateinit var rvItems: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var etSearch: EditText

    /**
     * Stays null when the session has no playlist; loadSection then returns at once, so the list
     * never fills.
     */
    private var playlist: Playlist? = null
    /**
     * Section key passed to ContentRepository and AppPrefs; it must match one of the three tab
     * keys used in styleTabs and the tab listeners.
     */
    private var section: String = "live"
    /** All items in the current section. */
    private var allItems: List<ContentItem> = emptyList()
    /** Hidden item ids as last loaded or saved. */
    private var initialHidden: Set<String> = emptySet()
    /** Working hidden-id set, mutated by the checkboxes. */
    private val pendingHidden = HashSet<String>()

    /** Filter generation; results of stale searches are dropped. */
    @Volatile private var filterGen = 0
    private lateinit var adapter: Adapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_manage_channels)
        Immersive.apply(this)

        rvItems = findViewById(R.id.rvManageItems)
        progress = findViewById(R.id.pbManage)
        empty = findViewById(R.id.tvManageEmpty)
        etSearch = findViewById(R.id.etManageSearch)
        rvItems.layoutManager = LinearLayoutManager(this)
        // The adapter exists before any data arrives, so applySearch always has a target.
        adapter = Adapter(emptyList()).also { rvItems.adapter = it }

        listOf(
            R.id.tabLive to "live", R.id.tabVod to "vod", R.id.tabSeries to "series",
        ).forEach { (id, sec) ->
            findViewById<View>(id).setOnClickListener { switchSection(sec) }
        }
        // Save persists the delta for the current section; the toast appears even when nothing
        // changed.
        findViewById<View>(R.id.btnManageSave).setOnClickListener {
            applyPending()
            Toast.makeText(this, R.string.saved, Toast.LENGTH_SHORT).show()
        }
        etSearch.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) = applySearch()
        })

        // The listeners above are already attached, so with no playlist a tab tap still changes
        // section, but loadSection does nothing.
        val pl = SessionStore.playlist(this)
        playlist = pl
        if (pl == null) {
            progress.visibility = View.GONE
            showEmpty(getString(R.string.msg_load_failed))
            return
        }
        styleTabs()
        loadSection()
    }

    private fun switchSection(newSection: String) {
        if (newSection == section) return
        // Save pending edits for the section being LEFT, then switch.
        applyPending()
        // applyPending reads section, so it must run before section changes, or the old edits
        // would be written under the new section's key.
        section = newSection
        styleTabs()
        // Resets initialHidden and pendingHidden from prefs for the new section.
        loadSection()
    }

    private fun styleTabs() {
        mapOf("live" to R.id.tabLive, "vod" to R.id.tabVod, "series" to R.id.tabSeries)
            .forEach { (sec, id) ->
                val tab = findViewById<TextView>(id)
                tab.setBackgroundResource(if (sec == section) R.drawable.bg_sidebar_selected else R.drawable.bg_card_row)
                tab.setTypeface(null, if (sec == section) Typeface.BOLD else Typeface.NORMAL)
            }
    }

    private fun loadSection() {
        val pl = playlist ?: return
        progress.visibility = View.VISIBLE
        empty.visibility = View.GONE
        // includeHidden=true: hidden items are listed too, so they can be restored here.
        ContentRepository.items(pl, section, "", includeHidden = true) { items, _ ->
            runOnUiThread {
                progress.visibility = View.GONE
                if (items == null) {
                    allItems = emptyList()
                    showEmpty(getString(R.string.msg_load_failed))
                    return@runOnUiThread
                }
                allItems = items
                // The baseline is read only after a successful fetch; on failure the old sets stay
                // as they were.
                initialHidden = AppPrefs.hiddenItemIds(section)
                pendingHidden.clear()
                pendingHidden.addAll(initialHidden)
                applySearch()
            }
        }
    }

    /** Persist only the delta between the open-time set and the working set. */
    private fun applyPending() {
        // With initialHidden {a, b} and pendingHidden {b, c}, toHide is {c} and toShow is {a}, so
        // only two writes happen.
        val toHide = pendingHidden - initialHidden
        val toShow = initialHidden - pendingHidden
        toHide.forEach { AppPrefs.setItemHidden(this, section, it, true) }
        toShow.forEach { AppPrefs.setItemHidden(this, section, it, false) }
        if (toHide.isNotEmpty() || toShow.isNotEmpty()) {
            // A copy, so later toggles change only pendingHidden and the next delta is measured
            // from what was just saved.
            initialHidden = HashSet(pendingHidden)
        }
    }

    private fun applySearch() {
        val query = etSearch.text?.toString()?.trim().orEmpty()
        // The list is captured now, so a reload replacing allItems cannot change the list being
        // filtered.
        val source = allItems
        // Typing "ne" then "new" quickly gives generations 1 and 2. If the result for "ne" arrives
        // after "new" was typed, filterGen is already 2 and that result is dropped.
        val gen = ++filterGen
        Thread {
            val filtered = if (query.isEmpty()) source else source.filter {
                it.name.contains(query, ignoreCase = true)
            }
            runOnUiThread {
                // This also skips the update once the activity is finishing.
                if (gen != filterGen || isFinishing) return@runOnUiThread
                adapter.submit(filtered)
                if (filtered.isEmpty()) showEmpty(getString(R.string.nothing_here))
                else empty.visibility = View.GONE
            }
        }.start()
    }

    private fun showEmpty(text: String) {
        empty.text = text
        empty.visibility = View.VISIBLE
    }

    private inner class Adapter(private var items: List<ContentItem>) :
        RecyclerView.Adapter<Adapter.Holder>() {

        fun submit(newItems: List<ContentItem>) {
            items = newItems
            // Every row is rebound, which fits a result that may differ entirely from the last
            // one.
            notifyDataSetChanged()
        }

        inner class Holder(view: View) : RecyclerView.ViewHolder(view) {
            val thumb: ImageView = view.findViewById(R.id.ivManageThumb)
            val name: TextView = view.findViewById(R.id.tvManageItemName)
            val badge: TextView = view.findViewById(R.id.tvManageHidden)
            val box: CheckBox = view.findViewById(R.id.cbManageItem)
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = Holder(
            LayoutInflater.from(parent.context).inflate(R.layout.item_manage_item, parent, false)
        )

        override fun getItemCount() = items.size

        override fun onBindViewHolder(holder: Holder, position: Int) {
            val item = items[position]
            holder.name.text = item.name
            // The state comes from pendingHidden, not from prefs, so rows scrolled back into view
            // still show unsaved toggles.
            val hidden = pendingHidden.contains(item.stableId())
            holder.badge.visibility = if (hidden) View.VISIBLE else View.GONE
            // Any checked-change listener is removed before isChecked is set, so setting the state
            // here triggers none.
            holder.box.setOnCheckedChangeListener(null)
            holder.box.isChecked = hidden

            val img = item.imageUrl
            if (!img.isNullOrEmpty()) {
                Coil.imageLoader(holder.thumb.context).enqueue(
                    ImageRequest.Builder(holder.thumb.context)
                        .data(img).target(holder.thumb).size(160, 104).crossfade(false)
                        .placeholder(R.drawable.ic_placeholder)
                        .error(R.drawable.ic_placeholder)
                        .build()
                )
            } else {
                // Cancels any image request still bound to this recycled view, so a late image
                // cannot replace the placeholder.
                holder.thumb.dispose()
                holder.thumb.setImageResource(R.drawable.ic_placeholder)
            }

            // Flips the item's id in pendingHidden, then rebinds the row, which resets the badge
            // and checkbox from the set.
            val toggle = {
                if (pendingHidden.contains(item.stableId())) pendingHidden.remove(item.stableId())
                else pendingHidden.add(item.stableId())
                if (position >= 0) notifyItemChanged(position)
            }
            holder.itemView.setOnClickListener { toggle() }
            // The checkbox flips itself on click, and the rebind from toggle then sets it to match
            // pendingHidden.
            holder.box.setOnClickListener { toggle() }
        }
    }
}
