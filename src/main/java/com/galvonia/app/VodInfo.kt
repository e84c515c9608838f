/*
 * Holds nine optional text fields describing one title, each defaulting to null, so callers can
 * fill in any subset.
 */
package com.galvonia.app

data class VodInfo(
    val name: String? = null,
    val imageUrl: String? = null,
    val rating: String? = null,
    val duration: String? = null,
    val genre: String? = null,
    val director: String? = null,
    val cast: String? = null,
    val plot: String? = null,
    val releaseDate: String? = null
)
