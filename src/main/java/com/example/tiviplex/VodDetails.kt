/*
 * Holds detail data for one movie or series, with episodes grouped by season number.
 */
package com.example.tiviplex

data class VodDetails(
    val plot: String,
    val rating: String,
    val duration: String,
    val genre: String,
    val cast: String,
    val youtubeTrailerId: String,
    val directPlayUrl: String = "",
    val episodesBySeason: Map<Int, List<SeriesEpisode>> = emptyMap()
)
