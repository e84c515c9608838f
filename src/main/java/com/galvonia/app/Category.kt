package com.galvonia.app

/**
 * One playlist category. For M3U playlists the group name is both id and name.
 * A count below 0 means unknown, and the sidebar then shows no badge.
 */
data class Category(
    val id: String,
    val name: String,
    val count: Int = -1
)
