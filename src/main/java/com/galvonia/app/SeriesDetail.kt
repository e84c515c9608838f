package com.galvonia.app

// Series details together with its seasons.
data class SeriesDetail(
    val name: String,
    val imageUrl: String?,
    val rating: String?,
    val genre: String?,
    val director: String?,
    val cast: String?,
    val plot: String?,
    val seasons: List<Season>
)
