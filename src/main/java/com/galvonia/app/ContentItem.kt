/*
 * Holds one catalog entry's display, playback and sorting fields, with helpers to classify it and
 * to pick a key for it.
 */
package com.galvonia.app

data class ContentItem(
    val name: String,
    val imageUrl: String? = null,
    val playUrl: String? = null,
    val seriesId: String? = null,       // set for series
    val streamId: String? = null,
    val added: Long = 0,
    val rating: String? = null,
    val categoryId: String? = null
) {
    /**
     * True whenever seriesId is non-null, even if a streamId is also set.
     */
    val isSeries: Boolean get() = seriesId != null

    /**
     * Falls back in order streamId, seriesId, playUrl, then name; an item with only name and
     * playUrl returns playUrl.
     */
    fun stableId(): String = streamId ?: seriesId ?: playUrl ?: name
}
