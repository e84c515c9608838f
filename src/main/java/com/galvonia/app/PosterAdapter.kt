/*
 * Binds a replaceable list of content items to poster rows, loading images with Coil. Each bind
 * sets the name and the star, then loads or clears the poster. It also attaches click handlers
 * that capture the item bound at that moment. submit swaps the whole list and redraws every row.
 */
package com.galvonia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.dispose
import coil.load

// Poster grid adapter. A star marks favorites; long-press is passed on
// to onLongClick.
class PosterAdapter(
    private var items: List<ContentItem>,
    private val isFav: (ContentItem) -> Boolean,
    private val onClick: (ContentItem) -> Unit,
    private val onLongClick: (ContentItem) -> Unit
) : RecyclerView.Adapter<PosterAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val poster: ImageView = view.findViewById(R.id.ivPoster)
        val name: TextView = view.findViewById(R.id.tvPosterName)
        val star: TextView = view.findViewById(R.id.tvPosterFav)
    }

    fun submit(newItems: List<ContentItem>) {
        items = newItems
        // Rebinds every row; this is also the only way stars refresh after favorites change, since
        // isFav is consulted only at bind time.
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_poster, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name
        holder.star.visibility = if (isFav(item)) View.VISIBLE else View.GONE
        if (!item.imageUrl.isNullOrEmpty()) {
            holder.poster.load(item.imageUrl) {
                // Decodes at a fixed 300x450 whatever the view's actual size.
                size(300, 450)
                crossfade(false)
                placeholder(R.drawable.ic_placeholder)
                error(R.drawable.ic_placeholder)
            }
        } else {
            // Cancelling the row's pending request and replacing the image keep a recycled row
            // from showing an earlier poster.
            holder.poster.dispose()
            holder.poster.setImageResource(R.drawable.ic_placeholder)
        }
        // Listeners are reset on each bind so a recycled row reports its current item, not the one
        // it showed before.
        holder.itemView.setOnClickListener { onClick(item) }
        holder.itemView.setOnLongClickListener { onLongClick(item); true }
    }

    override fun getItemCount(): Int = items.size
}
