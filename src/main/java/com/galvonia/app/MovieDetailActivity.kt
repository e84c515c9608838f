/*
 * Shows the detail screen for one VOD item, first from the intent extras and then from fuller
 * provider metadata when it arrives. onCreate copies the extras into fields, binds the views,
 * loads the artwork, shows the list rating and wires the play, back and favourite buttons. If a
 * playlist session and stream id exist, it fetches the metadata in the background, and showInfo
 * rebuilds the info text on the main thread. The favourite calls are keyed by snapshot(), so they
 * depend on the fields that onCreate has already filled.
 */
package com.galvonia.app

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import coil.load

class MovieDetailActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_STREAM_ID = "extra_stream_id"
        const val EXTRA_NAME = "extra_name"
        const val EXTRA_IMAGE = "extra_image"
        const val EXTRA_PLAY_URL = "extra_play_url"
        const val EXTRA_RATING = "extra_rating"
    }

    /**
     * These fields are set once in onCreate from the extras and read later by click handlers and
     * snapshot().
     */
    private var playUrl: String? = null
    private var streamId: String? = null
    private var movieName = ""
    private var imageUrl: String? = null
    /**
     * Each lateinit view is assigned in onCreate before any listener or the metadata callback can
     * use it.
     */
    private lateinit var tvInfo: TextView
    private lateinit var tvPlot: TextView
    private lateinit var progress: ProgressBar
    private lateinit var btnFav: TextView

    /** Snapshot of this item for favourites. */
    private fun snapshot() = ContentItem(
        name = movieName, imageUrl = imageUrl, playUrl = playUrl, streamId = streamId
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_movie_detail)
        Immersive.apply(this)

        streamId = intent.getStringExtra(EXTRA_STREAM_ID)
        // orEmpty keeps the title and the favourite snapshot name non-null even without the extra.
        movieName = intent.getStringExtra(EXTRA_NAME).orEmpty()
        imageUrl = intent.getStringExtra(EXTRA_IMAGE)
        playUrl = intent.getStringExtra(EXTRA_PLAY_URL)
        val listRating = intent.getStringExtra(EXTRA_RATING)

        findViewById<TextView>(R.id.tvDetailTitle).text = movieName
        tvInfo = findViewById(R.id.tvDetailInfo)
        tvPlot = findViewById(R.id.tvDetailPlot)
        btnFav = findViewById(R.id.btnFav)
        progress = findViewById(R.id.pbDetail)

        val poster = findViewById<ImageView>(R.id.ivDetailPoster)
        val backdrop = findViewById<ImageView>(R.id.ivBackdrop)
        // With no image URL neither image loads, and both views keep whatever the layout gives
        // them.
        if (!imageUrl.isNullOrEmpty()) {
            poster.load(imageUrl) {
                placeholder(R.drawable.ic_placeholder); error(R.drawable.ic_placeholder)
            }
            // The backdrop reuses the poster URL but is decoded at 1280x720.
            backdrop.load(imageUrl) { size(1280, 720) }
        }

        // The list rating shows at once, but showInfo later replaces all of tvInfo's text.
        if (!listRating.isNullOrEmpty()) tvInfo.text = getString(R.string.rating, listRating)

        val play = findViewById<TextView>(R.id.btnPlay)
        // A tap does nothing when playUrl is null or empty; live=false and type "vod" make
        // PlayLauncher use the VOD engine preference.
        play.setOnClickListener {
            playUrl?.takeIf { it.isNotEmpty() }?.let {
                PlayLauncher.playSingle(this, false, it, movieName, "vod", streamId, imageUrl)
            }
        }
        findViewById<TextView>(R.id.btnBack).setOnClickListener { finish() }
        btnFav.setOnClickListener { toggleFavourite() }
        updateFavButton()
        play.requestFocus()

        // Enrich with full metadata from the provider.
        val pl = SessionStore.playlist(this)
        // streamId is copied into a local val because a mutable property cannot be smart-cast
        // after the null check.
        val sid = streamId
        if (pl != null && !sid.isNullOrEmpty()) {
            progress.visibility = View.VISIBLE
            // The error argument is ignored; when info is null only the spinner is hidden and the
            // list data stays on screen.
            ContentRepository.vodInfo(pl, sid) { info, _ ->
                runOnUiThread {
                    progress.visibility = View.GONE
                    if (info != null) showInfo(info, listRating)
                }
            }
        }
    }

    /**
     * showInfo adds one line per non-empty field and prefers the provider's rating over the
     * list's. For example, a null info.rating with a fallback of "7.2" and a duration of
     * "01:45:00" gives two lines. The plot is replaced only when it is non-empty.
     */
    private fun showInfo(info: VodInfo, fallbackRating: String?) {
        val lines = mutableListOf<String>()
        val rating = info.rating ?: fallbackRating
        if (!rating.isNullOrEmpty()) lines += getString(R.string.rating, rating)
        info.duration?.takeIf { it.isNotEmpty() }?.let { lines += getString(R.string.duration, it) }
        info.genre?.takeIf { it.isNotEmpty() }?.let { lines += getString(R.string.genre, it) }
        info.releaseDate?.takeIf { it.isNotEmpty() }?.let { lines += getString(R.string.released, it) }
        info.director?.takeIf { it.isNotEmpty() }?.let { lines += getString(R.string.director, it) }
        info.cast?.takeIf { it.isNotEmpty() }?.let { lines += getString(R.string.cast, it) }
        tvInfo.text = lines.joinToString("\n")
        info.plot?.takeIf { it.isNotEmpty() }?.let { tvPlot.text = it }
    }

    private fun updateFavButton() {
        // Membership is checked by the current snapshot under the "vod" type, so it follows the
        // name, URLs and stream id set in onCreate.
        val fav = UserDataStore.isFavourite(this, "vod", snapshot())
        btnFav.setText(if (fav) R.string.remove_from_favourites else R.string.add_to_favourites)
    }

    private fun toggleFavourite() {
        // toggleFavourite returns the new state, which picks the toast text before the button
        // label is refreshed.
        val nowFav = UserDataStore.toggleFavourite(this, "vod", snapshot())
        Toast.makeText(
            this,
            if (nowFav) R.string.added_to_favourites else R.string.removed_from_favourites,
            Toast.LENGTH_SHORT
        ).show()
        updateFavButton()
    }
}
