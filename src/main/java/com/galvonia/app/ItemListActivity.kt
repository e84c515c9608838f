/*
 * Lists the content items of one section and category, or the episodes of one series, loaded
 * asynchronously through ContentRepository. onCreate picks the mode from the intent extras: a
 * series id switches both the title and the loading call to episodes. Tapping a series item opens
 * another ItemListActivity in series mode, and tapping an item with a play URL opens
 * PlayerActivity with that URL and title.
 */
package com.galvonia.app

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class ItemListActivity : AppCompatActivity() {

    companion object {
        const val EXTRA_SECTION = "extra_section"
        const val EXTRA_CATEGORY_ID = "extra_category_id"
        const val EXTRA_TITLE = "extra_title"

        // सीरीज के एपिसोड के लिए इस्तेमाल (extra_section = "series")
        const val EXTRA_SERIES_ID = "extra_series_id"
        const val EXTRA_SERIES_NAME = "extra_series_name"
    }

    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView
    private lateinit var recycler: RecyclerView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_item_list)
        Immersive.apply(this)

        // A missing section falls back to "live", which also feeds the default title through
        // sectionTitle.
        val section = intent.getStringExtra(EXTRA_SECTION) ?: "live"
        val seriesId = intent.getStringExtra(EXTRA_SERIES_ID)
        // सीरीज में title = सीरीज का नाम, नहीं तो R.string.episodes
        val title = if (seriesId != null) {
            intent.getStringExtra(EXTRA_SERIES_NAME) ?: getString(R.string.episodes)
        } else {
            intent.getStringExtra(EXTRA_TITLE) ?: ContentRepository.sectionTitle(section)
        }
        findViewById<TextView>(R.id.tvListTitle).text = title

        progress = findViewById(R.id.pbItems)
        empty = findViewById(R.id.tvEmpty)
        recycler = findViewById(R.id.rvItems)
        recycler.layoutManager = LinearLayoutManager(this)

        val playlist = SessionStore.playlist(this)
        // Without a saved playlist nothing can be requested, so the load-failed message is shown
        // and onCreate stops before any repository call.
        if (playlist == null) { showEmpty(getString(R.string.msg_load_failed)); return }

        // One callback serves both loading paths; it moves onto the UI thread before touching
        // views, and it ignores the error string so that a null list alone signals failure.
        val cb: (List<ContentItem>?, String?) -> Unit = { items, _ ->
            runOnUiThread { showItems(items) }
        }
        if (seriesId != null) {
            ContentRepository.episodes(playlist, seriesId, cb)
        } else {
            // An absent category id is passed as an empty string rather than null.
            ContentRepository.items(
                playlist, section, intent.getStringExtra(EXTRA_CATEGORY_ID) ?: "", cb = cb
            )
        }
    }

    /**
     * A null list means the load failed and an empty list means there is nothing to show, so both
     * cases end in showEmpty; the progress bar is hidden in every case.
     */
    private fun showItems(items: List<ContentItem>?) {
        progress.visibility = View.GONE
        when {
            items == null -> showEmpty(getString(R.string.msg_load_failed))
            items.isEmpty() -> showEmpty(getString(R.string.nothing_here))
            else -> {
                recycler.adapter = ContentAdapter(items) { item ->
                    if (item.isSeries) {
                        // सीरीज पर क्लिक = नई लिस्ट स्क्रीन उसके एपिसोड्स लोड करेगी
                        val intent = Intent(this@ItemListActivity, ItemListActivity::class.java)
                        intent.putExtra(EXTRA_SECTION, "series")
                        intent.putExtra(EXTRA_SERIES_ID, item.seriesId)
                        intent.putExtra(EXTRA_SERIES_NAME, item.name)
                        startActivity(intent)
                    } else {
                        val url = item.playUrl
                        // Items without a play URL do nothing when tapped.
                        if (!url.isNullOrEmpty()) {
                            // single-item प्लेयर
                            val intent = Intent(this@ItemListActivity, PlayerActivity::class.java)
                            intent.putExtra("extra_url", item.playUrl)
                            intent.putExtra("extra_title", item.name)
                            startActivity(intent)
                        }
                    }
                }
                // The focus request is posted for the same reason as in other lists: rows exist
                // only after layout.
                recycler.post { recycler.getChildAt(0)?.requestFocus() }
            }
        }
    }

    private fun showEmpty(text: String) {
        progress.visibility = View.GONE
        empty.text = text
        empty.visibility = View.VISIBLE
    }
}
