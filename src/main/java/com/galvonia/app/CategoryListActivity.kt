/*
 * Lists one section's categories and opens the item list for the chosen one. onCreate reads the
 * section from the intent and needs a saved playlist before it loads anything, then asks
 * ContentRepository for the categories. The callback moves to the UI thread, hides the spinner,
 * and shows either a message or the list. Picking a row starts ItemListActivity with the section,
 * the category id and the category name.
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

/**
 * A section's categories. Picking a category opens that category's items.
 */
class CategoryListActivity : AppCompatActivity() {

    private lateinit var recycler: RecyclerView
    private lateinit var progress: ProgressBar
    private lateinit var empty: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_category_list)
        Immersive.apply(this)

        // If the extra is missing, the screen falls back to the "live" section.
        val section = intent.getStringExtra(EXTRA_SECTION) ?: "live"
        findViewById<TextView>(R.id.tvSectionTitle).text = ContentRepository.sectionTitle(section)

        progress = findViewById(R.id.pbCategories)
        empty = findViewById(R.id.tvEmpty)
        recycler = findViewById(R.id.rvCategories)
        recycler.layoutManager = LinearLayoutManager(this)

        val playlist = SessionStore.playlist(this)
        // Without a playlist nothing is requested; showEmpty also hides the spinner.
        if (playlist == null) {
            showEmpty(getString(R.string.msg_load_failed))
            return
        }

        ContentRepository.categories(playlist, section) { categories, error ->
            runOnUiThread {
                progress.visibility = View.GONE
                when {
                    // A null list means the load failed, while an empty list gets its own message.
                    categories == null -> showEmpty(
                        ContentRepository.loadFailedText(getString(R.string.msg_load_failed), error))
                    categories.isEmpty() -> showEmpty(getString(R.string.nothing_here))
                    else -> {
                        recycler.adapter = CategoryAdapter(categories) { category ->
                            startActivity(
                                Intent(this, ItemListActivity::class.java)
                                    .putExtra("extra_section", section)
                                    .putExtra("extra_category_id", category.id)
                                    .putExtra("extra_title", category.name)
                            )
                        }
                        // Posted so the first row exists after layout before it takes focus; the
                        // ?. skips this when no row was laid out.
                        recycler.post { recycler.getChildAt(0)?.requestFocus() }
                    }
                }
            }
        }
    }

    private fun showEmpty(text: String) {
        progress.visibility = View.GONE
        empty.text = text
        empty.visibility = View.VISIBLE
    }

    companion object {
        const val EXTRA_SECTION = "extra_section"
    }
}
