package com.galvonia.app

/**
 * One programme of a channel's guide. start and stop are epoch seconds; start is inclusive and
 * stop exclusive.
 */
data class EpgEntry(
    val title: String,
    val start: Long,
    val stop: Long
)
