package com.galvonia.app

import android.content.Context
import java.io.File
import java.security.MessageDigest

/**
 * Disk cache files for Xtream responses.
 * Stored in app cacheDir as "xc_<first 20 hex chars of sha256(key)>.rec".
 */
object XtreamCache {
    /**
     * 12 × 60 × 60 × 1000 = 43,200,000 ms.
     */
    private const val MAX_AGE_MS = 12L * 60 * 60 * 1000 // 12 hours

    /**
     * Set from one thread and read from others.
     */
    @Volatile
    private var appContext: Context? = null

    fun init(ctx: Context) {
        // The application context avoids holding an Activity beyond its life.
        appContext = ctx.applicationContext
    }

    /** Wipe the whole Xtream cache (all "xc_" files in cacheDir). */
    fun clearAll() {
        // Before init() every operation here does nothing.
        val ctx = appContext ?: return
        try {
            // listFiles() returns null if the directory can't be read; the prefix keeps other
            // cache files untouched.
            ctx.cacheDir.listFiles()
                ?.filter { it.name.startsWith("xc_") }
                ?.forEach { it.delete() }
        } catch (_: Exception) {}
    }

    /** Drop the cached file for exactly [key] (as built by [keyFor]). */
    fun delete(key: String) {
        // The key must come from keyFor(); a bare URL hashes to a different file.
        try { diskFile(key)?.delete() } catch (_: Exception) {}
    }

    /**
     * Build a cache key from the URL plus the current playlist version, so a
     * playlist change supersedes any cached response.
     */
    fun keyFor(url: String): String {
        val ctx = appContext
        val version = if (ctx != null) SessionStore.playlistVersion(ctx) else 0
        return "$url|v$version"
    }

    private fun diskFile(key: String): File? {
        val ctx = appContext ?: return null
        // Twenty hex characters keep 80 bits of the digest. Entries for older playlist versions
        // stay on disk until clearAll().
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(key.toByteArray(Charsets.UTF_8))
            .joinToString("") { "%02x".format(it) }
            .take(20)
        return File(ctx.cacheDir, "xc_$digest.rec")
    }

    /** Returns the stable disk-cache file for this key (whether or not it exists). */
    fun targetFile(key: String): File? = diskFile(key)

    /**
     * Returns a fresh (<= 12h) cache file for this key, or null if missing/stale.
     * Caller should treat null as cache miss, fetch from network, then write to targetFile().
     */
    fun freshFile(key: String): File? = freshFile(key, MAX_AGE_MS)

    /**
     * Returns a cache file for this key if it exists and is no older than
     * [maxAgeMs], or null otherwise.
     */
    internal fun freshFile(key: String, maxAgeMs: Long): File? {
        val f = diskFile(key) ?: return null
        if (!f.exists()) return null
        // A file modified 13 h ago has age 46,800,000 > 43,200,000 and is treated as stale.
        val age = System.currentTimeMillis() - f.lastModified()
        // An age exactly equal to maxAgeMs still counts as fresh.
        if (age > maxAgeMs) return null
        return f
    }

    /** Returns the cache file regardless of age, or null if no cache on disk. */
    fun staleFile(key: String): File? {
        // Ignores age; only existence matters.
        val f = diskFile(key) ?: return null
        return if (f.exists()) f else null
    }
}
