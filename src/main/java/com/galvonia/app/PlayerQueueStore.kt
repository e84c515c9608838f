package com.galvonia.app

/**
 * Holds a shared list of content items for the in-app player.
 */
object PlayerQueueStore {
    /**
     * Volatile makes a newly assigned list visible to other threads. Replace the whole list
     * instead of changing it in place.
     */
    @Volatile var items: List<ContentItem> = emptyList()
}
