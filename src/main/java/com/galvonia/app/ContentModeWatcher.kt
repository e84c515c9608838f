package com.galvonia.app

import android.content.Context
import android.os.Handler
import android.os.Looper

/**
 * Keeps the local [AppPrefs.contentMode] cache in sync with the server outside the Content screen.
 * Polls the server content state every ~5 seconds; when the mode differs from the cache,
 * the content cache is cleared so the next load reflects the new mode.
 * Also performs the once-per-24h auto-clear of the content cache.
 */
object ContentModeWatcher {

    private const val POLL_MS = 5_000L
    private const val DAY_MS = 24L * 60 * 60 * 1000

    private val handler = Handler(Looper.getMainLooper())
    private var deviceKey: String = ""
    private var appContext: Context? = null
    private var running = false

    private val tick = object : Runnable {
        override fun run() {
            // Reposts itself after every poll, whether or not that poll got an answer.
            poll()
            handler.postDelayed(this, POLL_MS)
        }
    }

    fun start(context: Context, key: String) {
        // An empty key never overwrites a known one. A new key is taken even while the loop is
        // already running.
        if (key.isNotEmpty()) deviceKey = key
        // The application context is kept because this object outlives any activity.
        appContext = context.applicationContext
        // Repeated start calls never post a second tick.
        if (running) return
        running = true
        handler.post(tick)
    }

    /** Once per 24h: clear the content cache. */
    fun dailyAutoClear(context: Context) {
        val last = AppPrefs.lastContentClearMs
        if (System.currentTimeMillis() - last > DAY_MS) ContentRefresh.clearAndNotify(context)
    }

    private fun poll() {
        val ctx = appContext ?: return
        val key = deviceKey
        // No key means no request. The loop keeps ticking until a key arrives.
        if (key.isEmpty()) return
        ApiClient.contentState(key) { s ->
            if (s == null) return@contentState
            // Compared against the cached mode, so a switch the Content screen already cached does
            // not clear content a second time.
            if (s.mode != AppPrefs.contentMode) {
                AppPrefs.setContentMode(ctx, s.mode)
                // server mode changed (e.g. switched elsewhere) → invalidate local caches
                ContentRefresh.clearAndNotify(ctx)
            }
        }
    }
}
