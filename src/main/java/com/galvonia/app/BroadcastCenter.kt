package com.galvonia.app

import android.os.Handler
import android.os.Looper
import java.util.concurrent.CopyOnWriteArrayList

/**
 * A single process-wide poller that keeps the announcement state fresh and
 * tells every registered listener when it changes. Screens register a
 * listener and re-render instead of polling on their own.
 */
object BroadcastCenter {

    @Volatile
    var state: AnnounceState = AnnounceState()
        private set

    private val listeners = CopyOnWriteArrayList<(AnnounceState) -> Unit>()
    private val handler = Handler(Looper.getMainLooper())
    private const val POLL_MS = 15_000L
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            // poll() only starts the fetch, so the next tick comes 15 s after this one whether or
            // not the fetch has finished.
            poll()
            handler.postDelayed(this, POLL_MS)
        }
    }

    /** Begin polling. Idempotent — safe to call from every activity. */
    fun start() {
        // running is never reset, so once started, polling lasts for the life of the process.
        if (running) return
        running = true
        handler.post(tick)
    }

    fun addListener(l: (AnnounceState) -> Unit) {
        listeners.add(l)
        // Deliver the current state immediately so a late attach still renders. It is read when
        // delivered, so a state that arrives meanwhile is not undone by an older one.
        handler.post { l(state) }
    }

    fun removeListener(l: (AnnounceState) -> Unit) {
        listeners.remove(l)
    }

    private fun poll() {
        ApiClient.fetchAnnounce { fresh ->
            if (fresh == null) return@fetchAnnounce // no result: keep last state
            // Hop to the main thread so state is read, merged and published, and listeners run,
            // all on one thread.
            handler.post {
                // Keep the last known rates when the poll returned none.
                val merged = if (fresh.rates == null && state.rates != null) {
                    fresh.copy(rates = state.rates)
                } else {
                    fresh
                }
                // A poll equal to the current state notifies no one.
                if (merged != state) {
                    state = merged
                    listeners.forEach { it(merged) }
                }
            }
        }
    }
}
