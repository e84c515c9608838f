/*
 * Binds a fixed list of content items to RecyclerView rows inflated from item_content: each row
 * shows the item's name and a Coil-loaded image or placeholder, and a tap hands that item to the
 * supplied callback.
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

class ContentAdapter(
    private val items: List<ContentItem>,
    private val onClick: (ContentItem) -> Unit
) : RecyclerView.Adapter<ContentAdapter.Holder>() {

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val icon: ImageView = view.findViewById(R.id.ivIcon)
        val name: TextView = view.findViewById(R.id.tvItemName)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_content, parent, false)
        return Holder(view)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        holder.name.text = item.name

        val img = item.imageUrl
        if (img.isNullOrEmpty()) {
            // A recycled row may still have a request for its previous item running; cancelling it
            // keeps that late image from covering the placeholder.
            holder.icon.dispose()
            holder.icon.setImageResource(R.drawable.ic_placeholder)
        } else {
            holder.icon.load(img) {
                crossfade(true)
                placeholder(R.drawable.ic_placeholder)
                error(R.drawable.ic_placeholder)
                // Requests a 120 by 120 pixel image instead of sizing to the view.
                size(120, 120)
            }
        }

        holder.itemView.setOnClickListener { onClick(item) }
    }

    override fun getItemCount() = items.size
}
