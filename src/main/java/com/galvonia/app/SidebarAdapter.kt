/*
 * Adapts a list of Category rows for a sidebar and tracks a single selected id. submit swaps the
 * whole list, setSelected moves the highlight, and updateCounts changes row counts; the last two
 * rebind only the rows they affect. A click passes the row's Category to onSelect but does not
 * change the selection, so the caller has to call setSelected.
 */
package com.galvonia.app

import android.content.Context
import android.graphics.Typeface
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

// Category sidebar list.
class SidebarAdapter(
    private var items: List<Category>,
    private val selectedBgRes: Int = R.drawable.bg_sidebar_selected,
    private val onSelect: (Category) -> Unit
) : RecyclerView.Adapter<SidebarAdapter.Holder>() {

    /**
     * Null means no row is selected; only setSelected can change it.
     */
    var selectedId: String? = null
        private set

    fun submit(newItems: List<Category>) {
        items = newItems
        // A full refresh is used because the new list may differ from the old one in any way.
        notifyDataSetChanged()
    }

    fun setSelected(id: String?) {
        // Re-selecting the same category does not notify.
        if (selectedId == id) return
        // The old row is found before selectedId changes; with "a" at 0 selected and "b" at 3,
        // selecting "b" rebinds rows 0 and 3, and an id not in the list gives -1 and no rebind.
        val prev = items.indexOfFirst { it.id == selectedId }
        selectedId = id
        val now = items.indexOfFirst { it.id == id }
        if (prev >= 0) notifyItemChanged(prev)
        if (now >= 0) notifyItemChanged(now)
    }

    // Push counts onto the sidebar rows (keyed by category id); rows whose id
    // is in the map are rebound.
    fun updateCounts(counts: Map<String, Int>) {
        var changed = false
        val updated = items.map { c ->
            val n = counts[c.id]
            // A changed count is put into a copy of the row; a count equal to the current one, or
            // an id missing from the map, keeps the same object.
            if (n != null && n != c.count) { changed = true; c.copy(count = n) } else c
        }
        if (!changed) return
        items = updated
        // Once any count has changed, every row whose id is a key is rebound, even a row whose
        // count stayed the same.
        updated.forEachIndexed { i, c -> if (counts.containsKey(c.id)) notifyItemChanged(i) }
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val name: TextView = view.findViewById(R.id.tvSidebarName)
        val count: TextView = view.findViewById(R.id.tvSidebarCount)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_sidebar, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val c = items[position]
        holder.name.text = c.name
        // A negative count, such as -1, hides the count view.
        if (c.count >= 0) {
            holder.count.text = c.count.toString()
            holder.count.visibility = View.VISIBLE
        } else {
            holder.count.visibility = View.GONE
        }

        // Captures this row's category so the focus listener can restyle it later.
        fun style(focused: Boolean) {
            val ctx: Context = holder.itemView.context
            val selected = c.id == selectedId
            // The whole row always gets a background; unselected rows turn
            // selection-yellow on focus.
            holder.itemView.setBackgroundResource(
                if (selected) selectedBgRes else R.drawable.bg_card_row
            )
            holder.name.setTextColor(
                ctx.getColor(
                    when {
                        // A selected row stays primary even when it has focus, so only unselected
                        // rows turn yellow.
                        selected -> R.color.text_primary      // keep selected readable
                        focused -> R.color.selection_yellow
                        else -> R.color.text_primary
                    }
                )
            )
            holder.name.setTypeface(null, if (selected) Typeface.BOLD else Typeface.NORMAL)
            holder.count.setTextColor(
                ctx.getColor(
                    when {
                        selected -> R.color.text_primary
                        focused -> R.color.selection_yellow
                        else -> R.color.text_secondary
                    }
                )
            )
        }

        // Styles from the current focus, because a reused view may already have focus when it is
        // bound.
        style(holder.itemView.hasFocus())
        holder.itemView.setOnClickListener { onSelect(c) }
        // The listener is replaced on every bind so it restyles using the category now in this
        // row.
        holder.itemView.setOnFocusChangeListener { _, hasFocus -> style(hasFocus) }
    }

    override fun getItemCount(): Int = items.size
}
