/*
 * Shows the recently played entries from UserDataStore as a list and plays a tapped one as a
 * single item through PlayLauncher, or shows an empty message when there are none.
 */
package com.galvonia.app

import android.os.Bundle
import android.view.View
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

class HistoryActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_history)
        Immersive.apply(this)

        val empty = findViewById<TextView>(R.id.tvHistoryEmpty)
        val recycler = findViewById<RecyclerView>(R.id.rvHistory)
        recycler.layoutManager = LinearLayoutManager(this)

        val entries = UserDataStore.recents(this)
        if (entries.isEmpty()) {
            empty.visibility = View.VISIBLE
            return
        }

        val items = entries.map { it.item }
        recycler.adapter = ContentAdapter(items) { item ->
            val url = item.playUrl
            if (url.isNullOrEmpty()) return@ContentAdapter
            // सिर्फ़ यही आइटम चलाएँ
            val entry = entries.firstOrNull { it.item === item }
            PlayLauncher.playSingle(
                this@HistoryActivity,
                live = entry?.type == "live",
                url = url,
                title = item.name,
                historyType = entry?.type,
                historyId = item.streamId,
                image = item.imageUrl,
            )
        }
        // Posted so that focus moves to the first row after the RecyclerView has laid out its
        // children, since getChildAt(0) is null before layout.
        recycler.post { recycler.getChildAt(0)?.requestFocus() }
    }
}
