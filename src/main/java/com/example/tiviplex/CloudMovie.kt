/*
 * Holds one movie or series entry from a media server; only id, title, year, poster URL, stream
 * URL and server type are required, and every other field has a default.
 */
package com.example.tiviplex

data class CloudMovie(
    val id: String,
    val title: String,
    val year: String,
    val posterUrl: String,
    val streamUrl: String,
    val serverType: MediaServerType,
    val librarySection: String = "Allgemein",
    val summary: String = "",
    val rating: String = "",
    val duration: String = "",
    val genres: String = "",
    val addedAt: Long = 0L,
    val isContinueWatching: Boolean = false,
    val isSeries: Boolean = false,
    val episodeInfo: String = "",
    val resumeMinutesLeft: Int = 0,
    val showRatingKey: String = "",
    val resumeOffsetMs: Long = 0L
)
