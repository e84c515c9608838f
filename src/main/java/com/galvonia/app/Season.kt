/*
 * Pairs a season number with the list of its episodes.
 */
package com.galvonia.app

data class Season(
    val number: Int,
    val episodes: List<Episode>
)
