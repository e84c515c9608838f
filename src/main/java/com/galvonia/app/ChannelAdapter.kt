/*
 * Binds a replaceable channel list to rows that show a number, a name, a logo or initials, a
 * favourite star and a playing marker, and passes focus, click and long-click on with the row's
 * position. The favourite and playing marks come from the isFav and isPlaying callbacks at bind
 * time. setPlaying only tracks the playing id so that it can rebind the affected rows, and submit
 * swaps the whole list.
 */
package com.galvonia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import coil.Coil
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.util.CoilUtils

/**
 * Channel list adapter. Each binding loads a small logo, downsampled via
 * [Coil].
 *
 * The active (currently-playing) title is highlighted by its stable id, so it
 * survives recycling/reordering.
 */
class ChannelAdapter(
    private var items: List<ContentItem>,
    private val isFav: (ContentItem) -> Boolean,
    private val isPlaying: (ContentItem) -> Boolean,
    private val onFocused: (ContentItem, Int) -> Unit,
    private val onClick: (ContentItem, Int) -> Unit,
    private val onLongClick: (ContentItem, Int) -> Unit
) : RecyclerView.Adapter<ChannelAdapter.Holder>() {

    /** stableId of the channel currently on the player (or null when none). */
    private var playingStableId: String? = null

    /**
     * Update which channel is marked as playing. Only the row that was
     * playing and the row that should now play are re-bound.
     */
    fun setPlaying(stableId: String?) {
        if (playingStableId == stableId) return
        // The old row is looked up before playingStableId changes, because it is found by the old
        // id. For example, if playing moves from position 3 to position 7, rows 3 and 7 are
        // rebound; if neither id is in the list, the whole list is refreshed.
        val oldPos = items.indexOfFirst { it.stableId() == playingStableId }
        playingStableId = stableId
        val newPos = items.indexOfFirst { it.stableId() == playingStableId }
        if (oldPos >= 0) notifyItemChanged(oldPos)
        if (newPos >= 0 && newPos != oldPos) notifyItemChanged(newPos)
        if (oldPos < 0 && newPos < 0) notifyDataSetChanged()
    }

    class Holder(view: View) : RecyclerView.ViewHolder(view) {
        val number: TextView = view.findViewById(R.id.tvNumber)
        val logo: ImageView = view.findViewById(R.id.ivLogo)
        val logoText: TextView = view.findViewById(R.id.tvLogoText)
        val name: TextView = view.findViewById(R.id.tvChannelName)
        val playing: TextView = view.findViewById(R.id.tvPlaying)
        val star: TextView = view.findViewById(R.id.tvFavStar)
    }

    fun submit(newItems: List<ContentItem>) {
        items = newItems
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): Holder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.item_channel, parent, false)
        return Holder(v)
    }

    override fun onBindViewHolder(holder: Holder, position: Int) {
        val item = items[position]
        // Numbers are one-based positions in the current list, so they shift whenever the list
        // changes.
        holder.number.text = (position + 1).toString()
        holder.name.text = item.name
        holder.star.visibility = if (isFav(item)) View.VISIBLE else View.GONE
        holder.playing.visibility = if (isPlaying(item)) View.VISIBLE else View.GONE

        // Show initials until the logo has loaded.
        holder.logoText.text = channelInitials(item.name)
        holder.logoText.visibility = View.VISIBLE
        val img = item.imageUrl
        if (!img.isNullOrEmpty()) {
            val loader = Coil.imageLoader(holder.logo.context)
            // The request targets this row's ImageView and asks for a 120x76 decode. The listener
            // hides the initials only once the image arrives and shows them again on error.
            val request = ImageRequest.Builder(holder.logo.context)
                .data(img)
                .target(holder.logo)
                .size(120, 76) // downsample to keep memory low
                .crossfade(false)
                .listener(object : ImageRequest.Listener {
                    override fun onSuccess(request: ImageRequest, result: SuccessResult) {
                        holder.logoText.visibility = View.GONE
                    }
                    override fun onError(request: ImageRequest, result: ErrorResult) {
                        holder.logoText.visibility = View.VISIBLE
                    }
                })
                .build()
            loader.enqueue(request)
        } else {
            // When there is no logo, any request still pending for this recycled view is cancelled
            // so that an earlier channel's logo cannot land here, and the picture left from the
            // previous binding is cleared.
            CoilUtils.dispose(holder.logo)
            holder.logo.setImageDrawable(null)
        }

        // bindingAdapterPosition is read at click time, so it reflects moves since binding; it can
        // be RecyclerView.NO_POSITION (-1) while the row is being removed.
        holder.itemView.setOnClickListener { onClick(item, holder.bindingAdapterPosition) }
        holder.itemView.setOnLongClickListener {
            onLongClick(item, holder.bindingAdapterPosition)
            // Returning true consumes the long press so that the click listener does not also
            // fire.
            true
        }

        // Title colour: yellow on focus, accent while playing, else text-primary.
        fun nameColor(hasFocus: Boolean): Int = when {
            // Focus takes priority over playing, so a focused row that is playing shows yellow.
            hasFocus -> R.color.selection_yellow
            isPlaying(item) -> R.color.accent
            else -> R.color.text_primary
        }
        // Set on every bind because a recycled row may still carry the focused or playing colour
        // of the item it showed before.
        holder.name.setTextColor(holder.itemView.context.getColor(nameColor(false)))
        holder.itemView.setOnFocusChangeListener { v, hasFocus ->
            holder.name.setTextColor(v.context.getColor(nameColor(hasFocus)))
            if (hasFocus) onFocused(item, holder.bindingAdapterPosition)
        }
    }

    override fun getItemCount(): Int = items.size
}
