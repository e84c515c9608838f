/*
 * Renders a flat list that mixes season headers and episodes, using two view types: 0 for Header
 * and 1 for Ep. getItemViewType picks the type, onCreateViewHolder inflates the matching holder,
 * and onBindViewHolder casts the holder back by the row's kind, so the three must stay in step.
 * Clicking an episode row hands its Episode to the callback given by the owner.
 */
package com.galvonia.app

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/** Rows: season header then its episodes. */
class SeriesEpisodeAdapter(
    private val rows: List<Row>,
    private val onEpisodeClick: (Episode) -> Unit
) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    /**
     * Sealed, so each `when` over rows is exhaustive without an else branch.
     */
    sealed class Row {
        data class Header(val seasonNumber: Int) : Row()
        data class Ep(val episode: Episode) : Row()
    }

    override fun getItemViewType(position: Int): Int = when (rows[position]) {
        is Row.Header -> 0
        is Row.Ep -> 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // Any type other than 0 gets an EpHolder.
        return if (viewType == 0)
            HeaderHolder(inflater.inflate(R.layout.item_season_header, parent, false))
        else EpHolder(inflater.inflate(R.layout.item_episode, parent, false))
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        when (val row = rows[position]) {
            is Row.Header -> (holder as HeaderHolder).title.text =
                holder.itemView.context.getString(R.string.season, row.seasonNumber)
            is Row.Ep -> {
                val h = holder as EpHolder
                h.num.text = h.itemView.context.getString(R.string.episode_number, row.episode.number)
                h.title.text = row.episode.title
                // A null duration is written as blank so that a recycled view does not keep the
                // previous episode's text.
                h.duration.text = row.episode.duration ?: ""
                // The listener is replaced on every bind, so a recycled view always reports the
                // episode it currently shows.
                h.itemView.setOnClickListener { onEpisodeClick(row.episode) }
            }
        }
    }

    override fun getItemCount() = rows.size

    class HeaderHolder(view: View) : RecyclerView.ViewHolder(view) {
        val title: TextView = view.findViewById(R.id.tvSeasonHeader)
    }

    class EpHolder(view: View) : RecyclerView.ViewHolder(view) {
        val num: TextView = view.findViewById(R.id.tvEpNum)
        val title: TextView = view.findViewById(R.id.tvEpTitle)
        val duration: TextView = view.findViewById(R.id.tvEpDuration)
    }
}
