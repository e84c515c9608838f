package com.galvonia.app

/**
 * One playable episode of a series season. duration is display text (e.g. "42:10"), or null
 * when the server gives none.
 */
data class Episode(
    val id: String,
    val number: Int,
    val title: String,
    val duration: String?,
    val playUrl: String
)
