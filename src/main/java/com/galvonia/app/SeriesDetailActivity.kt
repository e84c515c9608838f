/*
 * Shows one series, starting with the id, name and image passed in the intent and then refining
 * them with the detail that ContentRepository loads. On first display it fills the title and
 * poster, and it asks for the detail only when a playlist and series id exist. When the detail
 * arrives it updates the title, poster, metadata text and a flat season/episode list, all on the
 * UI thread. Tapping an episode fills PlayerQueueStore with every episode of the series and opens
 * PlayerActivity at the tapped one. The favourite button reads and toggles UserDataStore through
 * snapshot(), so it is refreshed whenever the name or image may have changed.
 */
package com.galvonia.app

import android.os.Bundle
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import coil.load

/**
 * Series info page: poster + metadata, then a flat list of seasons →
 * episodes. Clicking an episode opens the player with the whole series
 * queued.
 */
class SeriesDetailActivity : AppCompatActivity() {

    private lateinit var tvInfo: TextView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var recycler: RecyclerView
    private lateinit var btnFav: TextView

    /**
     * seriesName and imageUrl start from the intent and can be overwritten by the loaded detail.
     */
    private var seriesId: String? = null
    private var seriesName = ""
    private var imageUrl: String? = null

    /**
     * Built fresh on each call from the current fields, with seriesId used as both seriesId and
     * streamId, so the favourite entry reflects whatever name and image are held at that moment.
     */
    private fun snapshot() = ContentItem(
        name = seriesName, imageUrl = imageUrl,
        seriesId = seriesId, streamId = seriesId
    )

    companion object {
        const val EXTRA_SERIES_ID = "extra_series_id"
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_IMAGE = "extra_image"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_series_detail)
        Immersive.apply(this)

        seriesId = intent.getStringExtra(EXTRA_SERIES_ID)
        seriesName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        imageUrl = intent.getStringExtra(EXTRA_IMAGE)

        findViewById<TextView>(R.id.tvSeriesTitle).text = seriesName
        tvInfo = findViewById(R.id.tvSeriesInfo)
        progress = findViewById(R.id.pbSeries)
        empty = findViewById(R.id.tvSeriesEmpty)
        recycler = findViewById(R.id.rvEpisodes)
        recycler.layoutManager = LinearLayoutManager(this)
        btnFav = findViewById(R.id.btnSeriesFav)

        val poster = findViewById<ImageView>(R.id.ivSeriesPoster)
        // The poster loads here only when the intent carried a URL; otherwise it waits for the
        // detail's image.
        if (!imageUrl.isNullOrEmpty()) poster.load(imageUrl) {
            placeholder(R.drawable.ic_placeholder)
            error(R.drawable.ic_placeholder)
        }

        btnFav.setOnClickListener { toggleFavourite() }
        updateFavButton()

        val playlist = SessionStore.playlist(this)
        val sid = seriesId
        // With no playlist or series id there is nothing to request, so the spinner is hidden, the
        // failure message is shown and the method returns before the repository call.
        if (playlist == null || sid.isNullOrEmpty()) {
            progress.isVisible = false
            showEmpty(getString(R.string.msg_load_failed)); return
        }

        ContentRepository.seriesDetail(playlist, sid) { detail, _ ->
            runOnUiThread {
                progress.isVisible = false
                if (detail == null) { showEmpty(getString(R.string.msg_load_failed)); return@runOnUiThread }
                if (detail.name.isNotEmpty()) {
                    seriesName = detail.name
                    findViewById<TextView>(R.id.tvSeriesTitle).text = detail.name
                }
                // The detail's image is used only when the intent gave none, so an image from the
                // intent is never replaced.
                if (!detail.imageUrl.isNullOrEmpty() && imageUrl.isNullOrEmpty()) {
                    imageUrl = detail.imageUrl
                    poster.load(detail.imageUrl) {
                        placeholder(R.drawable.ic_placeholder)
                        error(R.drawable.ic_placeholder)
                    }
                }
                showInfo(detail)
                showEpisodes(detail)
                // The name or image may have just changed, so the favourite state is checked again
                // against the new snapshot.
                updateFavButton()
            }
        }
    }

    private fun showInfo(d: SeriesDetail) {
        val lines = ArrayList<String>()
        // Each field is added only when it is non-null and non-empty, in the order rating, genre,
        // director, cast, then plot without a label. If all are missing, the text is empty.
        d.rating?.takeIf { it.isNotEmpty() }?.let { lines.add(getString(R.string.rating, it)) }
        d.genre?.takeIf { it.isNotEmpty() }?.let { lines.add(getString(R.string.genre, it)) }
        d.director?.takeIf { it.isNotEmpty() }?.let { lines.add(getString(R.string.director, it)) }
        d.cast?.takeIf { it.isNotEmpty() }?.let { lines.add(getString(R.string.cast, it)) }
        d.plot?.takeIf { it.isNotEmpty() }?.let { lines.add(it) }
        tvInfo.text = lines.joinToString("\n")
    }

    private fun showEpisodes(d: SeriesDetail) {
        val rows = ArrayList<SeriesEpisodeAdapter.Row>()
        for (s in d.seasons) {
            rows.add(SeriesEpisodeAdapter.Row.Header(s.number))
            for (e in s.episodes) rows.add(SeriesEpisodeAdapter.Row.Ep(e))
        }
        // This is empty only when there are no seasons, because a season with no episodes still
        // adds a header row.
        if (rows.isEmpty()) { showEmpty(getString(R.string.nothing_here)); return }

        recycler.adapter = SeriesEpisodeAdapter(rows) { ep ->
            val queue = d.seasons.flatMap { it.episodes }
            PlayerQueueStore.items = queue.map { qe ->
                ContentItem(name = "$seriesName — S${seasonOf(rows, qe)} E${qe.number}: ${qe.title}",
                    imageUrl = imageUrl, playUrl = qe.playUrl,
                    streamId = qe.id)
            }
            // This is an identity match, since the rows hold the same Episode objects as
            // d.seasons. If nothing matches, playback starts at index 0.
            val idx = queue.indexOfFirst { it === ep }.coerceAtLeast(0)
            startActivity(PlayerActivity.intentQueued(this, idx, historyType = "series",
                engineOverride = AppPrefs.seriesEngine))
        }
        // After layout, this focuses child 1, which is the first episode when a header comes
        // first. It falls back to child 0.
        recycler.post {
            (recycler.getChildAt(1) ?: recycler.getChildAt(0))?.requestFocus()
        }
    }

    /**
     * Walks the rows, remembering the last header's season number, and returns it when the
     * identical episode is found. It gives 0 if no header preceded the episode, and the last
     * header's number if the episode is absent.
     */
    private fun seasonOf(rows: List<SeriesEpisodeAdapter.Row>, ep: Episode): Int {
        var current = 0
        for (r in rows) when (r) {
            is SeriesEpisodeAdapter.Row.Header -> current = r.seasonNumber
            is SeriesEpisodeAdapter.Row.Ep -> if (r.episode === ep) return current
        }
        return current
    }

    private fun showEmpty(msg: String) { empty.text = msg; empty.isVisible = true }

    private fun updateFavButton() {
        val fav = UserDataStore.isFavourite(this, "series", snapshot())
        btnFav.setText(if (fav) R.string.remove_from_favourites else R.string.add_to_favourites)
    }

    private fun toggleFavourite() {
        // The toast follows the state returned by the toggle, and the button text is then read
        // again from the store.
        val nowFav = UserDataStore.toggleFavourite(this, "series", snapshot())
        Toast.makeText(
            this,
            if (nowFav) R.string.added_to_favourites else R.string.removed_from_favourites,
            Toast.LENGTH_SHORT
        ).show()
        updateFavButton()
    }
}
