package com.galvonia.app

/**
 * Remembers, per stream base URL, which concrete variant last played and
 * whether it needed software decoding.
 */
object StreamHint {

    private data class Hint(val variantUrl: String, val software: Boolean)

    private val hints = HashMap<String, Hint>()

    @Synchronized
    fun put(baseUrl: String, variantUrl: String, software: Boolean) {
        /**
         * An empty base URL is never stored, so lookups for it always return null or false.
         */
        if (baseUrl.isEmpty()) return
        hints[baseUrl] = Hint(variantUrl, software)
    }

    /** The last-working variant URL for this base, or null if unknown. */
    @Synchronized
    fun goodVariant(baseUrl: String): String? = hints[baseUrl]?.variantUrl

    /**
     * An unknown base counts as not preferring software decoding.
     */
    @Synchronized
    fun prefersSoftware(baseUrl: String): Boolean = hints[baseUrl]?.software == true

    @Synchronized
    fun clearForTest() { hints.clear() }
}
