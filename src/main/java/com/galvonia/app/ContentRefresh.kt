package com.galvonia.app

import android.content.Context
import android.os.Handler
import android.os.Looper
import coil.Coil
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Broadcasts "content change" events so open screens can refresh.
 *
 * Screens register a listener and reload their rows when notified; [generation]
 * is bumped on every notification. [clearAll] wipes the cached content (Coil
 * image cache, M3U cache, Xtream cache) so the next fetch pulls fresh data.
 */
object ContentRefresh {

    /**
     * Posting through a main-looper handler makes listeners run on the main thread whichever
     * thread calls clearAndNotify.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Copy-on-write lets a listener add or remove itself while forEach is running, without a
     * ConcurrentModificationException.
     */
    private val listeners = CopyOnWriteArrayList<() -> Unit>()

    @Volatile var generation = 0
        private set

    /** Register a callback run (main thread) whenever content may have changed. */
    fun addListener(l: () -> Unit) { listeners.add(l) }
    fun removeListener(l: () -> Unit) { listeners.remove(l) }

    /**
     * Wipe all cached content so the next fetch hits the source afresh; [onCleared] runs on the
     * clearing thread once every cache is wiped.
     */
    fun clearAll(context: Context, onCleared: () -> Unit = {}) {
        // Uses the application context so the background thread never holds an Activity.
        val app = context.applicationContext
        // Remember that a content-clear happened.
        AppPrefs.markContentCleared(app)
        // Clearing runs off the caller's thread, and this method returns before it finishes. Each
        // cache has its own try, so one failure still lets the others clear.
        Thread {
            // Coil image memory + disk cache.
            try {
                Coil.imageLoader(app).memoryCache?.clear()
                Coil.imageLoader(app).diskCache?.clear()
            } catch (e: Exception) {
            }
            // M3U cache.
            try { M3uStore.clearCache()?.join() } catch (e: Exception) { }
            // Xtream caches.
            try { XtreamCache.clearAll() } catch (e: Exception) { }
            onCleared()
        }.start()
    }

    /**
     * Clear everything then notify all registered listeners on the main thread.
     */
    fun clearAndNotify(context: Context) {
        // Bumped and posted only once the caches are wiped, so no reload reads what is being
        // cleared. Bumped before the post, so listeners already read the new value when they run.
        clearAll(context) {
            generation++
            handler.post { listeners.forEach { it() } }
        }
    }
}
