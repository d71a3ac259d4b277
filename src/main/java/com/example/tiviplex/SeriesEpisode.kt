package com.example.tiviplex

/**
 * Optional details default to empty text, zero progress and unwatched.
 */
data class SeriesEpisode(
    val id: String,
    val seasonNum: Int,
    val episodeNum: Int,
    val title: String,
    val streamUrl: String,
    val duration: String = "",
    val plot: String = "",
    val progressPercent: Float = 0f,
    val isWatched: Boolean = false,
    val thumbUrl: String = "",
    val viewOffsetMs: Long = 0
)
